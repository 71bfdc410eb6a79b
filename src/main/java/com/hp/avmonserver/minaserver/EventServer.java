/*
 * Starts three MINA TCP listeners from injected settings. The agent port uses the package codec, a
 * keep-alive filter and an AgentEventHandler fed the parser chain and event manager; the
 * alarm-subscribe and console ports use a 5000-character line codec with their own handlers. The
 * acceptors are static, so every instance shares them and they outlive it, and getSessionList
 * reads the agent acceptor to serve the console's connection list. Setters must run before the
 * init methods, which read port, parser chain and event manager at call time.
 */
package com.hp.avmonserver.minaserver;

import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.minaserver.codec.DataPackageCodecFactory;
import com.hp.avmonserver.minaserver.codec.KeepAliveFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServer {
	private List<AbstractParserFactory> parserChain;
	private EventManager eventManager;
	private String alarmSubscribeConnectionCharset = "GBK";
	private String charset = "UTF-8";
	private int port;
	private int alarmSubscribePort;
	private int consolePort;

	public EventManager getEventManager() {
		return eventManager;
	}

	public String getAlarmSubscribeConnectionCharset() {
		return alarmSubscribeConnectionCharset;
	}

	public void setAlarmSubscribeConnectionCharset(String alarmSubscribeConnectionCharset) {
		this.alarmSubscribeConnectionCharset = alarmSubscribeConnectionCharset;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	public int getAlarmSubscribePort() {
		return alarmSubscribePort;
	}

	public int getConsolePort() {
		return consolePort;
	}

	public void setConsolePort(int consolePort) {
		this.consolePort = consolePort;
	}

	public void setAlarmSubscribePort(int alarmSubscribePort) {
		this.alarmSubscribePort = alarmSubscribePort;
	}

	public List<AbstractParserFactory> getParserChain() {
		return parserChain;
	}

	public void setParserChain(List<AbstractParserFactory> parserChain) {
		this.parserChain = parserChain;
	}

	/**
	 * Static and created lazily by init unless set beforehand through setAcceptor; stopServer and
	 * getSessionList read it.
	 */
	private static IoAcceptor acceptor = null;
	public static IoAcceptor acceptorForAlarmSubscribe = null;
	public static IoAcceptor acceptorForConsole = null;

	public static IoAcceptor getAcceptor() {
		return acceptor;
	}

	public static void setAcceptor(IoAcceptor acceptor) {
		EventServer.acceptor = acceptor;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	private Logger log = LoggerFactory.getLogger(getClass());

	public void stopServer() {
		// Needs init or setAcceptor first, since the acceptor is used without a null check; only
		// the agent listener is unbound and disposed, the other two keep running.
		acceptor.unbind();
		acceptor.dispose();
	}

	public void init() throws IOException {
		// The event manager is initialised before the socket is bound, so no agent traffic arrives
		// ahead of it.
		eventManager.init();
		log.info("EventServer(port={}) Start ...", port);
		if (acceptor == null) {
			acceptor = new NioSocketAcceptor();
		}

		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new DataPackageCodecFactory()));

		KeepAliveMessageFactory keepAliveFactory = new KeepAliveFactory();
		// Sends a ping after 3 * 2 = 6 seconds with both directions idle and, under the EXCEPTION
		// policy, raises a timeout exception to the handler if no reply comes within 30 seconds.
		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(keepAliveFactory, IdleStatus.BOTH_IDLE, KeepAliveRequestTimeoutHandler.EXCEPTION, 3 * 2, 30);
		// Forwarding keeps idle events reaching AgentEventHandler instead of being consumed by the
		// filter.
		keepAliveFilter.setForwardEvent(true);
		acceptor.getFilterChain().addLast("keep-alive", keepAliveFilter);

		AgentEventHandler handler = new AgentEventHandler();
		handler.setParserChain(parserChain);
		handler.setEventManager(eventManager);
		acceptor.setHandler(handler);

		acceptor.getSessionConfig().setReadBufferSize(10 * 1024);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 30);
		acceptor.getSessionConfig().setUseReadOperation(false);
		acceptor.bind(new InetSocketAddress("0.0.0.0", port));
		log.info("EventServer Started!");
	}

	public void initForAlarmSubscribe() throws IOException {
		log.info("Alarm-Subscribe-Thread(port={}) Start ...", alarmSubscribePort);

		if (acceptorForAlarmSubscribe == null) {
			acceptorForAlarmSubscribe = new NioSocketAcceptor();
		}
		// Alarm subscribers exchange lines in the configurable charset, GBK unless set; the codec
		// rejects lines over 5000 characters in either direction.
		TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName(alarmSubscribeConnectionCharset));
		factory.setDecoderMaxLineLength(5000);
		factory.setEncoderMaxLineLength(5000);
		acceptorForAlarmSubscribe.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
		AlarmSubscribeEventHandler h = new AlarmSubscribeEventHandler();
		h.setEventManager(eventManager);
		acceptorForAlarmSubscribe.setHandler(h);
		acceptorForAlarmSubscribe.getSessionConfig().setReadBufferSize(5000);
		acceptorForAlarmSubscribe.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
		// Without a host the address is the wildcard, so this port is open on all interfaces.
		acceptorForAlarmSubscribe.bind(new InetSocketAddress(alarmSubscribePort));
		log.info("Alarm-Subscribe-Thread Started!");
	}

	public void initForConsole() throws IOException {
		log.info("Avmon-Console-Thread(port={}) Start ...", consolePort);

		if (acceptorForConsole == null) {
			acceptorForConsole = new NioSocketAcceptor();
		}
		// The console decodes with the alarm-subscribe charset rather than the charset field.
		TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName(alarmSubscribeConnectionCharset));
		factory.setDecoderMaxLineLength(5000);
		factory.setEncoderMaxLineLength(5000);
		acceptorForConsole.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
		ConsoleEventHandler h = new ConsoleEventHandler();
		h.setEventManager(eventManager);
		acceptorForConsole.setHandler(h);
		acceptorForConsole.getSessionConfig().setReadBufferSize(5000);
		acceptorForConsole.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
		// the console asks for no login, so only this host may reach it
		acceptorForConsole.bind(new InetSocketAddress("127.0.0.1", consolePort));
		log.info("Avmon-Console-Thread Started!");
	}

	/**
	 * Always returns a fresh list, empty when init has not run, so callers may iterate it without
	 * a null check; the managed-session map is keyed by session id, hence the Long cast.
	 */
	public static List<IoSession> getSessionList() {
		List<IoSession> list = new ArrayList<IoSession>();
		if (acceptor != null) {
			Map map = acceptor.getManagedSessions();
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				Long id = (Long) it.next();
				list.add((IoSession) map.get(id));
			}
			return list;
		} else {
			return list;
		}
	}
}
