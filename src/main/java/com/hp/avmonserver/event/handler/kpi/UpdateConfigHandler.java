/*
 * Uses KPI events to keep MO attributes in TD_AVMON_MO_INFO_ATTRIBUTE current. An event whose KPI
 * code maps to an attribute name in TD_AVMON_MO_TYPE_ATTRIBUTE has its string value upserted under
 * that name. Any other event only fills a cached MO's missing ip or hostName, queuing the insert
 * through BatchSql.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class UpdateConfigHandler extends KpiEventHandler {
	
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;

	/**
	 * kpi_code to attribute name, loaded on the first event and never reloaded.
	 */
	private static Map<String,String> kpiConfig = null;

	@Override
	public boolean onNewKpiEvent(KpiEvent event) throws Exception {
		// The lazy load is unsynchronized; concurrent first events may each run the query, and the
		// map assigned last is kept.
		if(kpiConfig==null) {
			String sql = "select kpi_code,name from TD_AVMON_MO_TYPE_ATTRIBUTE where trim(kpi_code) is not null ";
			List<Map<String,Object>> list = jdbcTemplate.queryForList(sql);
			Map<String,String> config = new ConcurrentHashMap<String,String>();
			for(Map map : list) {
				// A repeated kpi_code keeps the name from the row read last.
				config.put((String)map.get("KPI_CODE"), (String)map.get("NAME"));
			}
			kpiConfig = config;
		}
		String propName = kpiConfig.get(event.getKpiCode());
		// An empty name is handled like a missing one.
		if(propName==null||"".equals(propName)) {
			MO mo = MoCache.getMoById(event.getMoId());
			if(mo!=null) {
				String ip = mo.getAttr("ip");
				String hostName = mo.getAttr("hostName");
				
				// setAttr on the cached MO makes later events see the ip and skip this insert, so
				// it is queued once per MO while the cache holds that object.
				if(ip==null&&event.getIp()!=null&&!"".equals(event.getIp())) {
					mo.setAttr("ip", event.getIp());
					String sqlInsert = String.format("insert into TD_AVMON_MO_INFO_ATTRIBUTE(value,mo_id,name) values('%s','%s','%s')",
							escapeSql(event.getIp()),escapeSql(event.getMoId()),"ip");
					BatchSql.addSql(sqlInsert);
				}
				if(hostName==null&&event.getHostName()!=null&&!"".equals(event.getHostName())) {
					mo.setAttr("hostName", event.getHostName());
					String sqlInsert = String.format("insert into TD_AVMON_MO_INFO_ATTRIBUTE(value,mo_id,name) values('%s','%s','%s')",
							escapeSql(event.getHostName()),escapeSql(event.getMoId()),"hostName");
					BatchSql.addSql(sqlInsert);
				}
			}
		}else {
			String sqlUpdate = "update TD_AVMON_MO_INFO_ATTRIBUTE set value=? where mo_id=? and name=?";
			String sqlInsert = "insert into TD_AVMON_MO_INFO_ATTRIBUTE(value,mo_id,name) values(?,?,?)";
			log.debug(sqlUpdate);
			int n = jdbcTemplate.update(sqlUpdate, new Object[]{event.getStrValue(),event.getMoId(),propName});
			// No updated row means this attribute is new for the MO, so it is inserted.
			if(n<1) {
				log.debug(sqlInsert);
				jdbcTemplate.update(sqlInsert, new Object[]{event.getStrValue(),event.getMoId(),propName});
			}
		}
		return true;
	}

	//转义单引号，防止拼接SQL时被注入
	private static String escapeSql(String s) {
		// Doubles each single quote, so a'b becomes a''b and the value stays one SQL string
		// literal.
		return s == null ? null : s.replace("'", "''");
	}
}
