/*
 * Asks the server to upgrade each agent whose row in td_avmon_agent matches a condition built from
 * the command-line arguments. main joins the arguments into a WHERE clause, connects the
 * AvmonServer client and loads the matching AGENT_IDs into the shared agentList queue. It then
 * starts 20 WorkerThreads. Each worker takes ids from the head of the queue under a lock on
 * agentList, calls upgradeAgent, and raises doneCount under the same lock. Whichever worker
 * completes the last task ends the process with System.exit.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class BatchUpgradeAgent {
	public static String agentScope = "";
	public static List<String> agentList = new LinkedList<String>();
	public static AvmonServer server=new AvmonServer();
	public static int doneCount = 0;
	public static int totalTask = 0;
	
	/**
	 * 向服务器发送升级Agent的命令。
	 */
	
	public static void main(String[] args){
		if (args.length<1){
			System.out.println("Parameter not enough. Usage: ./stopagent.sh <ip='10.10.2.3' or os='Linux'>");
			return;
		}
		for (int i=0;i<args.length;i++){
			// Each argument gets a trailing space, so the single argument os='Linux' becomes
			// "os='Linux' " and the query ends in "where os='Linux' ".
			agentScope+=args[i]+" ";
		}
		System.out.format(" agent scope=%s\n",agentScope);
		
		String url =PropUtil.getString("server", "avmon.server.rmi");
		if (url==null || url.equals("") ){
			url = "rmi://127.0.0.1:9998/AvmonServer";
		}
		
		server.init(url);
		
		JdbcTemplate jdbcTemplate=(JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = "select * from td_avmon_agent";
		if (!agentScope.equals("")){
			sql+=" where "+agentScope;
		}
		
		List<Map<String,Object>> list=jdbcTemplate.queryForList(sql);
		for (Map<String, Object> map:list){
			String agentId = (String)map.get("AGENT_ID");
			agentList.add(agentId);
			System.out.format("Agent (ip=%16s os=%s id=%36s) Matched.\n",map.get("IP"),map.get("OS"),agentId);
		}
		
		System.out.println("\nStart execute for above " + agentList.size() + " agents, please wait ...");
		startWorkerThread();
	}

	private static void startWorkerThread() {
		// totalTask must be set before any worker starts, because each worker compares its done
		// count with it to decide when to exit the JVM.
		totalTask = agentList.size();
		for (int i=0;i<20;i++){
			WorkerThread t = new WorkerThread();
			t.start();
		}
	}

	static class WorkerThread extends Thread{
		
		@Override
		public void run(){
			while(true){
				
				String agentId=null;
				
				synchronized(agentList){
					if (agentList.size()>0){
						agentId = agentList.get(0);
						agentList.remove(0);
					}
				}
				
				if (agentId==null){
					return;
				}
				String retMsg = server.upgradeAgent(agentId);
				System.out.format("upgrade agent %36s done. result=%s\n",agentId,retMsg);
				int done;
				synchronized(agentList){
					done = ++doneCount;
				}
				if (done >= totalTask){
					System.exit(0);
				}
			}
		}
	}
	
}
