/*
 * Holds an agent's handshake as a parser fills it through the setters; everything but type can be
 * read back. hostName and agentVersion belong only to the longer layout, so readers must allow
 * them to be null when the shorter one was received. The object is never sent, so
 * generalPackageBody yields null, and compareTo treats every pair as equal.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

/**
 * Handshake of an agent: type|version|osType|osVersion|hostName|agentVersion|agentIp|gatewayIp
 * (or type|version|osType|osVersion|agentIp|gatewayIp).
 */
public class HandstakeObject extends ParserObject {
	/**
	 * Set but never read back here; getVersion returns the version field.
	 */
	private String type;
	private String version;
	private String osType;
	private String osVersion;
	private String hostName;
	private String agentVersion;
	private String agentIp;
	private String gatewayIp;

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getAgentIp() {
		return agentIp;
	}

	public void setAgentIp(String agentIp) {
		this.agentIp = agentIp;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	@Override
	public int compareTo(ParserObject o) {
		// Every pair compares equal, so this gives no order between objects.
		return 0;
	}

	/**
	 * Received only, so there is no body to build.
	 */
	@Override
	public byte[] generalPackageBody() {
		return null;
	}

}
