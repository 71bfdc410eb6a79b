/*
 * Holds the reassembly state for one stream of framed packages: a growing buffer, a decoder for
 * the configured received-data charset, and the header fields parsed from that buffer. A frame is
 * a 45-byte header (1-byte header string, short type, int body length, int id, short number,
 * 32-byte agent id) followed by the body. readPackageData is fed chunks until the buffer holds the
 * header and the whole body. parseDataPackage then builds a DataPackageReceiveInfo from the
 * buffer, and reset clears the buffer and fields for the next frame.
 */
package com.hp.avmonserver.minaserver.codec;

import com.hp.avmonserver.utils.PropUtil;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Context {

	private static final Logger logger = LoggerFactory
			.getLogger(Context.class);

	public String packageHeader;
	public short packageType;
	public int packageLength = 0;
	public int packageId;
	public short packageNo;
	public String agentId;
	private final CharsetDecoder decoder;
	private final IoBuffer buf;

	public Context() {
		Charset charset = Charset.forName(PropUtil.getString("config",
				"received.data.encoding"));

		decoder = charset.newDecoder();
		// Starts at 1024 bytes and grows as bytes are put, since a body may be up to 1048576
		// bytes.
		buf = IoBuffer.allocate(1024).setAutoExpand(true);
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

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public IoBuffer getBuffer() {
		return buf;
	}

	public CharsetDecoder getDecoder() {
		return decoder;
	}

	public void reset() {
		buf.position(0);
		buf.limit(0);
		packageHeader = null;
		packageType = 0;
		packageLength = 0;
		packageId = 0;
		packageNo = 0;
		agentId = null;
	}

	/**
	 * Copies only what the current frame still needs from in, so bytes of the next frame stay in
	 * in. Returns false only for a bad first byte or a bad body length; true can also mean more
	 * bytes are needed. Example with a 10-byte body: a 30-byte chunk leaves position 30. A
	 * following 25-byte chunk supplies the 15 missing header bytes, the header is parsed at 45,
	 * and the other 10 bytes fill the body to position 55.
	 */
	public boolean readPackageData(IoBuffer in)
			throws CharacterCodingException {
		// 先读45个字节的头信息
		if (buf.position() < 45) {
			int headerLeft = 45 - buf.position();
			if (in.remaining() >= headerLeft) {
				byte[] tmp = new byte[headerLeft];
				in.get(tmp);
				buf.put(tmp);
			} else {
				buf.put(in);
			}
			// 判断包头格式
			if (buf.position() > 0 && buf.get(0) != 'A') {
				buf.flip();
				logger.error("The package-header is not valid! {}",
						buf.getString(decoder));
				return false;
			}
		}
		if (buf.position() == 45) {
			// Flip sets position 0 and limit 45 so parseHeader reads exactly the header; its reads
			// leave position back at 45, where body bytes are appended.
			buf.flip();
			parseHeader();
		}
		if (buf.position() >= 45) {
			if (packageLength < 0) {
				logger.error("the package body length is invalid {}",
						packageLength);
				return false;
			}
			// 判断包大小是否超限
			if (packageLength > 1048576) {
				// 消息包过长
				logger.error("the package body length is too long {}",
						packageLength);
				return false;
			}
			// 读取包体数据
			int bodyLeft = packageLength - (buf.position() - 45);
			if (in.remaining() >= bodyLeft) {
				byte[] tmp = new byte[bodyLeft];
				in.get(tmp);
				buf.put(tmp);
			} else {
				buf.put(in);
			}
		}
		return true;
	}

	private void parseHeader() throws CharacterCodingException {
		// 读取消息头
		String header = buf.getString(1, getDecoder());
		// 消息类型
		short type = buf.getShort();
		// 消息长度
		int length = buf.getInt();
		setPackageHeader(header);
		setPackageType(type);
		setPackageLength(length);

		setPackageId(buf.getInt());
		setPackageNo(buf.getShort());
		setAgentId(buf.getString(32, getDecoder()));

	}

	public DataPackageReceiveInfo parseDataPackage() {
		// Returns null until position is exactly 45 plus the body length, that is, until the whole
		// frame is held.
		if (buf.position() < 45 || buf.position() != packageLength + 45) {
			return null;
		} else {
			DataPackageReceiveInfo packageInfo = new DataPackageReceiveInfo();
			packageInfo.setPackageHeader(getPackageHeader());
			packageInfo.setPackageId(getPackageId());
			packageInfo.setPackageNo(getPackageNo());
			packageInfo.setPackageType(getPackageType());
			byte[] body = new byte[packageLength];

			buf.position(45);
			buf.get(body);
			packageInfo.setPackageBody(new String(body, decoder.charset()));
			packageInfo.setPackageLength(getPackageLength());
			packageInfo.setAgentId(getAgentId());
			return packageInfo;
		}
	}

}
