/*
 * Exposes the alarm handler chain and a rule-matching test over JMX; handler names come from the
 * event server bean in the Spring container.
 */
package com.hp.avmonserver.jmx;

import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.regex.Pattern;

public class AlarmProcess implements AlarmProcessMBean {

	@Override
	public String getAlarmHandlers() {
		EventServer eventServer = (EventServer)SpringContainer.getBean("eventServer");
		String result="";
		for (AlarmEventHandler handler:eventServer.getEventManager().getAlarmHandlerChain()){
			// Appends one class name per line in chain order; an empty chain gives an empty
			// string.
			result+=String.format("%s\n", handler.getClass().getName());
		}				
		return result;
	}

	@Override
	public boolean checkRuleMatch(String rule, String content){
		String p = rule;
		// A lone "*" is not valid regex, so it is widened to ".*"; matches() needs the whole
		// content to fit, so "cpu.*" matches "cpu_load" but not "high cpu".
		if (p.equals("*"))
			p=".*";
		Pattern pattern = Pattern.compile(p);
		return pattern.matcher(content).matches();
	}
}
