/*
 * Reads agents whose last heartbeat is older than a given number of minutes and maps each row to
 * an Agent.
 */
package com.hp.avmonserver.store;

import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class AgentStore {
	
	public static List<Agent> getAgentsWithHeatbeatOvertime(int heartbeatOvertime){
		JdbcTemplate jdbcTemplate=DBUtils.getJdbcTemplate();
		List<Agent> list = new LinkedList<Agent>();
		// The Oracle form turns the date difference in days into minutes, e.g. 0.01 day * 24 * 60
		// = 14.4 minutes, which passes a limit of 10.
		String sql = "select * from td_avmon_agent where (sysdate-last_heartbeat_time)*24*60 > " + heartbeatOvertime;
		if (DBUtils.isPostgres()) {
			// The Postgres form compares the elapsed interval directly, e.g. a limit of 10 becomes
			// interval '10 min'.
			sql = "select * from td_avmon_agent where (now()-last_heartbeat_time) > interval '" + heartbeatOvertime + " min'";
		}
		List<Map<String,Object>> mapList = jdbcTemplate.queryForList(sql);	
		
		for (Map<String, Object> map : mapList) {
			 Agent agent= new Agent();
			 // Column keys are read in upper case.
			 agent.setAgentId((String) map.get("AGENT_ID"));
			 agent.setAgentVersion((String) map.get("AGENT_VERSION"));
			 agent.setOs((String) map.get("OS"));
			 agent.setOsVersion((String) map.get("OS_VERSION"));
			 agent.setIp((String) map.get("IP"));
			 agent.setGatewayIp((String) map.get("GATEWAY"));
			 agent.setLastHeartbeatTime((Date) map.get("LAST_HEARTBEAT_TIME"));
			 list.add(agent);
		}
		
		return list;
	}
	

}
