/*
 * Holds an agent's heartbeat as a parser fills it through the setters. type, version, id,
 * arisingTime and status can be set but not read back here, while the host fields (os, osVersion,
 * hostName, agentVersion, agentIp, gatewayIp) have getters. The object is never sent, so
 * generalPackageBody yields null, and compareTo treats every pair as equal.
 */
package com.hp.avmonserver.event.parser.entity;

import java.util.Date;
import com.hp.avmonserver.event.parser.base.ParserObject;

/**
 * Heartbeat of an agent; see HeartParser for the 7, 9 and 11 item layouts.
 */
public class HeartObject extends ParserObject {
	private String type;
	private String version;
	private String id;
	/**
	 * Kept as a Date, not as the text it arrived in.
	 */
	private Date arisingTime;
	private String status;
	private String os;
	private String osVersion;
	private String hostName;
	private String agentVersion;
	private String agentIp;
	private String gatewayIp;

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setArisingTime(Date arisingTime) {
		this.arisingTime = arisingTime;
	}

	public void setStatus(String status) {
		this.status = status;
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
