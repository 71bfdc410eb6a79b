/*
 * Registers agents first seen through a heartbeat. afterParser returns at once when the agent id
 * is already cached. Otherwise it builds an Agent with host and agent status 1, the current
 * heartbeat time and any non-empty OS, version, host name and gateway values, and stores it with
 * createAgent.
 */
package com.hp.avmonserver.event.handler.base;

import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.event.parser.entity.HeartObject;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class HeartHandler {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	JdbcTemplate  jdbcTemplate =(JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
	public static Date lastUpdatetime;
	
	public void afterParser(HeartObject obj) {
		logger.debug("deal with heartbeat event ...");
		if (obj == null) {
			logger.warn("empty parser object!");
			return;
		}
		Agent agent = AgentCache.getAgent(obj.getAgentId());	
		// Heartbeats for agents already in the cache end here, so this handler does not refresh
		// their status or heartbeat time.
		if ( agent!=null) {	
			return;
		}		
		
		boolean isNew=false;
		if (agent==null|| agent.getAgentId() == null
				|| agent.getAgentId().equals("")) {
			agent = new Agent();
			agent.setAgentId(obj.getAgentId());
			agent.setIp(obj.getAgentIp());
			agent.setGatewayIp(obj.getGatewayIp());
			agent.setLastHeartbeatTime(new Date());
			agent.setLastUpdateTime(null);	
			isNew=true;		
		}		
		// 初始状态为正常
		agent.setAgentHostStatus(1);
		agent.setAgentStatus(1);
		agent.setLastHeartbeatTime(new Date());

		if (obj.getOs() != null && !"".equals(obj.getOs()))
			agent.setOs(obj.getOs());
		if (obj.getOsVersion() != null && !"".equals(obj.getOsVersion()))
			agent.setOsVersion(obj.getOsVersion());

		String agentVersion = obj.getAgentVersion();		
		
		// The literal string "null" is rejected as well as null and empty, so such a value never
		// becomes the agent version.
		if (agentVersion != null && !"".equals(agentVersion)
				&& !agentVersion.equals("null")) {
			agent.setAgentVersion(agentVersion);
		}

		String hostName = obj.getHostName();
		if (hostName != null && !"".equals(hostName)) {
			agent.setHostName(hostName);
		}
		
		// Only a non-empty gateway replaces the value copied from the message when the agent was
		// built above.
		if (obj.getGatewayIp() != null && !obj.getGatewayIp().equals(""))
			agent.setGatewayIp(obj.getGatewayIp());
		
		if(isNew)
		AgentCache.createAgent(agent);
	}
	
	

}
