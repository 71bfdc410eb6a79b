/*
 * Merges a handshake message into the agent cache. afterParser looks up the agent by id. If none
 * is cached, or the cached id is null or empty, it builds a new Agent marked up and stores it with
 * createAgent. Otherwise it refreshes status, heartbeat times and any non-empty reported fields,
 * then calls updateAgent. A private helper upserts a discovery row through a JdbcTemplate that is
 * taken from the Spring container when the handler is built.
 */
package com.hp.avmonserver.event.handler.base;

import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.event.parser.entity.HandstakeObject;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class HandstakeHandler {
	protected Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * This is looked up at construction, so the Spring container must already hold a
	 * "jdbcTemplate" bean when this handler is created.
	 */
	JdbcTemplate  jdbcTemplate =(JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
	
	public void afterParser(HandstakeObject obj) {
		if (obj == null)
			return;
		
		Agent agent = AgentCache.getAgent(obj.getAgentId());
		if ( agent==null||agent.getAgentId() == null
				|| agent.getAgentId().equals("")) {
			// Failures while building or creating the agent are only logged, so the handshake is
			// dropped without any cache entry.
			try {
				agent = new Agent();
				agent.setAgentId(obj.getAgentId());
				agent.setIp(obj.getAgentIp());
				// Unlike the update branch, the gateway IP is copied here even when it is null or
				// empty.
				agent.setGatewayIp(obj.getGatewayIp());
				agent.setLastHeartbeatTime(new Date());
				agent.setLastUpdateTime(null);
				agent.setLastSaveHeatbeatTime(System.currentTimeMillis());

				// 初始状态为正常
				agent.setAgentHostStatus(1);
				agent.setAgentStatus(1);
				agent.setLastHeartbeatTime(new Date());

				if (obj.getOsType() != null && !"".equals(obj.getOsType()))
					agent.setOs(obj.getOsType());
				if (obj.getOsVersion() != null && !"".equals(obj.getOsVersion()))
					agent.setOsVersion(obj.getOsVersion());
				
			
				String agentVersion=obj.getAgentVersion();
				if (agentVersion != null && !"".equals(agentVersion)) {						
					agent.setAgentVersion(agentVersion);
				}	

				if (obj.getHostName() != null
						&& !obj.getHostName().equals(""))
					agent.setHostName(obj.getHostName());

				if (obj.getAgentIp() != null && !obj.getAgentIp().equals(""))
					agent.setIp(obj.getAgentIp());

				AgentCache.createAgent(agent);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}			
		} else {
			// This branch is not inside a try, so an exception from updateAgent reaches the
			// caller.
			agent.setAgentHostStatus(1);
			agent.setAgentStatus(1);
			agent.setLastHeartbeatTime(new Date());
			agent.setLastSaveHeatbeatTime(System.currentTimeMillis());

			if (obj.getOsType() != null && !"".equals(obj.getOsType()))
				agent.setOs(obj.getOsType());
			if (obj.getOsVersion() != null && !"".equals(obj.getOsVersion()))
				agent.setOsVersion(obj.getOsVersion());

			String agentVersion = obj.getAgentVersion();
			if (agentVersion != null && !"".equals(agentVersion)) {
				agent.setAgentVersion(agentVersion);
			}
			if (obj.getHostName() != null && !obj.getHostName().equals(""))
				agent.setHostName(obj.getHostName());
			if (obj.getAgentIp() != null && !obj.getAgentIp().equals(""))
				agent.setIp(obj.getAgentIp());
			if (obj.getGatewayIp() != null && !obj.getGatewayIp().equals(""))
				agent.setGatewayIp(obj.getGatewayIp());
			
			AgentCache.updateAgent(agent);
		}
	}
	
	/**
	 * 注册新的设备
	 * 
	 * @param moId
	 * @param type
	 * @param hostName
	 * @param os
	 * @param ip
	 * @param version
	 */
	private void registerNewDevice(String moId, String type, String hostName,
			String os, String ip, String version) {
		String updatestr = "update TD_AVMON_DISCOVERY set type_id=?,caption=?,ip=?,os=?,version=? where mo_id=?";
		String insertstr = "INSERT INTO TD_AVMON_DISCOVERY (  mo_id,type_id,caption,ip,os,version)VALUES ( ?,? ,? , ?,?,?)";
		try {
			// The update runs first, and a count of 0 means no row has this mo_id, so the same
			// values are then inserted. When calls do not overlap, this keeps one row per mo_id.
			int affect = jdbcTemplate.update(updatestr, type, hostName, ip, os, version, moId);
			if (affect == 0) {
				jdbcTemplate.update(insertstr, moId, type, hostName, ip, os, version);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}
