/*
 * Tracks which mo ids this server processes and which belong to other servers, and on a non-main
 * server runs three background threads against the main server. canProcess settles ownership of
 * each mo, asking the main server about unknown ids. Events for foreign mos are queued through
 * exchangeKpiEvent and exchangeAlarm and sent in batches by ExchangeEventThread. FetchEventThread
 * hands events routed here to the EventManager given to init, and SyncMoListFromMainServer
 * refreshes both sets from the main server's mo-to-server map.
 */
package com.hp.avmonserver.event.manager.dataserver;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.store.AvmonServerStore;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * this class keeps the set of mo ids owned by this server and the set owned by
 * other servers, by these sets, this class can check every kpi event can
 * process by current server or not.
 *
 */
public class DataManager {
	
	private static EventManager eventManager;
	
	/**
	 * Mo ids this server processes; canProcess checks this set first, so an id in both sets counts
	 * as owned here.
	 */
	private static Set myMoSet = new ConcurrentHashSet();
	private static Set otherMoSet = new ConcurrentHashSet();
	
	/**
	 * Remote handle to the main server, built and kept by getMainServer once the store returns a
	 * main server config.
	 */
	private static AvmonServer mainServer = null;
	
	private static Logger log = LoggerFactory.getLogger(DataManager.class);
	
	public static Set getMyMoSet(){
		return myMoSet;
	}
	
	public static Set getOtherMoSet(){
		return otherMoSet;
	}

	/**
	 * Unbounded queues filled by exchangeKpiEvent and exchangeAlarm and drained only by
	 * ExchangeEventThread.
	 */
	private static Queue<KpiEvent> otherMoKpiEvent = new ConcurrentLinkedQueue<KpiEvent>();
	private static Queue<Alarm> otherMoAlarm = new ConcurrentLinkedQueue<Alarm>();
	
	/**
	 * Send KPI events and alarms of mos owned by other servers to main server.
	 * 
	 */
	static class ExchangeEventThread extends Thread {
		/**
		 * The handle is looked up again only while it is null, so once found it is kept for the
		 * thread's life.
		 */
		public void run() {
			List<KpiEvent> kpiList = new LinkedList<KpiEvent>();
			List<Alarm> alarmList = new LinkedList<Alarm>();
			AvmonServer server = getMainServer();
			while (true) {
				kpiList.clear();
				alarmList.clear();
				// A pass drains at most 500 KPI events and 500 alarms, so a larger backlog goes
				// out over several passes; with both queues empty the thread sleeps 10 ms and
				// polls again.
				for (int i = 0; i < 500; i++) {
					KpiEvent kpi = otherMoKpiEvent.poll();
					if (kpi == null)
						break;
					kpiList.add(kpi);
				}
				for (int i = 0; i < 500; i++) {
					Alarm alarm = otherMoAlarm.poll();
					if (alarm == null)
						break;
					alarmList.add(alarm);
				}
				if (kpiList.size() == 0 && alarmList.size() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if (server == null){
					try{
						server = getMainServer();
					}catch(Exception e){
						log.error(AvmonUtils.fullErrorMessage(e));
					}
				}
				// Without a main server the loop waits a minute. The batch polled this pass is put
				// back, because both lists are cleared at the top of the next pass.
				if (server==null){
					log.error("Main Server not found!");
					otherMoKpiEvent.addAll(kpiList);
					otherMoAlarm.addAll(alarmList);
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if (kpiList.size() > 0){
					log.debug("exchange {} kpi events...", kpiList.size());
					server.exchangeKpiEvents(Global.getAvmonServerId(), kpiList);
					log.debug("exchange kpi events done.");
				}
				if (alarmList.size() > 0){
					log.debug("exchange {} alarms ...", alarmList.size());
					server.exchangeAlarms(Global.getAvmonServerId(), alarmList);
					log.debug("exchange alarms done.");
				}
			}
		}
	}

	/**
	 * Process KPI and alarm list from main server.
	 * 
	 */
	static class FetchEventThread extends Thread {
		public void run() {
			AvmonServer server = getMainServer();
			while (true) {
				if (server == null){
					try{
						server = getMainServer();
					}catch(Exception e){
						log.error(AvmonUtils.fullErrorMessage(e));
					}
				}
				if (server==null){
					log.error("Main Server not found!");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// If either fetch returns null, the thread waits a minute before fetching again;
				// an empty pair only sleeps 10 ms, and the loops below then do nothing.
				List<KpiEvent> kpiList = server.fetchKpiEvents(Global.getAvmonServerId());
				List<Alarm> alarmList = server.fetchAlarms(Global.getAvmonServerId());
				if (kpiList==null || alarmList==null){
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if (kpiList.size() == 0 && alarmList.size() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					log.debug("fetch {} kpis and {} alarms from main server.",kpiList.size(), alarmList.size());
				}
				// The main server routed these events here, so each mo seen is moved into myMoSet
				// and out of otherMoSet before its event is processed.
				for (KpiEvent kpi : kpiList) {
					if (!myMoSet.contains(kpi.getMoId())){
						myMoSet.add(kpi.getMoId());
						otherMoSet.remove(kpi.getMoId());
					}
					eventManager.newKpiEvent(kpi);
				}
				for (Alarm alarm: alarmList) {
					if (!myMoSet.contains(alarm.getMoId())){
						myMoSet.add(alarm.getMoId());
						otherMoSet.remove(alarm.getMoId());
					}
					eventManager.processNewAlarm(alarm);
				}
				
			}
		}
	}
	
	/**
	 * Periodically syncs mo ownership from the main server's mo/server map.
	 * 
	 */
	static class SyncMoListFromMainServer extends Thread {
		public void run() {
			AvmonServer server = getMainServer();
			while (true) {
				if (server==null){
					try{
						server = getMainServer();
					}catch(Exception e){
						log.error(AvmonUtils.fullErrorMessage(e));
					}
				}
				if (server!=null){
					Map<String, AvmonServerConfig> moServerMap = server.getMoServerMap();
					// Ids mapped to this server's id join myMoSet, the rest move from myMoSet to
					// otherMoSet; an id left in otherMoSet but now mapped here still counts as
					// owned, because canProcess checks myMoSet first.
					for (String moId: moServerMap.keySet()) {
						String serverId = moServerMap.get(moId).getServerId();
						if (serverId.equals(Global.getAvmonServerId())){
							myMoSet.add(moId);
						}else{
							myMoSet.remove(moId);
							otherMoSet.add(moId);
						}
					}
					// Ids absent from the map leave both sets, so the next canProcess call for
					// them asks the main server again.
					for (Object moId : myMoSet) {
						String mo = (String)moId;
						if (moServerMap.get(mo) == null) {
							myMoSet.remove(mo);
						}
					}
					for (Object moId : otherMoSet) {
						String mo = (String)moId;
						if (moServerMap.get(mo) == null) {
							otherMoSet.remove(mo);
						}
					}
				}else{
					log.error("Main Server not found!");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * On the main server no thread is started and only the EventManager is stored.
	 */
	public static void init(EventManager eventManager){
		DataManager.eventManager = eventManager;
		if (!Global.isMainServer()){
			ExchangeEventThread t = new ExchangeEventThread();
			t.setName("ExchangeEventThread");
			t.start();
			FetchEventThread ft = new FetchEventThread();
			ft.setName("FetchEventThread");
			ft.start();
			SyncMoListFromMainServer st = new SyncMoListFromMainServer();
			st.setName("SyncMoListFromMainServer");
			st.start();
		}
	}
	
	/**
	 * Known ids are answered from the sets, and the main server claims any unknown id for itself.
	 * Otherwise applyMoOwner asks the main server: a grant adds the id to myMoSet, a refusal adds
	 * it to otherMoSet, so an id costs one remote call until a sync drops it. With no main server
	 * the answer is true and nothing is recorded.
	 */
	public static boolean canProcess(String moId){
		if (myMoSet.contains(moId)) {
			return true;
		}
		if (otherMoSet.contains(moId)) {
			return false;
		}
		if (Global.isMainServer()) {
			myMoSet.add(moId);
			return true;
		}
		AvmonServer server = getMainServer();
		if (server == null) {
			log.error("Main Server not found!");
			return true;
		}
		if (server.applyMoOwner(Global.getAvmonServerId(), moId)) {
			myMoSet.add(moId);
			return true;
		}
		otherMoSet.add(moId);
		return false;
	}
	
	public static void exchangeKpiEvent(KpiEvent event){
		otherMoKpiEvent.add(event);
	}
	
	public static void exchangeAlarm(Alarm alarm){
		otherMoAlarm.add(alarm);
	}
	
	/**
	 * Returns null while the store has no main server config; nothing is cached then, so later
	 * calls try again.
	 */
	public static AvmonServer getMainServer(){
		if (mainServer==null){
			AvmonServerConfig mainServerInstance = AvmonServerStore.getMainServer();
			if (mainServerInstance==null){
				return null;
			}
			mainServer = new AvmonServer();
			mainServer.init(mainServerInstance.getServerRmi());
		}
		return mainServer;
	}
	
	/**
	 * Copies myMoSet into a new list, so callers can change the list without touching the set.
	 */
	public static List<String> getThisServerMoList(){
		List<String> list = new LinkedList<String>();
		list.addAll(myMoSet);
		return list;
	}
	
	/**
	 * Clears all of otherMoSet whatever id is passed, so canProcess asks the main server again for
	 * those mos.
	 */
	public static void removeServer(String serverId){
		otherMoSet.clear();
	}

	public static boolean containsMo(String moId) {
		return myMoSet.contains(moId);
	}
}
