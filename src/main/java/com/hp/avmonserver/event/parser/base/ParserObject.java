/*
 * Common header for decoded and outgoing packages: header letter, type, version, length, agent id,
 * package id and sequence number. Subclasses add their own payload and encode it through
 * generalPackageBody. Because the class is declared Comparable, every concrete subclass must
 * define compareTo.
 */
package com.hp.avmonserver.event.parser.base;

public abstract class ParserObject implements Comparable<ParserObject>  {
	
	/**
	 * Defaults to "A" unless a caller replaces it.
	 */
	private String packageHeader = "A";
	private short packageType;
	private String packageVersion;
	/**
	 * Boxed, so it stays null until set, and generalSendObj copies that null as is.
	 */
	private Integer packageLength;
	private String agentId;
	private int packageId;
	private short packageNo;
	
	
	public String getAgentId() {
		return agentId;
	}
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	
	public String getPackageHeader() {
		return packageHeader;
	}
	public void setPackageHeader(String packageHeader) {
		this.packageHeader = packageHeader;
	}

	public short getPackageType() {
		return packageType;
	}
	public void setPackageType(short packageType) {
		this.packageType = packageType;
	}
	public String getPackageVersion() {
		return packageVersion;
	}
	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}
	public Integer getPackageLength() {
		return packageLength;
	}
	public void setPackageLength(Integer packageLength) {
		this.packageLength = packageLength;
	}
	public int getPackageId() {
		return packageId;
	}
	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}
	public short getPackageNo() {
		return packageNo;
	}
	public void setPackageNo(short packageNo) {
		this.packageNo = packageNo;
	}
	
	/**
	 * Encodes the subclass payload as bytes; AbstractParserFactory.generalSendObj places the
	 * result into the outgoing package.
	 */
	public abstract byte[] generalPackageBody();
	
}
