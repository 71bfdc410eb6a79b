/*
 * Holds one decoded package; toBytes writes it back in the 45-byte header plus body layout that
 * the decoders read.
 */
package com.hp.avmonserver.minaserver.codec;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class DataPackageReceiveInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String packageHeader;
	private short packageType;
	/**
	 * Boxed, so toBytes fails with NullPointerException if this was never set.
	 */
	private Integer packageLength;
	/**
	 * Not part of the byte layout; toBytes never writes it.
	 */
	private String packageVersion;
	private String agentId;// 32byte
	private String packageBody;
	private int packageId;
	private short packageNo;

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

	public Integer getPackageLength() {
		return packageLength;
	}

	public void setPackageLength(Integer packageLength) {
		this.packageLength = packageLength;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getPackageBody() {
		return packageBody;
	}

	public void setPackageBody(String packageBody) {
		this.packageBody = packageBody;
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
	 * The array is sized from packageLength, so the body's encoded bytes must not exceed it or the
	 * final put overflows. Fewer bytes leave zero padding at the end. The header must encode to
	 * one byte to keep the 45-byte layout.
	 */
	public byte[] toBytes() {
		int totalLength = 45+getPackageLength().intValue();
		
		System.out.println("getPackageHeader length"+getPackageHeader().getBytes().length);
		
		ByteBuffer buff = ByteBuffer.allocate(totalLength);
		// getBytes() uses the platform default charset for the header and agent id; the body takes
		// the charset the decoders use.
		buff.put(getPackageHeader().getBytes());
		buff.putShort(getPackageType());
		buff.putInt(getPackageLength());
		buff.putInt(getPackageId());
		buff.putShort(getPackageNo());
		// The agent id is zero-padded to 32 bytes; an id longer than 32 bytes overruns this array.
		byte[] agentid = new byte[32];
		int i=0;
		for (byte b : getAgentId().getBytes()) {
			agentid[i] = b;
			i++;
		}
		buff.put(agentid);
		buff.put(getPackageBody().getBytes(DataPackageDecoder.charset));
		return buff.array();
	}
}
