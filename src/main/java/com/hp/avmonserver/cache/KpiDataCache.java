/*
 * Keeps the latest KPI events in memory, nested by MO id, then KPI code, then instance, and
 * records for each MO the time its last event was added. Events enter through addKpiEvent, and
 * readers take one event, all events of one KPI, or all events of one MO. Both static maps can be
 * serialized to a "kpicache" file under the tmp configuration path and read back by init, which
 * replaces both maps. saveToCacheFile must write the two maps in the same order that
 * readFromCacheFile reads them.
 */
package com.hp.avmonserver.cache;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.KpiEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiDataCache {
	private static final Logger log = LoggerFactory.getLogger(KpiDataCache.class);

	/**
	 * moId -> kpiCode -> map of instance -> KpiEvent; the middle level is typed raw, so its values
	 * are the per-KPI instance maps.
	 */
	private static Map<String, Map<String, Map>> eventMap = new ConcurrentHashMap<String, Map<String, Map>>();

	/**
	 * Key is moId + ".UPDATETIME" and the value is epoch milliseconds as a string.
	 */
	private static Map<String, String> moDataUpdateCache = new ConcurrentHashMap<String, String>();

	/**
	 * Synchronized so two threads asking for a new MO or KPI cannot each create and put their own
	 * inner map, which would lose events written to the one replaced. It always creates missing
	 * levels, so even read calls add empty entries that later appear in getMoList.
	 */
	private static synchronized Map<String, KpiEvent> getEventList(String moId, String kpiCode) {
		Map<String, Map> map = eventMap.get(moId);
		if (map == null) {
			map = new ConcurrentHashMap<String, Map>();
			eventMap.put(moId, map);
		}
		Map<String, KpiEvent> list = map.get(kpiCode);
		if (list == null) {
			list = new ConcurrentHashMap<String, KpiEvent>();
			map.put(kpiCode, list);
		}
		return list;
	}

	public static boolean addKpiEvent(KpiEvent event) {
		Map<String, KpiEvent> map = getEventList(event.getMoId(), event.getKpiCode());
		// The same instance key overwrites the previous event, so only the newest per instance is
		// kept; a null instance makes ConcurrentHashMap throw.
		map.put(event.getInstance(), event);
		//记录moid的kpi更新时间
		moDataUpdateCache.put(event.getMoId()+".UPDATETIME", String.valueOf(System.currentTimeMillis()));
		return true;
	}

	public static KpiEvent getKpiEvent(String moId, String kpiCode, String instance) {
		Map<String, KpiEvent> map = getEventList(moId, kpiCode);
		// With no instance given, whichever event iteration yields first is returned, or null if
		// the KPI has none.
		if(instance==null){
			if (map.size() > 0){
				return map.values().iterator().next();
			}
			return null;
		}
		return map.get(instance);
	}

	public static List<KpiEvent> getKpiEventList(String moId, String kpiCode) {
		Map<String, KpiEvent> map = getEventList(moId, kpiCode);
		List<KpiEvent> list = new LinkedList<KpiEvent>();
		// A copied snapshot, so callers can change the list without touching the cache.
		list.addAll(map.values());
		return list;
	}

	public static List<KpiEvent> getKpiEventList(String moId) {
		List<KpiEvent> list = new LinkedList<KpiEvent>();
		// Reads eventMap directly instead of using getEventList, so an unknown MO gives an empty
		// list and creates no entry.
		Map<String, Map> map = eventMap.get(moId);
		if(map!=null){
			for(Map<String, KpiEvent> m : map.values()){
				list.addAll(m.values());
			}
			return list;
		}else{
			return list;
		}
	}
	
	public static void init(){
		log.debug("Init KpiDataCache ...");
		readFromCacheFile();
		log.debug("Init KpiDataCache Done.");
	}

	/**
	 * 写缓存到文件，init时自动装载
	 */
	public static void saveToCacheFile() {
		long start = System.currentTimeMillis();
		String pathFile = Global.getConfPath("tmp") + "kpicache";
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(pathFile))) {
			oos.writeObject(eventMap);
			oos.writeObject(moDataUpdateCache);
			oos.flush();
		} catch (IOException e1) {
			log.error(AvmonUtils.fullErrorMessage(e1));
		}
		log.debug("save kpi cache file using {}", System.currentTimeMillis() - start);
	}

	/**
	 * 从文件装载KPI缓存
	 */
	@SuppressWarnings("unchecked")
	public static void readFromCacheFile() {
		long start = System.currentTimeMillis();
		String pathFile = Global.getConfPath("tmp") + "kpicache";
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(pathFile));
			// Replaces the maps wholesale, so events added before init are discarded; a missing
			// file, as on first start, is logged only at debug.
			eventMap = (Map<String, Map<String, Map>>) ois.readObject();
			moDataUpdateCache = (Map<String, String>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			log.debug("not found cache file {}", pathFile);
		} catch (Exception e1) {
			log.error(AvmonUtils.fullErrorMessage(e1));
		}
		log.debug("read kpi cache file using {}", System.currentTimeMillis() - start);
	}
	
	/**
	 * 读取moid收集的监控指标更新时间
	 */
	public static String getMoDataUpdateTime(String moId){
		return moDataUpdateCache.get(moId+".UPDATETIME");
	}
	
	public static Set getMoList() {
		// A live key view of the current map, not a copy; after readFromCacheFile it no longer
		// reflects the replaced map.
		return eventMap.keySet();
	}

}
