/*
 * Holds one collection schedule for a KPI and instance on one AMP instance of an agent; all six
 * values are set in the constructor, and there are no setters.
 */
package com.hp.avmonserver.entity;

/**
 * One collection schedule of an AMP instance, sent to the agent as a PolicySendObject.
 */
public class SchedulePolicy {
	private String agentId;
	private String ampInstId;
	private String nodeKey;
	private String kpiCode;
	private String instance;
	private String schedule;

	/**
	 * The arguments are in the same order as the six-argument IRemoteService.deployAmpSchedule, so
	 * the values pass straight through.
	 */
	public SchedulePolicy(String agentId, String ampInstId, String nodeKey, String kpiCode, String instance,
			String schedule) {
		this.agentId = agentId;
		this.ampInstId = ampInstId;
		this.nodeKey = nodeKey;
		this.kpiCode = kpiCode;
		this.instance = instance;
		this.schedule = schedule;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getAmpInstId() {
		return ampInstId;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public String getKpiCode() {
		return kpiCode;
	}

	public String getInstance() {
		return instance;
	}

	public String getSchedule() {
		return schedule;
	}

	@Override
	public String toString() {
		// Prints all six fields.
		return "SchedulePolicy [agentId=" + agentId + ", ampInstId=" + ampInstId + ", nodeKey=" + nodeKey
				+ ", kpiCode=" + kpiCode + ", instance=" + instance + ", schedule=" + schedule + "]";
	}
}
