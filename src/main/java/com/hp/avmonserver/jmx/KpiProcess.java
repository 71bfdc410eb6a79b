/*
 * Exposes KPI processing state over JMX: the KPI handler chain of the Spring event server, the MOs
 * and KPI events held in the KPI cache, and the backlog of the handler that saves KPIs to the
 * current table.
 */
package com.hp.avmonserver.jmx;

import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.event.handler.kpi.SaveKpiToCurrentTableHandler;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.List;
import java.util.Set;

public class KpiProcess implements KpiProcessMBean {

	@Override
	public String getKpiHandlers() {
		EventServer eventServer = (EventServer)SpringContainer.getBean("eventServer");
		String result="";
		for (KpiEventHandler handler:eventServer.getEventManager().getKpiHandlerChain()){
			// One class name per line in chain order; no handlers yields an empty string.
			result+=String.format("%s\n", handler.getClass().getName());
		}				
		return result;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Set queryMoList() {		
		return KpiDataCache.getMoList();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List queryKpiEvent(String moId) {
		return KpiDataCache.getKpiEventList(moId);
	}

	@Override
	public int queryKpiCountInSaveToCurrentTableQueue() {
		// Reads a static count on the handler class, so no handler instance is needed to see the
		// queue size.
		return SaveKpiToCurrentTableHandler.getKpiCountInQueue();
	}
	

}
