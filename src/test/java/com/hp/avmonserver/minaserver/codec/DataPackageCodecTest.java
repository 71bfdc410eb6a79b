/*
 * Checks the framed package codec and the line decoder by running them through a MINA
 * ProtocolCodecSession, which queues what the encoder and decoder write so the test can poll it.
 * roundTrip encodes a send-side package, checks the wire size, decodes the same buffer and hands
 * back the receive-side object so each test can compare fields. The line test feeds the decoder
 * two buffers in a row on one session.
 */
package com.hp.avmonserver.minaserver.codec;

import static org.junit.Assert.assertEquals;

import com.hp.avmonserver.minaserver.EventLineDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

public class DataPackageCodecTest {

	private DataPackageReceiveInfo roundTrip(DataPackageSendInfo sent) throws Exception {
		DataPackageCodecFactory factory = new DataPackageCodecFactory();
		ProtocolCodecSession session = new ProtocolCodecSession();
		factory.getEncoder(session).encode(session, sent, session.getEncoderOutput());
		IoBuffer wire = (IoBuffer) session.getEncoderOutputQueue().poll();
		// The fixed header is 45 bytes: 1 header char, 2 type, 4 length, 4 id, 2 number and 32
		// agent id. The 71-byte body below gives 116 bytes on the wire, and a package with a null
		// body gives 45.
		assertEquals(45 + (sent.getPackageBody() == null ? 0 : sent.getPackageBody().length), wire.remaining());
		factory.getDecoder(session).decode(session, wire, session.getDecoderOutput());
		return (DataPackageReceiveInfo) session.getDecoderOutputQueue().poll();
	}

	@Test
	public void dataPackageKeepsHeaderAndBody() throws Exception {
		DataPackageSendInfo sent = new DataPackageSendInfo("A");
		sent.setPackageType((short) 4);
		sent.setPackageId(77);
		sent.setPackageNo((short) 2);
		sent.setAgentId("AGENT01");
		sent.setPackageBody("4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0|20141124103000|grp1|amp_os_01".getBytes("GBK"));
		DataPackageReceiveInfo got = roundTrip(sent);
		assertEquals("A", got.getPackageHeader());
		assertEquals(4, got.getPackageType());
		assertEquals(77, got.getPackageId());
		assertEquals(2, got.getPackageNo());
		// The agent id travels in a fixed 32-byte field, so the decoded value may carry padding
		// and is trimmed before comparing.
		assertEquals("AGENT01", got.getAgentId().trim());
		assertEquals(sent.getPackageBody().length, (int) got.getPackageLength());
		assertEquals("4|1.0|AGENT|1001001001|10.0.0.5|23.5|cpu0|20141124103000|grp1|amp_os_01", got.getPackageBody());
	}

	@Test
	public void lineEndSplitBetweenTwoChunksEndsOneLine() throws Exception {
		EventLineDecoder decoder = new EventLineDecoder();
		ProtocolCodecSession session = new ProtocolCodecSession();
		decoder.decode(session, IoBuffer.wrap("abc\r".getBytes("UTF-8")), session.getDecoderOutput());
		// The first chunk ends on "\r" and this one starts with "\n". The decoder must carry that
		// state between calls on one session for "abc" and "xyz" to come out as two lines.
		decoder.decode(session, IoBuffer.wrap("\nxyz\r\n".getBytes("UTF-8")), session.getDecoderOutput());
		assertEquals("abc", session.getDecoderOutputQueue().poll());
		assertEquals("xyz", session.getDecoderOutputQueue().poll());
	}

	@Test
	public void keepAliveIsAHeaderOnly() throws Exception {
		// No type, id or body is set, so roundTrip expects exactly the 45 header bytes.
		DataPackageReceiveInfo got = roundTrip(new DataPackageSendInfo("H"));
		assertEquals("H", got.getPackageHeader());
		assertEquals(0, (int) got.getPackageLength());
	}
}
