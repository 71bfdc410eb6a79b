/*
 * Deploys the amp schedule of every row in TD_AVMON_AMP_INST to its agent, making one
 * deployAmpSchedule call per AGENT_ID and AMP_INST_ID pair. The calls run one after another
 * against a fixed local server URL, and each result is printed on the same line as its label.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class PublishAllPolicy {
	public static void main(String[] args){
		
		AvmonServer server = new AvmonServer();
		server.init("rmi://127.0.0.1:9998/AvmonServer");
		
		JdbcTemplate jdbcTemplate=(JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = "select AGENT_ID,AMP_INST_ID from TD_AVMON_AMP_INST";
		List<Map<String,Object>> list=jdbcTemplate.queryForList(sql);
		
		for (Map<String, Object> map:list){
			String agentId = (String)map.get("AGENT_ID");
			String ampInstId = (String)map.get("AMP_INST_ID");
			
			System.out.format("Deploy Policy for AgentId=%s AmpInstId=%s ...  ",agentId,ampInstId);
			
			String result = server.deployAmpSchedule(agentId, ampInstId);
			
			System.out.format(" %s.\n",result);
		}
	}
}
