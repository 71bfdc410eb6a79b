/*
 * Management interface whose name lets JMX register AlarmProcess as a standard MBean.
 */
package com.hp.avmonserver.jmx;

public interface AlarmProcessMBean {
	public String getAlarmHandlers();
	public boolean checkRuleMatch(String rule, String content);
}
