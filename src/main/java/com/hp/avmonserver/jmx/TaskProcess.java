/*
 * Lists the scheduled tasks held by the Spring task manager bean as text over JMX.
 */
package com.hp.avmonserver.jmx;

import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.timer.base.TaskManager;
import com.hp.avmonserver.utils.SpringContainer;

public class TaskProcess implements TaskProcessMBean {

	@Override
	public String getTasks() {
		TaskManager taskManager = (TaskManager)SpringContainer.getBean("taskManager");
		String result="";
		for (BaseTask task:taskManager.getTasks()){
			// Each line reads class-schedule|seconds|single-instance flag, so a task with 30
			// seconds that allows one instance ends in |30|true.
			result+=String.format("%s-%s|%d|%b\n", 
					task.getClass().getName(), task.getSchedule(), task.getSeconds(), task.isSingleInstance());
		}				
		return result;
	}

}
