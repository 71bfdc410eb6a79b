/*
 * Standard MBean interface for KpiProcess; getKpiHandlers appears as the attribute KpiHandlers,
 * the other methods as operations.
 */
package com.hp.avmonserver.jmx;

import java.util.List;
import java.util.Set;

public interface KpiProcessMBean {
	public String getKpiHandlers();
	@SuppressWarnings("rawtypes")
	public Set queryMoList();
	@SuppressWarnings("rawtypes")
	public List queryKpiEvent(String moId);
	public int queryKpiCountInSaveToCurrentTableQueue();

}
