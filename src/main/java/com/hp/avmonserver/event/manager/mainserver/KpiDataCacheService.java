/*
 * Answers KPI queries for an mo from the local KpiDataCache when DataManager says this server owns
 * it, and otherwise, only on the main server, from the server that KpiServerManager lists as the
 * mo's owner. All three lookup methods follow the same path: local ownership, then giving up on a
 * non-main server, then the owner lookup, the local cache if the owner is this server, else a
 * remote call through getKpiServer. Every failing path returns null.
 */
package com.hp.avmonserver.event.manager.mainserver;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.manager.dataserver.DataManager;
import com.hp.avmonserver.store.AvmonServerStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiDataCacheService {

	private static Logger log = LoggerFactory.getLogger(KpiDataCacheService.class);

	/**
	 * Remote handles keyed by server id; filled by getKpiServer and never removed in this class.
	 */
	private static Map<String, AvmonServer> kpiServerCache = new HashMap<String, AvmonServer>();
	
	/**
	 * Example: on the main server, for an mo owned by server "s2" and not in myMoSet, the owner
	 * lookup gives "s2", getKpiServer builds or reuses its handle, and the event comes from that
	 * remote call. A non-main server that does not own the mo returns null without asking anyone.
	 */
	public static KpiEvent getKpiEvent(String moId, String kpiCode, String instance){
		log.debug("getKpiEvent({},{})...", moId, kpiCode+","+instance);
		if (DataManager.containsMo(moId)){
			log.debug("the mo {} belong this server, return immediately.", moId);
			return KpiDataCache.getKpiEvent(moId, kpiCode, instance);
		}
		if (!Global.isMainServer()){
			log.warn("getKpiEvent({},{}) failed!", moId, kpiCode+","+instance);
			return null;
		}
		// A null owner means no server has claimed the mo, so control falls through to the null
		// return.
		String serverId = KpiServerManager.getServerId4Mo(moId);
		log.debug("Not in this server, prepare get from server {}.", serverId);
		if (serverId != null) {
			if (serverId.equals(Global.getAvmonServerId())){
				log.debug("Remote server is just current server({}), return local cache.", serverId);
				return KpiDataCache.getKpiEvent(moId, kpiCode, instance);
			}
			AvmonServer kpiServer = getKpiServer(serverId);
			if (kpiServer != null) {
				log.debug("fetch kpi from remote server {} ...", kpiServer.getAvmonServerUrl());
				return kpiServer.getKpiEvent(moId, kpiCode, instance);
			}else{
				log.error("can not create remote server rmi connection {} ...", serverId);
			}
		}
		log.warn("getKpiEvent({},{}) failed!", moId, kpiCode+","+instance);
		return null;
	}
	
	/**
	 * Same path as getKpiEvent, returning the events for one KPI code of the mo.
	 */
	public static List<KpiEvent> getKpiEventList(String moId, String kpiCode){
		log.debug("getKpiEventList({},{})...", moId, kpiCode);
		if (DataManager.containsMo(moId)){
			log.debug("the mo {} belong this server, return immediately.", moId);
			return KpiDataCache.getKpiEventList(moId, kpiCode);
		}
		if (!Global.isMainServer()){
			log.warn("getKpiEventList({},{}) failed!", moId, kpiCode);
			return null;
		}
		String serverId = KpiServerManager.getServerId4Mo(moId);
		log.debug("Not in this server, prepare get from server {}.", serverId);
		if (serverId != null) {
			if (serverId.equals(Global.getAvmonServerId())){
				log.debug("Remote server is just current server({}), return local cache.", serverId);
				return KpiDataCache.getKpiEventList(moId, kpiCode);
			}
			AvmonServer kpiServer = getKpiServer(serverId);
			if (kpiServer != null) {
				log.debug("fetch kpi from remote server {} ...", kpiServer.getAvmonServerUrl());
				return kpiServer.getKpiEventList(moId, kpiCode);
			}else{
				log.error("can not create remote server rmi connection {} ...", serverId);
			}
		}
		log.warn("getKpiEventList({},{}) failed!", moId, kpiCode);
		return null;
	}
	
	/**
	 * Same path again, returning all KPI events cached for the mo.
	 */
	public static List<KpiEvent> getKpiEventList(String moId){
		log.debug("getKpiEventList({})...", moId);
		if (DataManager.containsMo(moId)){
			log.debug("the mo {} belong this server, return immediately.", moId);
			return KpiDataCache.getKpiEventList(moId);
		}
		if (!Global.isMainServer()){
			log.warn("getKpiEventList({}) failed!", moId);
			return null;
		}
		String serverId = KpiServerManager.getServerId4Mo(moId);
		log.debug("Not in this server, prepare get from server {}.", serverId);
		if (serverId != null) {
			if (serverId.equals(Global.getAvmonServerId())){
				log.debug("Remote server is just current server({}), return local cache.", serverId);
				return KpiDataCache.getKpiEventList(moId);
			}
			AvmonServer kpiServer = getKpiServer(serverId);
			if (kpiServer != null) {
				log.debug("fetch kpi from remote server {} ...", kpiServer.getAvmonServerUrl());
				return kpiServer.getKpiEventList(moId);
			}else{
				log.error("can not create remote server rmi connection {} ...", serverId);
			}
		}
		log.warn("getKpiEventList({}) failed!", moId);
		return null;
	}
	
	/**
	 * Builds a handle from the store's RMI address on first use and caches it; an id with no
	 * config gives null and is not cached, so a later call retries.
	 */
	public static AvmonServer getKpiServer(String serverId){
		AvmonServer server = kpiServerCache.get(serverId);
		if (server != null){
			return server;
		}
		AvmonServerConfig asi = AvmonServerStore.getAvmonServerInstance(serverId);
		if (asi==null){
			return null;
		}
		server = new AvmonServer();
		server.init(asi.getServerRmi());
		kpiServerCache.put(serverId,server);
		return server;
	}
	
}
