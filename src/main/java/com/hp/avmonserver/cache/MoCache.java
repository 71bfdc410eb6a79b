/*
 * Keeps MO records and the set of known MO type ids in memory, filled from database tables by
 * reloadData, which init runs. The MO map and the type set are plain collections, each guarded by
 * synchronizing on the collection itself. MOs can be found by id, by an attribute value compared
 * without case, or by a KPI value resolved through database queries whose hits are remembered in a
 * separate map.
 */
package com.hp.avmonserver.cache;

import com.hp.avmonserver.api.CacheServer;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.utils.DBUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class MoCache {
	/**
	 * Every access synchronizes on this map; the field is never reassigned, so the lock object
	 * stays the same.
	 */
	private static Map<String, MO> moCache = new HashMap<String, MO>();
	private static Set<String> moTypeCache = new HashSet<String>();
	private static final Logger log = LoggerFactory.getLogger(MoCache.class);
	@Autowired
	@Qualifier("cacheServer")
	private CacheServer cacheServer;
	
	public static void init() {
		reloadData();
	}


	public static Set getMoList() {
		synchronized (moCache) {
			// Returns a copy so callers can iterate without holding the lock.
			return new HashSet<String>(moCache.keySet());
		}
	}
	
	public static MO getMoById(String moId) {
		if (moId == null || moId.equals("")) {
			return null;
		}
		MO mo = null;
		synchronized (moCache) {
			mo = moCache.get(moId);
		}
		return mo;
	}

	public static void addMo(MO mo) {
		synchronized (moCache) {
			// An MO already present is kept; to replace one, call removeMo first.
			if (moCache.get(mo.getMoId()) == null) {
				moCache.put(mo.getMoId(), mo);
			}
		}
	}

	public static void removeMo(String moId) {
		synchronized (moCache) {
			moCache.remove(moId);
		}
	}

	public static void reloadData() {
		JdbcTemplate jdbc = DBUtils.getJdbcTemplate();
		// Clearing and reloading under one lock means readers block until loading ends and never
		// see a half-filled map, but the queries run while the lock is held.
		synchronized(moCache){
			moCache.clear();
			String sql = String.format("select * from TD_AVMON_MO_INFO ");
			List<Map<String, Object>> listMap = jdbc.queryForList(sql);
			MO mo;
			if (listMap != null) {
				for (Map map : listMap) {
					mo = new MO();
					mo.setMoId((String) map.get("MO_ID"));
					mo.setCaption((String) map.get("CAPTION"));
					mo.setDescription((String) map.get("DESCRIPTION"));
					mo.setType((String) map.get("TYPE_ID"));
					mo.setProtocalMethod((String) map.get("PROTOCAL_METHOD"));
					moCache.put(mo.getMoId(), mo);
				}
				sql = String.format("select * from TD_AVMON_MO_INFO_ATTRIBUTE");
				List<Map<String, Object>> list = jdbc.queryForList(sql);
				// Attribute rows whose MO_ID is not among the loaded MOs are skipped, though still
				// counted in the log line below.
				for (Map m : list) {
					mo = moCache.get(m.get("MO_ID"));
					if (mo!=null)
						mo.setAttr((String)m.get("NAME"), (String)m.get("VALUE"));
				}
				log.info("{} Mo(s) and {} MoAttr(s) Loaded!", listMap.size(), list.size());
			}else{
				log.info("0 Mo(s) and 0 MoAttr(s) Loaded!");			
			}
		}
		// Separate lock, so for a moment the type set can lag behind the reloaded MO map.
		synchronized(moTypeCache){
			moTypeCache.clear();
			String sql = String.format("select * from TD_AVMON_MO_TYPE ");
			List<Map<String, Object>> listMap = jdbc.queryForList(sql);
			if (listMap != null) {
				for (Map map : listMap) {
					moTypeCache.add((String) map.get("TYPE_ID"));
				}
				log.warn("{} MoType Loaded!", moTypeCache.size());
			}else{
				log.warn("0 MoType Loaded!");
			}
		}
	}

	public static MO getMoByAttr(String attrName, String attrValue) {
		if (attrValue == null || attrValue.equals("")) {
			return null;
		}
		MO mo;
		synchronized (moCache) {
			for (Iterator<String> it = moCache.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				mo = moCache.get(key);
				// Both sides are upper-cased; if several MOs match, which one returns depends on
				// HashMap iteration order.
				if (mo.getAttr(attrName) != null && attrValue.toUpperCase().equals(mo.getAttr(attrName).toUpperCase())) {
					return mo;
				}
			}
		}
		return null;
	}

	public static String getMoType(String moTypeId) {
		synchronized (moTypeCache) {
			// Returns the id itself when known, otherwise null.
			if (moTypeCache.contains(moTypeId)){
				return moTypeId;
			}else{
				return null;
			}
		}
	}
	
	/**
	 * Maps kpiCode + "." + kpiValue to an MO id; only hits are stored, entries are never removed,
	 * and reloadData does not clear it.
	 */
	private static Map<String, String> junhuiMoKpivalueCache = new ConcurrentHashMap<String, String>();
	
	/**
	 * 按kpi值查找mo id，找到后缓存
	 */
	public static String getMoByKpiValue(String kpiValue, String kpiCode){
		String key = kpiCode+"."+kpiValue;
		String moId = junhuiMoKpivalueCache.get(key);
		// First path: the KPI code names an MO type attribute, and the MO whose attribute of that
		// name equals the value is taken. For kpiCode "K1" and value "db01" the key is "K1.db01";
		// if the first matching row gives attribute name X, the MO with X = "db01" is sought.
		if (moId==null){
			String sql = "select name from td_avmon_mo_type_attribute where kpi_code=?";
			List<Map<String, Object>> result = DBUtils.getJdbcTemplate().queryForList(sql, new Object[]{kpiCode});
			if (result.size()>0){
				String attrName = (String)result.get(0).get("NAME");
				sql = "select mo_id from td_avmon_mo_info_attribute where name=? and value=?";
				result = DBUtils.getJdbcTemplate().queryForList(sql, new Object[]{attrName, kpiValue});
				if (result.size()>0){
					moId = (String)result.get(0).get("MO_ID");
				}
			}
		}
		// Fallback path: matches the value against current KPI values joined to the value list for
		// that KPI code.
		if (moId==null){
			String sql = "select a.mo_id from tf_avmon_kpi_value_list a,tf_avmon_kpi_value_current b where a.value_key=b.value_key and a.kpi_code=? and b.value=?";
			List<Map<String, Object>> result = DBUtils.getJdbcTemplate().queryForList(sql, new Object[]{kpiCode, kpiValue});
			if (result.size()>0){
				moId = (String)result.get(0).get("MO_ID");
			}
		}
		if (moId !=null){
			junhuiMoKpivalueCache.put(key	, moId);
		}
		return moId;
	}
		
	public static Map<String, String> getMoByKpiValue(List<String> ciNameList, String kpiCode){
		Map<String, String> list = new HashMap<String, String>();
		// The result is keyed by MO id, so two values resolving to one MO keep only the later
		// value; unresolved values are dropped.
		for(String kpiValue:ciNameList){
			String moId = getMoByKpiValue(kpiValue, kpiCode);
			if (moId!=null){
				list.put(moId, kpiValue);
			}
		}
		return list;
	}
}
