package com.hp.avmonserver.minaserver;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLineDecoder extends CumulativeProtocolDecoder {

	private Logger log = LoggerFactory.getLogger(this.getClass());
	private final Charset charset = Charset.forName("UTF-8");
	private static final int MAX_LINE_LENGTH = 5000;
	int str_len = 0;
	// a CR ending one chunk still pairs with the LF starting the next
	boolean crSeen = false;
	IoBuffer buf = IoBuffer.allocate(0).setAutoExpand(true).position(0);

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {

		String message = "";
		boolean lineEnded = false;
		CharsetDecoder charsetDecoder = charset.newDecoder();

		while (in.hasRemaining()) {
			byte b = in.get();
			char temp_char = (char) b;
			log.info("---" + temp_char + "-----");
			log.info("len-----" + str_len);
			if (b == '\r') {
				log.info("换行01");
				crSeen = true;
			} else if (b == '\n' && crSeen) {
				log.info("换行02");
				lineEnded = true;
				break;
			} else {
				// 自定义截取当前行，存入缓存buf
				if (str_len >= MAX_LINE_LENGTH) {
					str_len = 0;
					buf.clear();
					throw new ProtocolDecoderException("Line length exceeds " + MAX_LINE_LENGTH);
				}
				buf.put(b);
				str_len++;
			}
		}
		if (lineEnded) {
			crSeen = false;
			buf.flip();
			message = buf.getString(str_len, charsetDecoder);
			log.info("-----------len-" + str_len + "-----str-" + message + "----");
			str_len = 0;
			// reset the buffer so the next line starts at position 0
			buf.clear();
			// CR and LF were never stored in buf, so the line is complete as read
			out.write(message);
			return true;
		}
		return false;
	}
}
