/*
 * Carries the fields of an install or put command for an agent, filled through setters and turned
 * by generalPackageBody into a pipe-separated text body. The body takes its first two items from
 * ParserObject's getPackageType and getPackageVersion, not from the type and version fields set
 * here. Any two objects compare as equal.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

/**
 * Tells an agent to install or put a file it then fetches over RMI.
 */
public class AmpInstallObject extends ParserObject {
	private String type;
	private String version;
	private String source;
	private String operId;
	private String operType;
	private String fileName;
	/**
	 * Written into the body as decimal text.
	 */
	private int fileSize;
	private String targetName;

	public void setType(String type) {
		this.type = type;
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

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	@Override
	public int compareTo(ParserObject o) {
		// Every pair compares equal, so this gives no order between objects.
		return 0;
	}

	/**
	 * The body follows AmpInstallParser's order:
	 * packageType|packageVersion|source|operId|operType|fileName|fileSize|targetName. The file bytes
	 * are not in it: the agent fetches them over RMI with operId.
	 */
	@Override
	public byte[] generalPackageBody() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getPackageType()).append("|");
		sb.append(this.getPackageVersion()).append("|");
		sb.append(this.getSource()).append("|");
		sb.append(this.getOperId()).append("|");
		sb.append(this.getOperType()).append("|");
		sb.append(this.getFileName()).append("|");
		sb.append(this.getFileSize()).append("|");
		// The last item has no trailing separator, and a null field is appended as the text
		// "null".
		sb.append(this.getTargetName());
		// getBytes() uses the platform default charset, so the length counts bytes, not
		// characters; a file name with non-ASCII characters makes the body longer than the string.
		byte[] body = sb.toString().getBytes();
		// The package length is set here as a side effect, so it matches the body only after this
		// call.
		this.setPackageLength(body.length);
		return body;
	}

}
