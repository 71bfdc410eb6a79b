/*
 * Distributes a file to agents: the first two arguments name the source and destination, and any
 * further arguments form a WHERE condition on td_avmon_agent. main loads the matching AGENT_IDs
 * into agentList and starts 20 SendThreads, which share the static file names and scope. Each
 * thread pops ids under a lock on agentList and passes a parameter map to the server's
 * send-agent-file operation. It prints the returned result entry, or a fault line when the map is
 * null. The thread that counts the last finished task exits the JVM.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class SendFileToAgent {
	public static String sourceFile = "";
	public static String agentScope = "";
	public static String destFile = "";
	
	//agent的具体列表
	public static List<String> agentList = new LinkedList<String>();
	public static AvmonServer server=new AvmonServer();
	public static int doneCount = 0;
	public static int totalTask = 0;
	
	/**
	 * 分发文件到被管对象的工具
	 */
	public static void main(String[] args){
		if (args.length<2){
			System.out.println("Parameter not enough. Usage: ./sendfile2agent.sh <sourceFile> <destFile> [ip='10.10.2.3' or os='Linux']");
			return;
		}
		
		sourceFile = args[0];
		destFile = args[1];
		
		// The scope starts at the third argument; with only two arguments it stays empty and the
		// query selects every agent.
		for (int i=2;i<args.length;i++){
			agentScope+=args[i]+" ";
		}
		
		System.out.format(" source file=%s\n dest file=%s\n agent scope=%s\n",sourceFile,destFile,agentScope);
		
		server.init("rmi://127.0.0.1:9998/AvmonServer");
		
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
		
		System.out.println("\nStart send file to the above " + agentList.size() + " agents, please wait ...");
		startSendThread();
	}

	private static void startSendThread() {
		totalTask = agentList.size();
		
		for (int i=0;i<20;i++){
			SendThread t = new SendThread();
			t.start();
		}
	}

	static class SendThread extends Thread{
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
				
				// A fresh map is built for each agent, carrying the shared file names and scope
				// together with the single target agentId.
				Map params = new HashMap();
				params.put("sourceFile", sourceFile);
				params.put("destFile", destFile);
				params.put("agentScope", agentScope);
				params.put("agentId", agentId);
				
				//目标为远程RMI服务
				Map fileContent=server.execute("send-agent-file", params);
				
				if (fileContent==null)
				{
					System.out.format("send file to agent %36s fault!\n",agentId);
				}
				else
				{
					System.out.format("send file to agent %36s done. result=%s\n",agentId, fileContent.get("result"));
				}
				
				
				// Failed sends are counted too, so the exit still happens once every queued agent
				// has been tried.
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
