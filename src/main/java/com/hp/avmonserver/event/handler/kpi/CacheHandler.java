/*
 * Stores each new KPI event in KpiDataCache and always reports it as handled by returning true.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;

public class CacheHandler extends KpiEventHandler {

	@Override
	public boolean onNewKpiEvent(KpiEvent kpi) {		
		KpiDataCache.addKpiEvent(kpi);
		return true;		
	}	
	
}
