/*
 * Base class for KPI event handlers: subclasses receive an EventManager through the setter and
 * override onNewKpiEvent, whose default only logs the handler class and the event and returns
 * true.
 */
package com.hp.avmonserver.event.handler.base;

import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.manager.EventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiEventHandler {
	protected Logger log = LoggerFactory.getLogger(getClass());
	protected EventManager eventManager;

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}
	
	public void init(){
		
	}

	public boolean onNewKpiEvent(KpiEvent event)  throws Exception{		
		log.info("Handler "+this.getClass().getName()+" deal with " + event +" using default method onNewKpiEvent.");
		return true;
		
	}
	
}
