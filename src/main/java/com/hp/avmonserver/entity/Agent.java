/*
 * Holds what the server records about one agent: its identity, host and network data, timing
 * values and two status codes, all behind plain getters and setters.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An agent as the server knows it. toString is what the console command "agent <id>" prints.
 */
public class Agent implements Serializable {
	/**
	 * Kept fixed so that both ends of a serialized exchange agree on the class version.
	 */
	private static final long serialVersionUID = 1L;
	private String agentId;
	private String agentVersion;
	private String os;
	private String osVersion;
	private String ip;
	private String gatewayIp;
	private String hostName;
	/**
	 * The heartbeat and update times are Dates, but lastSaveHeatbeatTime below is a long, so
	 * comparing them needs a conversion such as Date.getTime().
	 */
	private Date lastHeartbeatTime;
	private Date lastUpdateTime;
	private long lastSaveHeatbeatTime;
	/**
	 * Both status fields are ints that read 0 until they are set; their codes are not defined in
	 * this class.
	 */
	private int agentStatus;
	private int agentHostStatus;

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Date getLastHeartbeatTime() {
		return lastHeartbeatTime;
	}

	public void setLastHeartbeatTime(Date lastHeartbeatTime) {
		this.lastHeartbeatTime = lastHeartbeatTime;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public long getLastSaveHeatbeatTime() {
		return lastSaveHeatbeatTime;
	}

	public void setLastSaveHeatbeatTime(long lastSaveHeatbeatTime) {
		this.lastSaveHeatbeatTime = lastSaveHeatbeatTime;
	}

	public int getAgentStatus() {
		return agentStatus;
	}

	public void setAgentStatus(int agentStatus) {
		this.agentStatus = agentStatus;
	}

	public int getAgentHostStatus() {
		return agentHostStatus;
	}

	public void setAgentHostStatus(int agentHostStatus) {
		this.agentHostStatus = agentHostStatus;
	}

	@Override
	public String toString() {
		// Lists all twelve fields in declaration order; null fields print as null and dates in
		// Date.toString form.
		return "Agent [agentId=" + agentId + ", agentVersion=" + agentVersion + ", os=" + os + ", osVersion=" + osVersion + ", ip=" + ip + ", gatewayIp=" + gatewayIp + ", hostName=" + hostName + ", lastHeartbeatTime=" + lastHeartbeatTime + ", lastUpdateTime=" + lastUpdateTime + ", lastSaveHeatbeatTime=" + lastSaveHeatbeatTime + ", agentStatus=" + agentStatus + ", agentHostStatus=" + agentHostStatus + "]";
	}

}
