/*
 * Deploys one AMP package, or one KPI schedule of an AMP, to every agent matching a WHERE
 * condition from the command line, using the AvmonServer RMI client at the fixed local address.
 * main parses the operation and ids into static fields and loads the matching agent ids from
 * td_avmon_agent into agentList. Twenty worker threads then drain that list, each choosing the
 * server call by operation.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class BatchDeployAmp {

	public static String agentScope = "";
	public static List<String> agentList = new LinkedList<String>();
	public static AvmonServer server = new AvmonServer();
	public static int doneCount = 0, totalTask = 0;
	
	/**
	 * Written once by main before the threads start, and only read by the workers afterwards.
	 */
	public static String deployAmpId, operation, kpiCode;

	public static void printUsage() {
		System.out.println("Parameter not enough. Usage: ./batchDeployAmp.sh <package|schedule> <ampId> <ip='10.10.2.3' or os='Linux'>");
		System.out.println("Examples:\n" +
				"\tdeploy single package : ./batchDeployAmp.sh package os-solaris \"os='SunOS'\"");
		System.out.println("\tdeploy single kpi schedule : ./batchDeployAmp.sh schedule os-solaris 1001004002 \"os='SunOS'\"");
	}
	/**
	 * Example: "schedule os-solaris 1001004002 os='SunOS'" gives deployAmpId "os-solaris", kpiCode
	 * "1001004002" and scope "os='SunOS' ". "package" with only two arguments leaves the scope
	 * empty and selects every agent.
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			printUsage();
			return;
		} 
		operation = args[0];
		if (operation.equals("package")) {
			deployAmpId = args[1];
			for (int i = 2; i < args.length; i++) {
				agentScope += args[i] + " ";
			}
		} else if (operation.equals("schedule") && args.length >= 3) {
			deployAmpId = args[1];
			kpiCode = args[2];
			for (int i = 3; i < args.length; i++) {
				agentScope += args[i] + " ";
			}
		} else {
			printUsage();
			return;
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
				if (operation.equals("package")) {
					String s = server.deployAmpPackage(agentId, deployAmpId);
					System.out.format("deploy package %s %36s done. result=%s\n", deployAmpId, agentId, s);
				} else if (operation.equals("schedule")) {
					// The agent id fills two argument positions, while "NA" and the schedule
					// string are the same for every agent.
					String s = server.deployAmpSchedule(agentId, deployAmpId, agentId, kpiCode, "NA", "0 * * * * *");
					System.out.format("deploy %s schedule %s %36s done. result=%s\n", kpiCode, deployAmpId, agentId, s);
				}
				synchronized (agentList) {
					doneCount ++;
				}
				// Ends the JVM as soon as the count reaches totalTask, which was set in
				// startWorkerThread.
				if (doneCount >= totalTask) {
					System.exit(0);
				}
			}
		}
	};
}
