/*
 * Splits the accumulated byte stream into DataPackageReceiveInfo messages, using the same 45-byte
 * header layout as Context. MINA's CumulativeProtocolDecoder calls doDecode with the bytes
 * gathered so far. hasCompletePackage peeks at the length field without consuming anything, and
 * only when header and body are both present does decodePackage consume exactly one frame. The
 * charset is read from the config key received.data.encoding at class load, and
 * DataPackageReceiveInfo.toBytes also uses it.
 */
package com.hp.avmonserver.minaserver.codec;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.utils.PropUtil;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPackageDecoder extends CumulativeProtocolDecoder {
	private static final Logger logger = LoggerFactory
			.getLogger(DataPackageDecoder.class);

	private static final String CONTEXT = "Context";

	static final Charset charset = Charset.forName(PropUtil.getString(
			"config", "received.data.encoding"));

	private DataPackageReceiveInfo decodePackage(IoBuffer in)
			throws CharacterCodingException {
		// one decoder per call, as one factory decodes every session
		CharsetDecoder decoder = charset.newDecoder();
		// 读取消息头
		String header = in.getString(1, decoder);
		// 消息类型
		short type = in.getShort();
		// 消息长度
		int length = in.getInt();
		int packageId = in.getInt();
		short packageNo = in.getShort();
		String agentId = in.getString(32, decoder);
		DataPackageReceiveInfo packageInfo = new DataPackageReceiveInfo();
		packageInfo.setPackageHeader(header);
		packageInfo.setPackageId(packageId);
		packageInfo.setPackageNo(packageNo);
		packageInfo.setPackageType(type);
		byte[] body = new byte[length];
		in.get(body);
		packageInfo.setPackageBody(new String(body, decoder.charset()));
		packageInfo.setPackageLength(length);
		packageInfo.setAgentId(agentId);

		return packageInfo;
	}

	/**
	 * Accepts an empty buffer; otherwise accepts only a first byte of 'A'. It reads absolute index
	 * 0, not the current position.
	 */
	private boolean checkValid(IoBuffer in) {
		if (in.limit() > 0) {
			byte firstByte = in.get(0);
			if (firstByte == 'A') {
				return true;
			} else {
				return false;
			}
		} else
			return true;
	}

	/**
	 * The length field sits 3 bytes into the header, after the 1-byte header and the short type.
	 * Example: with 60 bytes remaining, length 15 gives true and length 16 gives false. A length
	 * below 0 or above 102400 throws, and doDecode then closes the session.
	 */
	private boolean hasCompletePackage(IoBuffer in) throws Exception {
		if (in.remaining() >= 45) {
			int position = in.position();
			in.get();
			in.getShort();
			int length = in.getInt();
			// Restores the position so the peek consumes nothing.
			in.position(position);
			if (length < 0) {
				throw new Exception("DataPackage Invalid Length,length="
						+ length + " buff=" + in.getHexDump());
			}
			if (length > 1024 * 100) {
				throw new Exception("DataPackage Exceed Max Length,length="
						+ length + " buff=" + in.getHexDump());
			}
			if (in.remaining() >= 45 + length) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * After one frame is consumed, returning true makes MINA call again while bytes remain;
	 * returning false keeps the unread bytes until more arrive.
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		int p = in.position();
		in.getHexDump();
		in.position(p);

		boolean hasPackage = false;
		boolean result = false;
		try {
			hasPackage = hasCompletePackage(in);
		} catch (Exception e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
			session.close(false);
			return false;
		}
		if (hasPackage) {
			DataPackageReceiveInfo packageInfo = decodePackage(in);
			if (packageInfo != null) {
				out.write(packageInfo);
				result = true;
			} else {
				logger.error("session {} Parser Fault! Close connection!",
						session.getId());
				session.close(true);// 断开连接
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}
}
