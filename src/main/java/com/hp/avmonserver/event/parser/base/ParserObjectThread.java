/*
 * A pool task that passes one ParserObject to the EventManager. KPI and alarm objects are first
 * converted to KpiEvent or Alarm objects and given to the matching handler. Heartbeat and
 * handshake objects go to afterParser unchanged. Each dispatch is counted in AvmonRuntime, and the
 * queue count is decremented directly only when the object is null or of an unknown type. The
 * EventManager must be set before run for any known type.
 */
package com.hp.avmonserver.event.parser.base;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.manager.AvmonRuntime;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.event.parser.entity.AlarmObject;
import com.hp.avmonserver.event.parser.entity.HandstakeObject;
import com.hp.avmonserver.event.parser.entity.HeartObject;
import com.hp.avmonserver.event.parser.entity.KPIObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserObjectThread implements Runnable {
	private static final Logger logger = LoggerFactory
			.getLogger(ParserObjectThread.class);
	
	private int count = 0;
	private ParserObject parserObject;
	/**
	 * Set by ThreadPoolManager right after construction and before the task is queued.
	 */
	private EventManager eventManager;

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	public ParserObject getParserObject() {
		return parserObject;
	}

	public void setParserObject(ParserObject parserObject) {
		this.parserObject = parserObject;
	}

	public ParserObjectThread() {
		super();
	}

	public ParserObjectThread(ParserObject parserObject) {
		super();
		this.parserObject = parserObject;
	}

	/**
	 * Counts the task as started before any check, so null and unknown objects are also counted.
	 */
	public void run() {
		AvmonRuntime.incTask();	
		if (parserObject != null) {
			if (parserObject instanceof KPIObject) {
				AvmonRuntime.startProcessEvent(AvmonRuntime.KPI_EVENT);
				KpiEvent kpiData = ((KPIObject) parserObject).convertToKpiEvent();
				eventManager.newKpiEvent(kpiData);
				AvmonRuntime.endProcessEvent(AvmonRuntime.KPI_EVENT);
			} else if (parserObject instanceof AlarmObject) {
				AvmonRuntime.startProcessEvent(AvmonRuntime.ALARM_EVENT);
				Alarm alarm = ((AlarmObject) parserObject).convertToAlarm();
				eventManager.newAlarmEvent(alarm);
				AvmonRuntime.endProcessEvent(AvmonRuntime.ALARM_EVENT);
			}else if(parserObject instanceof HeartObject||
					parserObject instanceof HandstakeObject){
				AvmonRuntime.startProcessEvent(AvmonRuntime.OTHER_EVENT);
				eventManager.afterParser(parserObject);
				AvmonRuntime.endProcessEvent(AvmonRuntime.OTHER_EVENT);
			}else{
				logger.warn("Unknown parserObject " + parserObject);
				// These paths never call start or endProcessEvent, so the queue count is
				// decremented here instead.
				AvmonRuntime.decQuene();
			}
		}else{
			logger.debug("Added the parser: null----------------------------------");
			AvmonRuntime.decQuene();
		}
		// Reached on every branch that completes without an exception, so the done count matches
		// the task count for each branch.
		AvmonRuntime.incDoneTask();
	}
}
