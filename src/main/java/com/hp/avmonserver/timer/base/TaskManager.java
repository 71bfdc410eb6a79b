/*
 * Holds the task list and, in init, starts the ScheduleTaskThread dispatcher, then starts each
 * single-instance task directly with a name and a JdbcTemplate; setTasks must be called before
 * init.
 */
package com.hp.avmonserver.timer.base;

import com.hp.avmonserver.utils.DBUtils;

import java.util.List;

public class TaskManager {
	private List<BaseTask> tasks;
	
	public void init()
	{
		ScheduleTaskThread t= new ScheduleTaskThread();
		t.setName("ScheduleTaskThread");
		t.setTaskManager(this);
		t.start();
		
		for (BaseTask task:tasks)
		{
			if (task.isSingleInstance())				
			{
				task.setName("Timer(single)-"+task.getClass().getSimpleName());
				task.setJdbcTemplate(DBUtils.getJdbcTemplate());
				
				task.start();
			}
		}
	}
	
	public List<BaseTask> getTasks() {
		return tasks;
	}

	public void setTasks(List<BaseTask> tasks) {
		this.tasks = tasks;
	}
}
