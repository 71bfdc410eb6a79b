/*
 * Parses a handshake package into a HandstakeObject and, in afterParserbak, pushes the result into
 * the agent cache and the database. parser() accepts the configured field count or six fields and
 * maps the trailing fields by length. afterParserbak reads the object stored by the base class.
 * For a cached agent it updates that agent and queues an UPDATE through BatchSql; when no agent is
 * cached it builds a new Agent and registers it with AgentCache.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.HandstakeObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.StringUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class HandstakeParser extends AbstractParserFactory {
	
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;
	
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.handstake.packageBodyItemCount");
	private static final Logger logger = LoggerFactory.getLogger(HandstakeParser.class);
	
	@Override
	public ParserObject parser() {
		HandstakeObject handstakeObject = new HandstakeObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			// A six-field body is accepted even when the configured count is different, so two
			// layouts share this parser.
			if(packageBodyItemCount!=bodyItemArray.length){
				if (bodyItemArray.length!=6){
					logger.warn("Data format is error ,please check agent or gateway!");
					return null;
				}
			}
			handstakeObject.setType(bodyItemArray[0]);
			handstakeObject.setVersion(bodyItemArray[1]);			
			handstakeObject.setOsType(bodyItemArray[2]);
			handstakeObject.setOsVersion(bodyItemArray[3]);
			// Six fields carry the agent and gateway IP at positions 4 and 5. Eight fields add
			// host name and agent version before them. For a configured count other than 6 or 8,
			// only the first four fields are set.
			if(bodyItemArray.length==6){
				handstakeObject.setAgentIp(bodyItemArray[4]);
				handstakeObject.setGatewayIp(bodyItemArray[5]);
			}else if(bodyItemArray.length==8){
				handstakeObject.setHostName(bodyItemArray[4]);
				handstakeObject.setAgentVersion(bodyItemArray[5]);
				handstakeObject.setAgentIp(bodyItemArray[6]);
				handstakeObject.setGatewayIp(bodyItemArray[7]);
			}
		}
		return handstakeObject;
	}
	
	public void afterParserbak() {
		// Relies on parser() having run and its result being stored by the base class; a rejected
		// package leaves null and the method returns at once.
		HandstakeObject object = (HandstakeObject) getParserObject();
		if (object==null){
			return;
		}
		Agent agent = AgentCache.getAgent(object.getAgentId());
		if(agent !=null){
			agent.setAgentHostStatus(1);
			agent.setAgentStatus(1);
			agent.setLastHeartbeatTime(new Date());
			// Null or empty values keep what the cached agent already holds, so a partial
			// handshake does not blank out known OS or host data.
			if (object.getOsType()!=null && !"".equals(object.getOsType())){
				 agent.setOs(StringUtil.dealNull(object.getOsType()));
			}
			if (object.getOsVersion()!=null && !"".equals(object.getOsVersion())){
				agent.setOsVersion(StringUtil.dealNull(object.getOsVersion()));
			}
		    // The agent version comes from the package's version field at position 1, not from
		    // getAgentVersion().
		    String agentVersion = object.getVersion();
			if (agentVersion!=null && !agentVersion.equals("")){
				agent.setAgentVersion(StringUtil.dealNull(agentVersion));
			}
			if (object.getHostName()!=null && !object.getHostName().equals("")){
				agent.setHostName(object.getHostName());
			}
			if (object.getAgentIp()!=null &&!object.getAgentIp().equals("")){
				agent.setIp(object.getAgentIp());
			}
			// Text values are quoted and passed through escapeSql. The three time columns take the
			// database's current-date expression unquoted, and connect_times is incremented in SQL
			// rather than in the cache.
			String sql = String.format("update td_avmon_agent set agent_status=%d,agent_host_status=%d,agent_version='%s',ip='%s',host_name='%s',last_update_time=%s,last_heartbeat_time=%s,last_connect_time=%s,connect_times=connect_times+1 where agent_id='%s'",
					agent.getAgentStatus(),agent.getAgentHostStatus(),escapeSql(StringUtil.dealNull(agent.getAgentVersion())),escapeSql(StringUtil.dealNull(agent.getIp())),escapeSql(StringUtil.dealNull(agent.getHostName())),
					DBUtils.getDBCurrentDateFunction(),DBUtils.getDBCurrentDateFunction(),DBUtils.getDBCurrentDateFunction(),escapeSql(StringUtil.dealNull(agent.getAgentId())));
			BatchSql.addSql(sql);
		}else{
			// For an unknown agent every field is copied through StringUtil.dealNull, and no
			// UPDATE is queued here.
			agent = new Agent();
			agent.setAgentHostStatus(1);
			agent.setAgentStatus(1);
			agent.setLastHeartbeatTime(new Date());
			agent.setOs(StringUtil.dealNull(object.getOsType()));
			agent.setOsVersion(StringUtil.dealNull(object.getOsVersion()));
			String agentVersion = object.getVersion();
			agent.setAgentVersion(StringUtil.dealNull(agentVersion));
			agent.setAgentId(StringUtil.dealNull(object.getAgentId()));
			agent.setIp(StringUtil.dealNull(object.getAgentIp()));
			agent.setHostName(StringUtil.dealNull(object.getHostName()));
			AgentCache.createAgent(agent);
		}
	}

	// Doubles single quotes so values received from agents cannot break out of SQL string literals
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void afterParser() {
		
	}
}
