/*
 * Describes one server by id, RMI name, roles, IP and port. It is serializable because
 * IRemoteService takes it in registerServer and returns it from queryAlarmServer,
 * getAvmonServerList and getMoServerMap.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;

/**
 * A server registered in td_avmon_server.
 */
public class AvmonServerConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String serverId;
	private String serverRmi;
	private String serverRoles;
	private String serverIp;
	/**
	 * Reads 0 until it is set.
	 */
	private int serverPort;

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerRmi() {
		return serverRmi;
	}

	public void setServerRmi(String serverRmi) {
		this.serverRmi = serverRmi;
	}

	public String getServerRoles() {
		return serverRoles;
	}

	public void setServerRoles(String serverRoles) {
		this.serverRoles = serverRoles;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	@Override
	public String toString() {
		// Prints all five fields, so one line identifies a server in logs.
		return "AvmonServerConfig [serverId=" + serverId + ", serverRmi=" + serverRmi + ", serverRoles=" + serverRoles + ", serverIp=" + serverIp + ", serverPort=" + serverPort + "]";
	}

}
