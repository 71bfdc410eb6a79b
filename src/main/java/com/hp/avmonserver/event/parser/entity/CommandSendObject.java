/*
 * Carries the fields of a command to send and serialises them as a pipe-separated text body,
 * recording the body's byte length as the package length.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

public class CommandSendObject extends ParserObject {
	private String type;
	private String version;
	private String source;
	private String cmdId;
	private String cmdCode;
	private String nodeKey;
	private int timeout;
	private String transType;
	private String ampId;

	public String getType() {
		return type;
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

	public String getCmdId() {
		return cmdId;
	}

	public void setCmdId(String cmdId) {
		this.cmdId = cmdId;
	}

	public String getCmdCode() {
		return cmdCode;
	}

	public void setCmdCode(String cmdCode) {
		this.cmdCode = cmdCode;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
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
		// Header values come from the inherited package type and version, not this class's type
		// and version fields; nine fields are joined by eight pipes, and a null field is written
		// as the text "null".
		sb.append(this.getPackageType()).append("|");
		sb.append(this.getPackageVersion()).append("|");
		sb.append(this.getSource()).append("|");
		sb.append(this.getCmdId()).append("|");
		sb.append(this.getCmdCode()).append("|");
		sb.append(this.getNodeKey()).append("|");
		// The int timeout is written in decimal, so it appears as "0" when never set.
		sb.append(this.getTimeout()).append("|");
		sb.append(this.getTransType()).append("|");
		sb.append(this.getAmpId());
		String byteString = sb.toString();
		// Length is counted in bytes of the platform default charset, the same encoding used for
		// the returned array, so a multi-byte character adds more than one to it.
		this.setPackageLength(byteString.getBytes().length);
		return byteString.getBytes();
	}
}
