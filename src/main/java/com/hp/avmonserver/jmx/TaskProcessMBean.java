/*
 * Interface that lets JMX register TaskProcess as a standard MBean with a Tasks attribute.
 */
package com.hp.avmonserver.jmx;

public interface TaskProcessMBean {
	public String getTasks();
}
