/*
 * Installs one AMP package on every agent matching an optional WHERE condition, following the same
 * flow as the deploy tool. main reads the AMP id and queries td_avmon_agent for matching agent
 * ids, which go into agentList. Twenty worker threads each take ids from that list under its lock
 * and call deployAmpPackage until it is empty, and the process exits after totalTask calls.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class BatchInstallAmp {

	public static String agentScope = "";
	public static List<String> agentList = new LinkedList<String>();
	public static AvmonServer server = new AvmonServer();
	public static int doneCount = 0, totalTask = 0;
	
	public static String deployAmpId, operation, kpiCode;

	public static void printUsage() {
		System.out.println("Parameter not enough. Usage: ./batchInstallAmp.sh <ampId> <ip='10.10.2.3' or os='Linux'>");
		System.out.println("Examples:\n" +
				"\tdeploy single package : ./batchDeployAmp.sh os-solaris \"os='SunOS'\"");
	}
	/**
	 * The first argument is the AMP id and the rest form the WHERE text; with one argument the
	 * scope stays empty and every agent row is selected.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			printUsage();
			return;
		} 
		deployAmpId = args[0];
		for (int i = 1; i < args.length; i++) {
			agentScope += args[i] + " ";
		}

		System.out.format(" agent scope=%s\n", agentScope);

		String url = "rmi://127.0.0.1:9998/AvmonServer";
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
		// Fixed before the workers start; with zero agents no worker counts, so the threads just
		// end.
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

				// Runs outside the list lock, so up to 20 calls are in flight at once.
				String s = server.deployAmpPackage(agentId, deployAmpId);
				System.out.format("install package %s %36s done. result=%s\n", deployAmpId, agentId, s);

				doneCount ++;
				if (doneCount >= totalTask) {
					System.exit(0);
				}
			}
		}
	};
}
