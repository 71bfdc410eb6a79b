/*
 * Tells MINA's keep-alive filter which messages are heartbeats: anything with header "H", whether
 * a decoded package, a send package or a raw buffer whose first byte is 'H'. Each heartbeat
 * request is answered with one shared send package that has header "H" and no body. getRequest
 * returns null, so the filter has no ping of its own to send.
 */
package com.hp.avmonserver.minaserver.codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeepAliveFactory implements KeepAliveMessageFactory {

	private static final Logger logger = LoggerFactory
			.getLogger(KeepAliveFactory.class);

	static final IoBuffer PONG = IoBuffer.wrap(new byte[] { 2 });
	/**
	 * This one instance is handed out as the response for every session.
	 */
	static final DataPackageSendInfo sendInfo = new DataPackageSendInfo("H");

	@Override
	public boolean isRequest(IoSession session, Object message) {
		if (message instanceof DataPackageReceiveInfo) {
			return checkRequest((DataPackageReceiveInfo) message);
		} else if (message instanceof IoBuffer) {
			IoBuffer buff = (IoBuffer) message;
			// 72 is the ASCII code of 'H'. rewind sets the position back to 0, so the buffer is
			// left as found only if it started at position 0.
			byte b = buff.get();
			boolean check = (b == 72);
			buff.rewind();
			return check;
		}else if (message instanceof DataPackageSendInfo) {
			DataPackageSendInfo pd = (DataPackageSendInfo) message;
			if("H".equals(pd.getPackageHeader())){
				return true;		
			}			
		}
		return false;
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		if (message instanceof DataPackageSendInfo) {
			return checkResponse((DataPackageSendInfo) message);
		} else if (message instanceof IoBuffer) {
			IoBuffer buff = (IoBuffer) message;
			byte b = buff.get();
			boolean check = (b == 72);
			buff.rewind();
			return check;
		}
		return false;
	}

	@Override
	public Object getRequest(IoSession session) {
		return null;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		return sendInfo;
	}

	static boolean checkRequest(DataPackageReceiveInfo message){
		boolean check = false;
		if("H".equals(message.getPackageHeader())){
			check = true;		
		}
		return check;
	}
	
	static boolean checkResponse(DataPackageSendInfo message){
		boolean check = false;
		if("H".equals(message.getPackageHeader())){
			check = true;		
		}
		return check;
	}
}
