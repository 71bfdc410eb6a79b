/*
 * Passes every KPI event on unchanged; returning true lets the next handler run.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;

/**
 * 过滤器，目前放行所有指标
 * 
 */
public class FilterHandler extends KpiEventHandler {
	@Override
	public boolean onNewKpiEvent(KpiEvent event) throws Exception {
		
		return true;
	}
}
