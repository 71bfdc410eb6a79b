/*
 * Sends a clear-hash command through the AvmonServer client to every agent row that matches a
 * WHERE condition given on the command line. main joins the arguments into that condition, queries
 * td_avmon_agent through the Spring JdbcTemplate and queues the matching agent ids in agentList.
 * startWorkerThread then runs 20 threads that drain the list and stop the process once doneCount
 * reaches totalTask.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class BatchClearHashAgent {

	public static String agentScope = "";
	/**
	 * Shared queue of pending agent ids; workers take from it only while holding its lock, which
	 * also guards the doneCount increment.
	 */
	public static List<String> agentList = new LinkedList<String>();
	public static AvmonServer server = new AvmonServer();
	public static int doneCount = 0, totalTask = 0;

	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Parameter not enough. Usage: ./stopagent.sh <ip='10.10.2.3' or os='Linux'>");
			return;
		}

		for (int i = 0; i < args.length; i++) {
			agentScope += args[i] + " ";
		}

		System.out.format(" agent scope=%s\n", agentScope);

		// Falls back to the local default RMI address when the property is absent or empty.
		String url = PropUtil.getString("server", "avmon.server.rmi");
		if (url == null || url.equals("")) {
			url = "rmi://127.0.0.1:9998/AvmonServer";
		}

		server.init(url);
		
		JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = "select * from td_avmon_agent";
		if (!agentScope.equals("")) {
			sql += " where " + agentScope;
		}
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
		for (Map m : list) {
			String agentId = (String) m.get("AGENT_ID");
			agentList.add(agentId);
			System.out.format("Agent (ip=%16s os=%s id=%36s) Matched.\n", m.get("IP"), m.get("OS"), agentId);
		}
		System.out.println("\nStart execute for above " + agentList.size() + " agents, please wait ...");

		startWorkerThread();
	}
	
	private static void startWorkerThread() {
		// Set before any worker starts, since workers compare doneCount against it.
		totalTask = agentList.size();
		int maxThread = 20;
		for (int i = 0; i < maxThread; i++) {
			WorkerThread t = new WorkerThread();
			t.start();
		}
	}
	
	static class WorkerThread extends Thread {
		public void run() {
			while (true) {
				String agentId = null;
				synchronized (agentList) {
					if (agentList.size() > 0) {
						agentId = agentList.get(0);
						agentList.remove(0);
					}
				}
				if (agentId == null)
					break;
				String s = server.operAgentByStatus(agentId, "ALL", "CLRHASH");
				System.out.format("clear agent hash%36s done. result=%s\n", agentId, s);
				synchronized (agentList) {
					doneCount ++;
				}
				// With no matching agents no worker reaches this check, so each thread just ends
				// at the empty list.
				if (doneCount >= totalTask) {
					System.exit(0);
				}
			}
		}
	};
}
