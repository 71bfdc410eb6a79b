/*
 * Read-only JMX view of the running server: configuration values from Global, a database probe,
 * and the MO, agent and gateway-session contents of the caches and managers. It holds no fields,
 * so every method reads current state when it is called.
 */
package com.hp.avmonserver.jmx;

import com.hp.avmonserver.Start;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.event.manager.dataserver.DataManager;
import com.hp.avmonserver.event.manager.mainserver.KpiServerManager;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.session.IoSession;

public class AvmonServerStatus implements AvmonServerStatusMBean{
	
	public String getVersion(){
		return Start.version;
	}
	
	public String getServerRoles(){
		return Global.getAvmonServerRoles();
	}
	
	public String getServerId(){
		return Global.getAvmonServerId();
	}
	
	public int getServerPort(){
		return Global.getAvmonServerPort();
	}
	
	public String getServerRmiUrl(){
		return Global.getAvmonServerRmi();
	}
	
	public int getConsolePort(){
		return Global.getConsolePort();
	}
	
	public String getHbaseMaster(){
		return Global.getHbaseMaster();
	}
	
	public String getHbaseZookeeperQuorum(){
		return Global.getHbaseZookeeperQuorum();
	}
	
	public String getJdbcDriver(){
		return Global.getJdbcDriver();
	}
	
	public boolean getUseHbase(){
		return Global.useHbase();
	}
	
	public String getRootPath(){
		return Global.getConfPath("/");
	}
	
	public boolean checkDatabaseStatus(){
		// Runs a one-row count against dual; any count of zero or more gives true, while a failed
		// connection makes the Spring template throw instead of returning false.
		int result = DBUtils.getJdbcTemplate().queryForInt("select count(*) from dual");
		if (result>=0)
			return true;		
		return false;
	}
	
	/**
	 * Only methods declared in AvmonServerStatusMBean are exposed over JMX, so this and the other
	 * set queries missing from that interface can only be called from Java.
	 */
	@SuppressWarnings("rawtypes")
	public Set queryOwnerMo(){
		return DataManager.getMyMoSet();
	}
	
	public boolean queryOwnerMo(String moId){
		return DataManager.getMyMoSet().contains(moId);
	}
	
	@SuppressWarnings("rawtypes")
	public Set queryAllMo(){
		return MoCache.getMoList();
	}
	
	public String queryMoDetail(String moId){
		return MoCache.getMoById(moId).toString();
	}

	@SuppressWarnings("rawtypes")
	public Set queryOtherServerMo(){
		return DataManager.getOtherMoSet();
	}
	
	public List<String> queryAgentList(){
		return AgentCache.getAgentList();
	}
	
	public List<String> queryGatewaySession(){
		List<String> list = new LinkedList<String>();
		
		List<IoSession> sessionList = EventServer.getSessionList();
		for (IoSession session:sessionList){
			// Each entry shows the session id, the remote address and the creation time, which is
			// turned from epoch milliseconds into a Date for reading.
			list.add(String.format("(id=%s,addr=%s,ct=%s)", session.getId(), session.getRemoteAddress(), new Date(session.getCreationTime())));
		}
		return list;
	}
	
	@SuppressWarnings({ "rawtypes" })
	public Map queryMoServerMaping(){
		// Places the server-wide MO list beside this server's own MO set and the other servers' MO
		// set, under the keys All-MO-Server, MyMo and OtherMo.
		Map map = new HashMap();
		map.put("All-MO-Server", KpiServerManager.getMoList());	
		map.put("OtherMo", DataManager.getOtherMoSet());
		map.put("MyMo", DataManager.getMyMoSet());
		return map;
	}
}
