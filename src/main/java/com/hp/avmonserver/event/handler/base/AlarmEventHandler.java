/*
 * Base class for alarm handlers: subclasses get an EventManager through the setter and override
 * the new, update and close callbacks, each of which accepts the alarm by default by returning
 * true.
 */
package com.hp.avmonserver.event.handler.base;

import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.manager.EventManager;

import org.slf4j.Logger;

public class AlarmEventHandler {

	protected Logger log = AlarmLog.getLogger();
	protected EventManager eventManager;

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}
	
	public void init(){
		
	}

	/**
	 * The default logs the handler's runtime class name and the alarm, so a subclass that does not
	 * override it shows up in the log.
	 */
	public boolean onNewAlarmEvent(Alarm alarm)  throws Exception{		
		log.info("Handler "+this.getClass().getName()+" deal with " + alarm +" using default method onNewAlarmEvent.");
		return true;
		
	}
	public boolean onUpdateAlarmEvent(Alarm alarm) {
		
		return true;
	}
	public boolean onCloseAlarmEvent(Alarm alarm) {
		
		return true;
	}
}
