/*
 * Loads stored KPI values for one managed object and KPI code within a time window and turns each
 * row into a KpiEvent.
 */
package com.hp.avmonserver.store;

import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.utils.DBUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class KpiDataStore {

	public static List<KpiEvent> getHistoryKpiData(String moId,String viewKpiCode,
			Date beginTime, Date endTime) {
		List<KpiEvent> list = new ArrayList<KpiEvent>();
		JdbcTemplate jt=DBUtils.getJdbcTemplate();
		// BETWEEN includes both ends, so values stamped exactly at beginTime or endTime are
		// returned.
		String sql = "select * from tf_avmon_kpi_value where kpi_time between ? and ? and mo_id=? and kpi_code=?";
		List<Map<String,Object>>listMap = jt.queryForList(sql, new Object[]{beginTime,endTime,moId,viewKpiCode});
		for (Map<String, Object> map : listMap) {		
			String kpiAgentId=(String) map.get("AGENT_ID");
			String kpiAmpinstanceid=(String) map.get("AMP_INST_ID");
			String kpiCode=(String) map.get("KPI_CODE");
			String kpiInstance=(String) map.get("INSTANCE");			
			Date kpiTime=(Date) map.get("KPI_TIME");
			// The VALUE column is cast to String, so it must come back from the driver as text.
			String kpiValue=(String) map.get("VALUE");

			KpiEvent event = new KpiEvent();
			event.setAgentId(kpiAgentId);
			event.setAmpInstId(kpiAmpinstanceid);
			event.setKpiCode(kpiCode);
			event.setInstance(kpiInstance);
			// moId is taken from the argument and not from the row, since the query already
			// filters on it.
			event.setMoId(moId);
			event.setKpiTime(kpiTime);
			event.setValue(kpiValue);
			list.add(event);
		}
		return list;
	}

}
