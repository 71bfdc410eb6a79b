/*
 * Describes one outgoing package and serialises it with toBytes into the 45-byte header plus body
 * layout; DataPackageEncoder writes that array to the session.
 */
package com.hp.avmonserver.minaserver.codec;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class DataPackageSendInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String packageHeader;
	private short packageType;
	/**
	 * toBytes uses this only when no body is set; the encoder also uses it for its starting buffer
	 * size.
	 */
	private int packageLength;
	private String packageVersion;
	private String agentId;// 32byte
	private byte[] packageBody;
	private int packageId;
	private short packageNo;

	public DataPackageSendInfo() {

	}

	public DataPackageSendInfo(String packageHeader) {
		this.packageHeader = packageHeader;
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

	public int getPackageLength() {
		return packageLength;
	}

	public void setPackageLength(int packageLength) {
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

	public byte[] getPackageBody() {
		return packageBody;
	}

	public void setPackageBody(byte[] packageBody) {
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
	 * With a body, both the array size and the length field come from the body's byte count, so
	 * packageLength is ignored. Example: a 20-byte body gives a 65-byte array with length field
	 * 20, whatever packageLength says. Without a body the length field is 0.
	 */
	public byte[] toBytes() {
		int totalLength = 45 + getPackageLength();

		int bodyLength = 0;

		if (getPackageBody() != null) {
			bodyLength = getPackageBody().length;
			totalLength = 45 + bodyLength;
		}

		ByteBuffer buff = ByteBuffer.allocate(totalLength);
		// A null header or agent id writes nothing for that field, so the later fields shift
		// earlier and the array ends in zero bytes.
		if (getPackageHeader() != null ) {
			buff.put(getPackageHeader().getBytes());
		}
		buff.putShort(getPackageType());
		buff.putInt(bodyLength);
		buff.putInt(getPackageId());
		buff.putShort(getPackageNo());

		if (getAgentId() != null) {
			// Shorter ids are zero-padded to 32 bytes; longer ones overrun the array.
			byte[] agentid = new byte[32];
			int i = 0;
			for (byte b : getAgentId().getBytes()) {
				agentid[i] = b;
				i++;
			}
			buff.put(agentid);
		}

		if (getPackageBody() != null && getPackageBody().length>0) {
			buff.put(getPackageBody());
		}
		return buff.array();
	}

}
