/*
 * Dispatcher loop that every 100 ms walks the TaskManager's task list and starts a fresh copy, in
 * its own thread, of each non-single-instance task whose canRun passes.
 */
package com.hp.avmonserver.timer.base;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.utils.DBUtils;

import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTaskThread extends Thread {
	TaskManager taskManager;
	

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
	public void run()
	{
		List<BaseTask> tasks;
		
		tasks=taskManager.getTasks();
		
		while (true)
		{
			
			for (BaseTask task:tasks)
			{
				
				try
				{
					// single-instance tasks run in their own thread
					if (task.isSingleInstance())
						;
					else {
						// canRun is asked of the list's prototype, so its lastRunTime carries the
						// timing between runs while each copy runs once.
						if (task.canRun())
						{
							// A new instance is made because a Thread starts only once; the
							// subclass needs an accessible no-argument constructor, and bean
							// properties such as schedule and seconds are copied over.
							BaseTask t=(BaseTask)Class.forName(task.getClass().getName()).newInstance();
							BeanUtils.copyProperties(t, task);
							t.setName("Timer-"+t.getClass().getSimpleName());
							t.setJdbcTemplate(DBUtils.getJdbcTemplate());
							
							t.start();
						}
					}
				}
				catch (Exception e)
				{
					logger.error(AvmonUtils.fullErrorMessage(e));
				}
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
