/*
 * Hands out one shared SLF4J logger registered under the name "AvmonAlarm".
 */
package com.hp.avmonserver.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmLog {
	private static final Logger log = LoggerFactory.getLogger("AvmonAlarm");
	
	public static Logger getLogger() {
		return log;
	}
}
