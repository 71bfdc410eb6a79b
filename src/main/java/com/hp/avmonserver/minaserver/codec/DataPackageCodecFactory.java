package com.hp.avmonserver.minaserver.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The agent protocol codec: a 45-byte header and a body. Neither side keeps state of its own, so
 * one encoder and one decoder serve every session.
 */
public class DataPackageCodecFactory implements ProtocolCodecFactory {
	private final DataPackageEncoder encoder = new DataPackageEncoder();
	private final DataPackageDecoder decoder = new DataPackageDecoder();

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}
}
