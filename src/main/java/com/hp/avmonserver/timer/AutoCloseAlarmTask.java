/*
 * Periodic task that ages out active alarms after a configurable number of hours, 72 by default.
 * On the main server it closes each alarm the database query returns through the event manager,
 * marking it closed by the system at the current time with configured solution texts. On any other
 * server it only drops the matching alarms from the alarm store cache and the merge handler cache.
 * The event manager is looked up in the Spring container on the first run and kept for later runs.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.handler.alarm.MergeHandler;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.Date;
import java.util.List;

public class AutoCloseAlarmTask extends BaseTask {

	EventManager eventManager = null;
	private int alarmKeepAliveHours = 72;
	
	public int getAlarmKeepAliveHours() {
		return alarmKeepAliveHours;
	}

	public void setAlarmKeepAliveHours(int alarmKeepAliveHours) {
		this.alarmKeepAliveHours = alarmKeepAliveHours;
	}

	@Override
	public void runTask() {
		logger.debug("check alarm for auto close ...");
		if (eventManager == null) {
			EventServer eventServer = (EventServer) SpringContainer.getBean("eventServer");
			eventManager = eventServer.getEventManager();
		}
		if(Global.isMainServer()){
			processForMainServer(eventManager);
		}else{
			processForKpiServer();
		}
		logger.debug("check done.");
	}
	
	private void processForKpiServer(){
		List<Alarm> list = AlarmStore.getActiveAlarmListForAutoCloseFromCache(alarmKeepAliveHours);
		for(Alarm alarm:list){
			AlarmStore.removeAlarmFromCache(alarm);
			MergeHandler.removeAlarmFromCache(alarm);
		}
	}
	public void processForMainServer(EventManager eventManager) {
		List<Alarm> list = AlarmStore.getActiveAlarmListForAutoCloseFromDB(alarmKeepAliveHours);
		for(Alarm alarm:list){
			alarm.setCloseBy("system");
			alarm.setCloseTime(new Date());
			// The configured content is a format string that receives the hour count, for example
			// 72.
			alarm.setSolution(String.format(PropUtil.getString("string", "timer.autoclearalarmcontent"), alarmKeepAliveHours));
			alarm.setSolutionType(PropUtil.getString("string", "timer.autoclearalarmtitle"));
			eventManager.closeAlarm(alarm);
		}
	}
}
