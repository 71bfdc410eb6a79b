package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

/**
 * An agent a gateway reports: type|version|agentId|agentIp|gatewayIp.
 */
public class AgentObject extends ParserObject {
	private String agentIp;
	private String gatewayIp;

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
