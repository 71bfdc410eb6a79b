/*
 * Loads three lookup tables into static maps: KPI definitions, AMP instances and AMP types. It
 * then answers lookups by key. Each map is its own lock. reloadData clears and refills one map at
 * a time under that map's lock, so a reader waits only on the map being refilled. Maps refreshed
 * one after another can briefly come from different reads. Instance keys join agent id and
 * instance id with a dot, so agent a1 and instance i2 map to a1.i2.
 */
package com.hp.avmonserver.cache;

import com.hp.avmonserver.entity.AmpInstance;
import com.hp.avmonserver.entity.AmpType;
import com.hp.avmonserver.entity.KpiInfo;
import com.hp.avmonserver.utils.DBUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与AM监控项相关的缓存信息.<br>
 * 包括：KPI参数定义列表，AM-TYPE列表<br>
 */
public class AmpCache {
	private static final Logger log = LoggerFactory.getLogger(AmpCache.class);
	/**
	 * KPI definitions keyed by KPI_CODE.
	 */
	private static Map<String, KpiInfo> kpiList = new HashMap<String, KpiInfo>();
	/**
	 * AMP instances keyed by agentId.ampInstanceId.
	 */
	private static Map<String, AmpInstance> ampInstanceCache = new HashMap<String, AmpInstance>();
	/**
	 * AMP types keyed by AMP_ID.
	 */
	private static Map<String, AmpType> ampCache =  new HashMap<String , AmpType>();
	


	public static void reloadData(){
		synchronized (kpiList) {
			// The map is cleared before the query, so a query that throws leaves it empty.
			kpiList.clear();
			String sql = String.format("select * from TD_AVMON_KPI_INFO ");
			List<Map<String, Object>> list = DBUtils.getJdbcTemplate()
					.queryForList(sql);
			if (list != null) {
				for (Map<String, Object> map : list) {
					KpiInfo kpi = new KpiInfo();
					kpi.setCode((String) map.get("KPI_CODE"));
					kpi.setName((String) map.get("KPI_NAME"));
					kpi.setCalcMethod((String) map.get("CALCMETHOD"));
					kpi.setCaption((String) map.get("CAPTION"));
					kpi.setDataType(DBUtils.toInt(map.get("DATATYPE")));
					kpi.setIsStore(DBUtils.toInt(map.get("ISSTORE")));
					kpi.setPrecision(DBUtils.toInt(map.get("PRECISION")));
					kpi.setStorePeriod(DBUtils.toInt(map.get("STOREPERIOD")));
					kpi.setAggMethod((String) map.get("AGGMETHOD"));
					kpi.setUnit((String) map.get("UNIT"));
					// Rows with the same code replace earlier ones, so the last row read wins; the
					// same holds for the other two maps.
					kpiList.put(kpi.getCode(), kpi);
				}
			}
		}
		log.info("KPI-INFO ({}) loaded!", kpiList.size());

		synchronized ( ampInstanceCache) {
			 ampInstanceCache.clear();
			String sql = String.format("select * from TD_AVMON_AMP_INST");
			List<Map<String, Object>> list = DBUtils.getJdbcTemplate().queryForList(
					sql);
			if (list != null) {
				for (Map<String, Object> m : list) {
					AmpInstance inst = new AmpInstance();
					inst.setAmpId((String) m.get("AMP_ID"));
					inst.setAgentId((String) m.get("AGENT_ID"));
					inst.setCaption((String) m.get("CAPTION"));
					inst.setEnableFlag(DBUtils.toInt(m.get("ENABLE_FLAG")));
					inst.setAmpInstanceId((String) m.get("AMP_INST_ID"));
					inst.setSchedule((String) m.get("SCHEDULE"));
					inst.setVersion((String) m.get("VERSION"));
					String key = inst.getAgentId() + "." + inst.getAmpInstanceId();
					 ampInstanceCache.put(key, inst);
				}
			}
		}
		log.info("AMP-INSTANCE ({}) loaded!",  ampInstanceCache.size());

		synchronized ( ampCache) {
			 ampCache.clear();
			String sql = "select * from TD_AVMON_AMP";
			List<Map<String, Object>> list = DBUtils.getJdbcTemplate()
					.queryForList(sql);
			if (list != null) {
				for (Map<String, Object> map : list) {
					AmpType mt = new AmpType();
					mt.setId((String) map.get("AMP_ID"));
					mt.setCaption((String) map.get("CAPTION"));
					mt.setType((String) map.get("TYPE"));
					mt.setSchedule((String) map.get("DEFAULT_SCHEDULE"));
					 ampCache.put(mt.getId(), mt);
				}
			}
		}
		log.info("AMP-TYPE ({}) loaded!",  ampCache.size());

	}
	
	/**
	 * Keeps the first instance stored under a key; a later one with the same agent and instance id
	 * is ignored until the next reload.
	 */
	public static void addAmpInstance(AmpInstance mi) {
		synchronized (ampInstanceCache) {
			String key = mi.getAgentId() + "." + mi.getAmpInstanceId();
			if (ampInstanceCache.get(key) == null) {
				 ampInstanceCache.put(key, mi);
			}
		}
	}

	public static AmpInstance getAmpInstance(String agentId, String ampInstanceId) {
		synchronized (ampInstanceCache) {
			String key = agentId + "." + ampInstanceId;
			return  ampInstanceCache.get(key);
		}
	}

	public static KpiInfo getKpiInfo(String kpiCode) {
		synchronized (kpiList) {
			return kpiList.get(kpiCode);
		}
	}

	public static AmpType getAmpType(String ampId) {
		synchronized (ampCache) {
			return  ampCache.get(ampId);
		}
	}

	
	public static void init(){
		reloadData();
	}
	
	/**
	 * Returns a new list filled under the lock, so the caller can walk it while other threads
	 * reload the map.
	 */
	public static  List<KpiInfo> getKpiInfoList(){
		List<KpiInfo> list = new LinkedList<KpiInfo>();
		synchronized (kpiList) {
			for(KpiInfo kpi:kpiList.values()){
				list.add(kpi);
			}
		}
		return list;
	}
}
