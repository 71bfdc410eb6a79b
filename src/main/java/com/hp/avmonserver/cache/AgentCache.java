/*
 * Keeps an in-memory map of agents keyed by agent id, filled from td_avmon_agent. Each change is
 * put into the map and mirrored to the database. Status saves and inserts are queued through
 * BatchSql and run later, while updateAgent runs its update at once and queues an insert if no row
 * matched. Most readers call reloadCache first if the map was never built. Every map access holds
 * agentCacheLock. A reload keeps the cached heartbeat, status and gateway values of agents that
 * were already present, so these values in memory take precedence over the stored row.
 */
package com.hp.avmonserver.cache;

import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.SpringContainer;
import com.hp.avmonserver.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class AgentCache {
	private static Map<String, Agent> agentCache = null;
	private static Integer agentCacheLock = 0;
	/**
	 * Time of the last reload by reloadCacheDeplay, in milliseconds.
	 */
	private static long lastReloadTime = 0;
	private static final Logger logger = LoggerFactory.getLogger(AgentCache.class);

	// 重新装载AGENT列表
	public static void reloadCache() {
		logger.debug("ReloadCacheBegin ");
		
		synchronized (agentCacheLock) {
			if (agentCache == null) {
				agentCache = new HashMap<String, Agent>();
			}
			Map<String, Agent> oldAgentCache = new HashMap<String, Agent>();
			// The old entries are copied before clear so their dynamic fields can be carried over
			// below; agents no longer in the table drop out of the map.
			oldAgentCache.putAll(agentCache);

			agentCache.clear();
			JdbcTemplate jdbc = (JdbcTemplate) SpringContainer
					.getBean("jdbcTemplate");
			String sql = "select * from td_avmon_agent";
			List<Map<String, Object>> list = jdbc.queryForList(sql);
			if(list !=null){
				logger.debug("ReloadCacheTotalSize:{}",list.size());
			}
			for (Map<String, Object> map : list) {
				Agent agent = new Agent();
				agent.setAgentId((String) map.get("AGENT_ID"));
				agent.setAgentVersion((String) map.get("AGENT_VERSION"));
				agent.setOs((String) map.get("OS"));
				agent.setOsVersion((String) map.get("OS_VERSION"));
				agent.setIp((String) map.get("IP"));
				agent.setGatewayIp((String) map.get("GATEWAY"));
				agent.setLastHeartbeatTime((Date) map.get("LAST_HEARTBEAT_TIME"));
				agent.setLastUpdateTime((Date) map.get("LAST_UPDATE_TIME"));
				if(agent.getLastHeartbeatTime()!=null){
					// Saved-heartbeat time in milliseconds, taken from the stored heartbeat, or 0
					// when the row has none.
					agent.setLastSaveHeatbeatTime(agent.getLastHeartbeatTime().getTime());
				}else{
					agent.setLastSaveHeatbeatTime(0);
				}
				agent.setGatewayIp((String) map.get("GATEWAY"));
				agent.setHostName((String) map.get("HOST_NAME"));
				agent.setAgentStatus(DBUtils.toInt(map.get("AGENT_STATUS")));
				agent.setAgentHostStatus(DBUtils.toInt(map.get("AGENT_HOST_STATUS")));

				// For an agent that was already cached, the database values of these six fields
				// are discarded in favour of the cached ones.
				Agent oldAgent = oldAgentCache.get(agent.getAgentId());
				if (oldAgent != null) { // 不要破坏原来缓存中动态变化的数据
					agent.setLastUpdateTime(oldAgent.getLastUpdateTime());
					agent.setLastHeartbeatTime(oldAgent.getLastHeartbeatTime());
					agent.setGatewayIp(oldAgent.getGatewayIp());
					agent.setLastSaveHeatbeatTime(oldAgent.getLastSaveHeatbeatTime());
					agent.setAgentStatus(oldAgent.getAgentStatus());
					agent.setAgentHostStatus(oldAgent.getAgentHostStatus());
				}
				agentCache.put(agent.getAgentId(), agent);
			}
		}
		logger.debug("ReloadCacheEnd ");
	}

	/**
	 * Reads without holding the lock can still see the map while another thread is reloading it,
	 * so the lookup itself takes the lock.
	 */
	public static Agent getAgent(String agentId) {
		if (agentCache == null) {
			reloadCache();
		}
		synchronized (agentCacheLock) {
			return agentCache.get(agentId);
		}
	}

	public static Agent getAgentByIp(String ip) {
		if (agentCache == null) {
			reloadCache();
		}
		synchronized (agentCacheLock) {
			for (Agent agent : agentCache.values()) {
				if (ip.equals(agent.getIp())) {
					return agent;
				}
			}
		}

		return null;
	}

	/**
	 * timeOut is in milliseconds, like Date.getTime. For example, now=100000 and heartbeat=40000
	 * give delay 60000, which is included for timeOut 60000. Agents with no heartbeat are never
	 * returned. This method does not load the map, so it returns an empty list before the first
	 * load.
	 */
	public static List<Agent> getListForTimeOut(int timeOut) {

		List<Agent> list = new LinkedList<Agent>();
		long now = new Date().getTime();

		synchronized (agentCacheLock) {
			if (agentCache != null) {
				for (Agent agent : agentCache.values()) {
					if (agent.getLastHeartbeatTime() != null) {
						long delay = now - agent.getLastHeartbeatTime().getTime();
						if (delay >= timeOut) {
							list.add(agent);
						}
					}
				}
			}
		}
		return list;
	}

	public static List<Agent> getListByStatus(int status) {
		List<Agent> list = new LinkedList<Agent>();
		synchronized (agentCacheLock) {
			if (agentCache == null) {
				// reloadCache takes agentCacheLock again; Java monitors are reentrant, so calling
				// it while the lock is held does not block.
				reloadCache();
			}
			if (agentCache != null) {
				for (Agent agent : agentCache.values()) {
					if (agent.getAgentStatus() == status) {
						list.add(agent);
					}
				}
			}
		}
		return list;
	}

	/**
	 * The cache is updated at once. The database write is only queued to BatchSql and runs later
	 * on a worker thread. A time not yet known is written as null.
	 */
	public static void saveAgentStatusToDB(Agent agent) {
		synchronized (agentCacheLock) {
			// agentCache must already be loaded here, and also in addAgentToCache and createAgent;
			// none of these three builds the map on null.
			agentCache.put(agent.getAgentId(), agent);
		}
		String sql = String
				.format("update td_avmon_agent set agent_status=%d,agent_host_status=%d,gateway='%s',last_update_time=%s,last_heartbeat_time=%s where agent_id='%s'",
						agent.getAgentStatus(),
						agent.getAgentHostStatus(),
						sqlText(agent.getGatewayIp()),
						DBUtils.formatDate(agent.getLastUpdateTime()),
						DBUtils.formatDate(agent.getLastHeartbeatTime()),
						sqlText(agent.getAgentId()));
		BatchSql.addSql(sql);
	}

	private static String sqlText(String value) {
		// Doubles each single quote so the value stays inside its '...' literal; for example
		// O'Neil becomes O''Neil. A null comes back as null, and %s prints it as the text null
		// inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	public static void addAgentToCache(Agent agent) {
		synchronized (agentCacheLock) {
			agentCache.put(agent.getAgentId(), agent);
		}
	}

	public static void createAgent(Agent agent) {
		synchronized (agentCacheLock) {
			agentCache.put(agent.getAgentId(), agent);
		}
		String insertSql = "INSERT INTO TD_AVMON_AGENT (AGENT_ID,AGENT_VERSION,OS,OS_VERSION,IP,HOST_NAME,LAST_UPDATE_TIME,LAST_HEARTBEAT_TIME,AGENT_STATUS,AGENT_HOST_STATUS"
				+ ",LAST_CONNECT_TIME,CONNECT_TIMES,GATEWAY) VALUES ( '%s', '%s','%s', '%s','%s','%s',null,null, %d, %d,null,0,'%s')";
		insertSql = String.format(insertSql, sqlText(agent.getAgentId()),
				sqlText(agent.getAgentVersion()), sqlText(agent.getOs()), sqlText(agent.getOsVersion()),
				sqlText(agent.getIp()), sqlText(agent.getHostName()), 1,
				1, sqlText(agent.getGatewayIp()));
		BatchSql.addSql(insertSql);
	}

	public static void updateAgent(Agent agent) {
		synchronized (agentCacheLock) {
			agentCache.put(agent.getAgentId(), agent);
		}
		String sql = String
				.format("update td_avmon_agent set agent_status=?,ip=?,host_name=?,agent_host_status=?,agent_version=?,os=?,os_version=?,last_update_time=%s(?,'yyyy-MM-dd HH24:mi:ss'),last_heartbeat_time=%s(?,'yyyy-MM-dd HH24:mi:ss') where agent_id=?",
						DBUtils.getDBToDateFunction(),
						DBUtils.getDBToDateFunction());
		// 即时执行，需要检查执行结果
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		// Both times must be non-null, because SimpleDateFormat.format needs a date. The update
		// matches rows by agent id, so n is the number of rows updated.
		int n = jdbc.update(sql,
				agent.getAgentStatus(), StringUtil.dealNull(agent.getIp()),
				StringUtil.dealNull(agent.getHostName()), agent.getAgentHostStatus(),
				StringUtil.dealNull(agent.getAgentVersion()),
				StringUtil.dealNull(agent.getOs()), StringUtil.dealNull(agent.getOsVersion()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(agent.getLastUpdateTime()),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(agent.getLastHeartbeatTime()),
				StringUtil.dealNull(agent.getAgentId()));
		if (n == 0) {
			// No row matched the id, so an insert is queued; the map already holds the agent, and
			// createAgent puts it again.
			createAgent(agent);
		}
	}

	public static String dumpAgentList() {
		if (agentCache == null) {
			reloadCache();
		}
		String s = "";
		s = s + "\t-------------Active Agent List-----------------\n\r";
		s = s + "\tAgentID\t\t\tIP\tGateway\tLastHeatbeatTime\n\r";
		synchronized (agentCacheLock) {
			int n = 0;
			for(String it: agentCache.keySet()) {
				Agent agent = agentCache.get(it);
				s = s + String.format("\t%40s\t%s\t%s\t%s\t%s\n\r",
						it, agent.getIp(), agent.getGatewayIp(),agent.getLastUpdateTime(),agent.getLastHeartbeatTime());
				n++;
				// n is counted after each row, so the loop stops at 51 rows; Total below still
				// counts every cached agent.
				if (n > 50) { // 控制最多显示的数量
					break;
				}
			}
		}
		s = s + String.format("Total=%d\n\r", agentCache.keySet().size());
		return s;
	}

	
	public static List<String> getAgentList() {
		if (agentCache == null) {
			reloadCache();
		}
		List<String> list =  new  LinkedList<String>();
		synchronized (agentCacheLock) {
			for (String it: agentCache.keySet()) {
				Agent agent = agentCache.get(it);
				list.add(String.format("%40s|%s|%s|%s|%s",
						it, agent.getIp(), agent.getGatewayIp(),agent.getLastUpdateTime(),agent.getLastHeartbeatTime()));
			}
		}
		return list;
	}
	
	
	
	
	
	//延时重新装入AGENT缓存
	public synchronized static void reloadCacheDeplay(){
		// 500*60 is 30000 ms, so calls within 30 seconds of the last reload are skipped; the
		// method is synchronized on the class, so two callers cannot both pass the check.
		if(System.currentTimeMillis()-lastReloadTime>500*60){
			lastReloadTime = System.currentTimeMillis();
			reloadCache();
		}
	}
}
