/*
 * Declares what JMX shows for AvmonServerStatus: get methods become read-only attributes and the
 * rest become operations.
 */
package com.hp.avmonserver.jmx;

import java.util.List;
import java.util.Map;

public interface AvmonServerStatusMBean {
	public String getVersion();
	public String getServerRoles();	
	public String getServerId();
	public int getServerPort();	
	public String getServerRmiUrl();
	public int getConsolePort();
	public String getHbaseMaster();
	public String getHbaseZookeeperQuorum();
	public String getJdbcDriver();
	public boolean getUseHbase();
	public String getRootPath();
	
	public boolean checkDatabaseStatus();
	/**
	 * Returns the toString of the cached MO, so its text follows that class.
	 */
	public String queryMoDetail(String moId);
	public List<String> queryAgentList();	
	public List<String> queryGatewaySession();	
	@SuppressWarnings("rawtypes")
	public Map queryMoServerMaping();
}
