/*
 * Base line parser whose parse always returns null; subclasses may override it.
 */
package com.hp.avmonserver.event.parser.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLineParser {

	protected Logger log = LoggerFactory.getLogger(getClass());
	
	public Object parse(String line){
		return null;
	}
}
