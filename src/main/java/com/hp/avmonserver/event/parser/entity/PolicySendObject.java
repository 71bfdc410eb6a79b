/*
 * Carries the fields of a policy to send and serialises them as a pipe-separated text body,
 * storing the body's byte length as the package length.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

public class PolicySendObject extends ParserObject {

	private String type;
	private String version;
	private String source;
	private String policyId;
	private String status;
	private String interval;
	private String nodeKey;
	private String instance;
	private String kpiCode;
	private String ampId;
	private String operId;

	public String getType() {
		return type;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getKpiCode() {
		return kpiCode;
	}

	public void setKpiCode(String kpiCode) {
		this.kpiCode = kpiCode;
	}

	public String getAmpId() {
		return ampId;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	@Override
	public int compareTo(ParserObject o) {
		return 0;
	}

	@Override
	public byte[] generalPackageBody() {
		StringBuffer sb = new StringBuffer();
		// Header values come from the inherited package type and version rather than this class's
		// type and version fields; eleven fields are joined by ten pipes.
		sb.append(this.getPackageType()).append("|");
		sb.append(this.getPackageVersion()).append("|");
		sb.append(this.getSource()).append("|");
		// operId is written before policyId, an order that differs from the field declarations, so
		// it is the fourth field of the body.
		sb.append(this.getOperId()).append("|");
		sb.append(this.getPolicyId()).append("|");
		sb.append(this.getStatus()).append("|");
		// status and interval are written as the strings held, unchanged; a null value appears as
		// the text "null".
		sb.append(this.getInterval()).append("|");
		sb.append(this.getNodeKey()).append("|");
		sb.append(this.getInstance()).append("|");
		sb.append(this.getKpiCode()).append("|");
		sb.append(this.getAmpId());
		String byteString = sb.toString();
		// Length is the byte count in the platform default charset, the same one used for the
		// returned array, so the two always agree.
		this.setPackageLength(byteString.getBytes().length);
		return byteString.getBytes();
	}

}
