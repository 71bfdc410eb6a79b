/*
 * Holds the mo-to-server ownership map and, per server, queues of KPI events and alarms forwarded
 * for mos it owns. An mo goes to the first server that claims it, through applyMoOwner or by
 * forwarding an event for it, with putIfAbsent so concurrent claims agree. Owners drain their
 * queues through the fetch methods, and removeServer frees a server's mos.
 */
package com.hp.avmonserver.event.manager.mainserver;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.store.AvmonServerStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * this class save a Map<moId, serverId>, by this map, this class can assign a server to process the input kpi event.
 *
 */
public class KpiServerManager {
	
	private static Logger log = LoggerFactory.getLogger(KpiServerManager.class);
	
	private static Map<String, String> moList = new ConcurrentHashMap<String, String>();
	
	/**
	 * Server id to the queue of items waiting for that server, created on first use.
	 */
	private static Map<String, Queue> alarmCache = new ConcurrentHashMap<String, Queue>();
	private static Map<String, Queue> kpiCache = new ConcurrentHashMap<String, Queue>();

	/**
	 * Example: server "A" forwards an alarm for unowned mo "m1", so m1 becomes A's and the alarm
	 * joins A's queue; if "B" already owns m1, it joins B's queue.
	 */
	public static void exchangeAlarms(String avmonServerId, List<Alarm> alarmList){
		for (Alarm alarm: alarmList){
			String serverId = moList.get(alarm.getMoId());
			if (serverId==null){
				// putIfAbsent returns the owner another thread stored first, or null when this
				// sender won.
				serverId = moList.putIfAbsent(alarm.getMoId(), avmonServerId);
				serverId = serverId==null ? avmonServerId : serverId;
			}
			Queue<Alarm> queue = alarmCache.get(serverId);
			if (queue==null){
				queue = new ConcurrentLinkedQueue<Alarm>();
				// If another thread stored a queue first, that queue is used instead of the new
				// one.
				Queue<Alarm> made = alarmCache.putIfAbsent(serverId, queue);
				queue = made==null ? queue : made;
			}
			queue.add(alarm);
		}
	}

	public static void exchangeKpiEvents(String avmonServerId, List<KpiEvent> kpiList){
		for (KpiEvent kpiEvent: kpiList){
			String serverId = moList.get(kpiEvent.getMoId());
			if (serverId==null){
				serverId = moList.putIfAbsent(kpiEvent.getMoId(), avmonServerId);
				serverId = serverId==null ? avmonServerId : serverId;
			}
			Queue<KpiEvent> queue = kpiCache.get(serverId);
			if (queue==null){
				queue = new ConcurrentLinkedQueue<KpiEvent>();
				Queue<KpiEvent> made = kpiCache.putIfAbsent(serverId, queue);
				queue = made==null ? queue : made;
			}
			queue.add(kpiEvent);
		}
	}
	
	/**
	 * Returns at most 500 events, or an empty list when the server has no queue yet; the rest wait
	 * for later calls.
	 */
	public static List<KpiEvent> fetchKpiEvents(String avmonServerId){
		List<KpiEvent> list = new LinkedList<KpiEvent>();
		Queue<KpiEvent> queue = kpiCache.get(avmonServerId);
		if (queue != null) {
			for (int i=0;i<500;i++){
				KpiEvent event = queue.poll();
				if (event == null)
					break;
				list.add(event);
			}
		}
		return list;
	}

	public static List<Alarm> fetchAlarms(String avmonServerId){
		List<Alarm> list = new LinkedList<Alarm>();
		Queue<Alarm> queue = alarmCache.get(avmonServerId);
		if (queue != null) {
			for (int i=0;i<500;i++){
				Alarm alarm = queue.poll();
				if (alarm == null)
					break;
				list.add(alarm);
			}
		}
		return list;
	}
	
	/**
	 * Mos whose server has no config in the store are left out, and the main server's config is
	 * added under "#main".
	 */
	public static Map<String, AvmonServerConfig> getMoList(){
		Map<String, AvmonServerConfig> map = new HashMap<String, AvmonServerConfig>();
		Iterator<String> it = moList.keySet().iterator();
		while (it.hasNext()){
			String moId = it.next();
			String serverId = moList.get(moId);
			AvmonServerConfig cfg = AvmonServerStore.getAvmonServerInstance(serverId);
			if (cfg!=null){
				map.put(moId, cfg);
			}
		}
		map.put("#main", AvmonServerStore.getMainServer());
		return map;
	}
	
	/**
	 * True when the mo was free and is now the caller's, or was already the caller's.
	 */
	public static boolean applyMoOwner(String avmonServerId, String moId){
		String serverId = moList.putIfAbsent(moId, avmonServerId);
		if (serverId==null){
			return true;
		}
		return serverId.equals(avmonServerId);
	}
	
	/**
	 * Ids are gathered before removal; the server's mos become free to claim and its queued items
	 * are discarded.
	 */
	public static void removeServer(String serverId) {
		List<String> disableMoList = new LinkedList<String>();
		for (String moId: moList.keySet()) {
			if (serverId.equals(moList.get(moId))) {
				disableMoList.add(moId);
			}
		}
		for (String moId: disableMoList) {
			moList.remove(moId);
		}
		alarmCache.remove(serverId);
		kpiCache.remove(serverId);
	}
	
	public static String getServerId4Mo(String moId){
		return moList.get(moId);
	}


}
