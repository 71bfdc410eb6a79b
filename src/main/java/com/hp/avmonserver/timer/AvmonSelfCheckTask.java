/*
 * Periodic self-check of this server. Each run dumps the KPI save queue, registers this server in
 * the server list, and pings every listed server, dropping those that do not answer. It then
 * raises an alarm for each managed MO whose data is too old and, on the main server only, for each
 * agent whose heartbeat is overdue. The event manager is fetched from the Spring container on the
 * first run and reused.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.event.handler.kpi.SaveKpiToDBHandler;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.event.manager.dataserver.DataManager;
import com.hp.avmonserver.event.manager.mainserver.KpiServerManager;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.store.AgentStore;
import com.hp.avmonserver.store.AvmonServerStore;
import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.text.SimpleDateFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvmonSelfCheckTask extends BaseTask {

	EventManager eventManager = null;
	/**
	 * Read once when the class initialises; a value that is not an integer throws there and the
	 * class cannot load.
	 */
	private static int agentHeartbeatTimeout = Integer.valueOf(PropUtil.getString("config", "agent.heartbeat.timeout")); 
	private static int moDataTimeout = Integer.valueOf(PropUtil.getString("config", "mo.data.timeout")); 
	private static final Logger logger = LoggerFactory.getLogger(AvmonSelfCheckTask.class);
	
	@Override
	public void runTask() {
	    
		if (eventManager == null) {
			EventServer eventServer = (EventServer) SpringContainer.getBean("eventServer");
			eventManager = eventServer.getEventManager();
		}
		SaveKpiToDBHandler.dumpKpiEventQueue();
		
		//把本地server注册到本地Server列表中.
		AvmonServerStore.registerLocalServer();
		//检查服务的server连接是否还在线
		checkServerConnections();
		
		//===========================
		//把本AvmonServer中所管理的kpi mo列表取出来，依次检查该mo的数据时间是否在xxx分钟内。
		//给出告警.
		//===========================
		checkMoDataAvailable();
		
		//===========================
		//检查agent心跳时间，发现超时就产生告警.
		//===========================
		if (Global.isMainServer()) { 
			checkAgentHeartBeat();
		}
		
	}
	
	private void checkMoDataAvailable(){
		List<String> list = DataManager.getThisServerMoList();
		for(String moId:list){
			if(moId==null || moId.equals("")){//不符合约束的指标,无需检查是否在线
				continue;
			}
			// A missing update time skips the freshness test and goes straight to the alarm. Text
			// that does not parse leaves updateTime at the current time, so that MO counts as
			// fresh.
			String updateTimeText = KpiDataCache.getMoDataUpdateTime(moId);
			long updateTime = System.currentTimeMillis();
			if(updateTimeText!=null){
				try{
					updateTime = Long.parseLong(updateTimeText);
				}catch(Exception e){
					
				}
				// The timeout is in minutes. With 10 the limit is 600000 ms, so data updated 5
				// minutes ago (300000 ms) passes and data from 15 minutes ago raises an alarm.
				if(System.currentTimeMillis()-updateTime < moDataTimeout*60*1000){
					continue;
				}
			}
			Alarm alarm = new Alarm();
			// Title and content are both built from the same property format, filled with the
			// timeout in minutes.
			alarm.setTitle(String.format(PropUtil.getString("string", "timer.selfcheckovertimealarm"),moDataTimeout));
			alarm.setGrade(3);
			// 告警内容
			alarm.setContent(String.format(PropUtil.getString("string", "timer.selfcheckovertimealarm"),moDataTimeout));
			alarm.setMoId(moId);
			alarm.setSource(Global.getAvmonServerId());
			eventManager.newAlarmEvent(alarm);
		}
	}
	
	private void checkAgentHeartBeat(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Agent> list = AgentStore.getAgentsWithHeatbeatOvertime(agentHeartbeatTimeout);
		for(Agent agent:list){

				Alarm alarm = new Alarm();
				alarm.setTitle(PropUtil.getString("string", "timer.agentovertimealarmtitle"));
				alarm.setGrade(3);
				// 告警内容
				if (agent.getLastHeartbeatTime() != null
						&& !agent.getLastHeartbeatTime().equals("")) {
					alarm.setContent(String.format(PropUtil.getString("string", "timer.agentovertimealarmcontent"), sdf.format(agent.getLastHeartbeatTime())));
				}
				
				alarm.setMoId(agent.getAgentId());
				alarm.setSource(Global.getAvmonServerId());
				eventManager.newAlarmEvent(alarm);
		}
	}

	private void checkServerConnections(){

		List<AvmonServerConfig> serverList = AvmonServerStore.getAvmonServerList();
		for(AvmonServerConfig server:serverList){    
			AvmonServer s = new AvmonServer();
		    s.init(server.getServerRmi());
		    Object result = s.execute("heartbeat", null);
		    // A null heartbeat result counts as unreachable. The main server then removes the
		    // server from the store and from the KPI server manager; any other server removes it
		    // only from the data manager.
		    if(result == null){
				logger.error("Server ({}) Can not connected! ",  server);
				if(Global.isMainServer()){
					AvmonServerStore.removeAvmonServer(server.getServerId());
					KpiServerManager.removeServer(server.getServerId());
				}else{
					DataManager.removeServer(server.getServerId());
				}
		    }
		}
	}
	
}
