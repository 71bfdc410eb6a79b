/*
 * Turns each outgoing DataPackageSendInfo into an IoBuffer holding its toBytes output. A message
 * whose header is not Constrains.PACKAGE_HEADER is given header "H" before it is encoded.
 */
package com.hp.avmonserver.minaserver.codec;

import com.hp.avmonserver.utils.Constrains;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPackageEncoder extends ProtocolEncoderAdapter {
	private static final Logger logger = LoggerFactory
			.getLogger(DataPackageEncoder.class);

	public void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {

		// Any other message type fails here with ClassCastException.
		DataPackageSendInfo sendInfo = (DataPackageSendInfo) message;

		IoBuffer buff = IoBuffer.allocate(45 + sendInfo.getPackageLength());
		// Auto-expand is needed because toBytes sizes its array from the body's byte count, not
		// from packageLength.
		buff.setAutoExpand(true);
		if (Constrains.PACKAGE_HEADER.equals(sendInfo.getPackageHeader())) {
			buff.put(sendInfo.toBytes());
			buff.flip();
			out.write(buff);
		}else{
			// This changes the caller's message object itself.
			sendInfo.setPackageHeader("H");		
			byte[] b = sendInfo.toBytes();
			if (b!=null && b.length>0) {
				buff.put(b);
				buff.flip();
				out.write(buff);
			}
		}
	}

}
