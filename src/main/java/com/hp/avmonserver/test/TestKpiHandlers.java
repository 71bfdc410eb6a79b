/*
 * Drives the KPI event path outside the server. It takes the event server from the Spring
 * container, initialises the AMP and MO caches and the event manager, then hands the manager one
 * hand-built KPI event with a fixed agent, MO, KPI code and value.
 */
package com.hp.avmonserver.test;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.Date;

public class TestKpiHandlers {

	public static void main(String[] args) {
		EventServer eventServer = (EventServer) SpringContainer.getBean("eventServer");
		// loads the caches and starts the handlers' workers, the current-table writer among them,
		// as Start does
		AmpCache.init();
		MoCache.init();
		eventServer.getEventManager().init();
		
		KpiEvent event = new KpiEvent();
		event.setId(AvmonUtils.generateTimeId());
		event.setAgentId("10.208.229.22");
		event.setAlarmId("");
		event.setAmpInstId("vcenter_01");
		event.setDataGroup("aa");
		event.setDescription("N/A");
		event.setInstance("");
		event.setKpiCode("5101001");
		event.setKpiTime(new Date());
		event.setMoId("10.208.229.22");
		event.setValue("82.1");
		eventServer.getEventManager().newKpiEvent(event);
		
	}

}
