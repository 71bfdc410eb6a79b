/*
 * A MINA TCP client that holds one session to another server and sends framed data packages over
 * it. init stores the address and connects. The session field is set on connect and by
 * sessionOpened, and cleared by exceptionCaught, sessionClosed and disconnect, so isconnected
 * follows the latest I/O event. writeToServer and connect reconnect lazily through
 * connectToServer, which allows a new attempt at most every five seconds. sendAlarmToServer builds
 * a pipe-delimited, GBK-encoded alarm body, wraps it in a DataPackageSendInfo and writes it along
 * this path.
 */
package com.hp.avmonserver.event.manager;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.minaserver.codec.DataPackageCodecFactory;
import com.hp.avmonserver.minaserver.codec.DataPackageSendInfo;
import com.hp.avmonserver.utils.Constrains;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvmonServerConnector extends IoHandlerAdapter {

	private String targetServerIp;
	private int targetServerPort;

	/**
	 * Written both from MINA I/O callbacks and from caller threads; null means not connected.
	 */
	private IoSession currentSession = null;
	/**
	 * Time of the last reconnect attempt made through connectToServer; it stays null until the
	 * first attempt.
	 */
	private Date lastTryTime = null;
	/**
	 * Built lazily and reused for every reconnect. disconnect disposes it and sets it back to
	 * null.
	 */
	private NioSocketConnector connector = null;

	private final static Logger logger = LoggerFactory.getLogger(AvmonServerConnector.class);

	public void messageReceived(IoSession session, Object message) throws Exception {
		logger.debug("---------------------messageReceived");
	}

	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		this.currentSession = session;
		logger.info("connected to avmon server {}:{}!\n", targetServerIp, targetServerPort);
	}

	public void init(String targetServerIp, int targetServerPort) {
		this.targetServerIp = targetServerIp;
		this.targetServerPort = targetServerPort;
		connectToAvmonServer();
	}

	public void connectToAvmonServer() {
		logger.debug("connect to avmon server {}:{}...", this.targetServerIp, this.targetServerPort);
		// The codec filter and handler are registered only when a new connector is built. Each
		// connector therefore encodes with DataPackageCodecFactory and reports its events back to
		// this object.
		if (connector == null) {
			connector = new NioSocketConnector();
			connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataPackageCodecFactory()));
			connector.setHandler(this);
			connector.setConnectTimeoutCheckInterval(3000);
			logger.debug("connect to avmon server successful");
		}
		ConnectFuture connFuture = connector.connect(new InetSocketAddress(this.targetServerIp, this.targetServerPort));
		// Blocks the caller until the attempt succeeds or fails. On failure, currentSession is
		// left unchanged.
		connFuture.awaitUninterruptibly();
		if (connFuture.isConnected()) {
			this.currentSession = connFuture.getSession();
			logger.debug("connected to avmon server {}:{}!", this.targetServerIp, this.targetServerPort);
		} else {
			logger.warn("fail to connect avmon server {}:{}!" ,this.targetServerIp, this.targetServerPort);
		}

	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		super.exceptionCaught(session, cause);
		logger.error(cause.getMessage());
		this.currentSession = null;
	}

	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		this.currentSession = null;
		logger.warn("sessionClosed");
	}

	public boolean writeToServer(Object obj) {
		// With a session, the write is awaited. An exception returns false, and a write that
		// neither failed nor completed falls through to false.
		if (this.currentSession != null) {
			WriteFuture future = this.currentSession.write(obj);
			future.awaitUninterruptibly();
			if (future.getException() != null) {
				this.currentSession.getConfig().setUseReadOperation(false);
				return false;
			} else if (future.isWritten()) {
				logger.debug("send to avmon-server success ");
				return true;
			}
		} else {
			// Without a session, one rate-limited reconnect is tried. If it yields a session, the
			// write is queued without waiting, so true here only means the package was handed to
			// MINA.
			checkSession();
			if (this.currentSession != null) {
				this.currentSession.write(obj);
				return true;
			} else {
				logger.debug("send to avmon-server {}:{}fault! please check avmon server is running. ",this.targetServerIp, this.targetServerPort);
				return false;
			}
		}
		return false;
	}

	private void connectToServer() {
		if (this.lastTryTime == null) {
			this.lastTryTime = new Date();
			connectToAvmonServer();
		} else {
			// An attempt within 5000 ms of the previous one is skipped silently, leaving
			// currentSession as it was.
			if (new Date().getTime() - this.lastTryTime.getTime() > 1000 * 5) {
				this.lastTryTime = new Date();
				connectToAvmonServer();
			}
		}
	}

	public void checkSession() {
		if (this.currentSession == null) {
			logger.debug("reconnect to server session ");
			connectToServer();
			// 连接到服务器后，currentSession将为新的session
		} else {
			try {
				logger.debug("currentSession to server session sendDatasendDatasendDatasendData");
			} catch (Exception e) {
				logger.error("error message: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns true at once when a session exists; otherwise it reports whether the rate-limited
	 * attempt produced one.
	 */
	public boolean connect() {
		if (this.currentSession == null) {
			logger.debug("reconnect to server session ");
			connectToServer();
			if (this.currentSession == null) {
				logger.debug("can not connect to server session ");
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	public boolean disconnect() {
		if (this.currentSession == null) {
			logger.debug("disconnect to server session success");
		} else {
			// In MINA, close(true) closes at once without flushing pending writes.
			this.currentSession.close(true);
			this.currentSession = null;
			logger.warn("sessionClosed");
		}
		// the connector and its I/O threads go too; a later connect builds a new one
		if (connector != null) {
			connector.dispose();
			connector = null;
		}
		return true;
	}

	public boolean isconnected() {
		if (this.currentSession != null)
			return true;
		else
			return false;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		// Applied to each new session before it opens. SoLinger 0 makes a close drop unsent data
		// instead of lingering, and TcpNoDelay false keeps Nagle batching on. In MINA, the write
		// timeout is counted in seconds.
		SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
		cfg.setUseReadOperation(false);
		cfg.setSendBufferSize(10240);
		// 设置session超时时间，参数为写超时时间
		cfg.setWriteTimeout(300);
		// 设置为长连接
		cfg.setKeepAlive(true);
		cfg.setSoLinger(0);
		cfg.setTcpNoDelay(false);
	}

	/**
	 * Body fields in order: type 2, version 1.0, source, random UUID, nodeKey, compact timestamp,
	 * two fixed placeholders, level name, title, content, server id and NA. Returns false only
	 * when no connection can be made; a failed write still returns true.
	 */
	public boolean sendAlarmToServer(String nodeKey, String title, String content, int alarmLevel, String source) throws UnsupportedEncodingException {		
		DataPackageSendInfo dataPackage = new DataPackageSendInfo();
		dataPackage.setPackageHeader(Constrains.PACKAGE_HEADER);
		dataPackage.setPackageType((short) 2);
		dataPackage.setPackageNo((short) 0);
		Random r = new Random();
		dataPackage.setPackageId(r.nextInt());
		dataPackage.setAgentId("##" + Global.getAvmonServerId());

		String type = "2";
		String version = "1.0";
		StringBuffer sb = new StringBuffer();
		sb.append(type).append("|");
		sb.append(version).append("|");
		String src = source;
		// A null or empty source falls back to the server id. A source longer than 60 chars keeps
		// its last 60, so 75 chars drops the first 15.
		if(src == null || src.equals("")) src = Global.getAvmonServerId();
		if(src.length() > 60) src = src.substring(src.length() - 60);
		sb.append(src).append("|");
		sb.append(UUID.randomUUID()).append("|");
		sb.append(nodeKey).append("|");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");	
		String time = sdf.format(new Date());
		// Removing the space and colons turns the formatted time into a 14-digit yyyyMMddHHmmss
		// string.
		time = time.replaceAll(" ", "");
		time = time.replaceAll(":", "");
		sb.append(time).append("|");
		sb.append("ACTIVESTATUS").append("|");
		sb.append("AlARMTYPE").append("|");
		// Grades 5 down to 1 map to level names. Any other value, such as 0 or 6, stays Info.
		String level = "Info";
		if (alarmLevel == 5)
			level = "Cirtical";
		else if (alarmLevel == 4)
			level = "Major";
		else if (alarmLevel == 3)
			level = "Minor";
		else if (alarmLevel == 2)
			level = "Warn";
		else if (alarmLevel == 1)
			level = "Info";
		sb.append(level).append("|");
		sb.append(title).append("|");
		sb.append(content).append("|");
		sb.append(Global.getAvmonServerId()).append("|");
		sb.append("NA");
		// The length field is the GBK byte count, not the character count, so the two differ for
		// non-ASCII text.
		byte[] b = sb.toString().getBytes("GBK");
		dataPackage.setPackageBody(b);
		dataPackage.setPackageLength(b.length);
		if (isconnected()) {
			writeToServer(dataPackage);
		} else {
			if (!connect())
				return false;
			writeToServer(dataPackage);
		}
		return true;
	}
	
	public boolean sendAlarmToServer(Alarm alarm) {
		logger.debug("sending alarm to {} ..." , this.targetServerIp + ":" + this.targetServerPort);
		try {
			// Grade becomes the alarm level and moId the node key. An unsupported GBK charset is
			// logged and reported as false.
			return sendAlarmToServer(alarm.getMoId(), alarm.getTitle(), alarm.getContent(), alarm.getGrade(), alarm.getSource());
		} catch (UnsupportedEncodingException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
			return false;
		}
	}
}
