/*
 * Serves a text console: each decoded line is matched by prefix against a fixed set of commands,
 * and the matching dump from runtime, batch-SQL, agent-cache, prepare or threshold code is written
 * back to the same session, followed by a fresh prompt. The session lifecycle callbacks only log,
 * print the first prompt and tune the socket. The connection list comes from the agent acceptor
 * held by EventServer, not from console sessions.
 */
package com.hp.avmonserver.minaserver;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.event.handler.kpi.CheckThresholdHandler;
import com.hp.avmonserver.event.handler.kpi.PrepareHandler;
import com.hp.avmonserver.event.manager.AvmonRuntime;
import com.hp.avmonserver.event.manager.EventManager;

import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ConsoleEventHandler extends IoHandlerAdapter {
	@Autowired
	private EventManager eventManager;
	private static final Logger logger = LoggerFactory.getLogger(ConsoleEventHandler.class);

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// A null or non-String message fails inside the try, is logged, and leaves the client
		// without a new prompt.
		String command = null;
		try {
			command = (String) message;
			logger.debug("Console:{}", command);
			if (command.startsWith("quit")) {
				session.write("Good-Bye!");
				// Passing false lets the pending good-bye write flush before the socket closes;
				// the return skips the trailing prompt.
				session.close(false);
				return;
			}
			// Prefixes are tested in order and the first match wins, so any line starting with s,
			// including the ss shown by help, dumps event status.
			if (command.startsWith("s")) {
				session.write(AvmonRuntime.dumpEventStatus());
			} else if (command.startsWith("as")) {
				session.write("please see table td_avmon_server.\n\r");
			} else if (command.startsWith("bs")) {
				session.write(BatchSql.dump());
			} else if (command.startsWith("aa")) {
				session.write(AgentCache.dumpAgentList());
			} else if (command.startsWith("missmo")) {
				session.write(PrepareHandler.dumpIgnoredList(0));
			} else if (command.startsWith("misskpi")) {
				session.write(PrepareHandler.dumpIgnoredList(2));
			} else if (command.startsWith("cl")) {
				session.write(getConnectionList());
			} else if (command.startsWith("tl")) {
				session.write(CheckThresholdHandler.dumpRuleList());
			} else if (command.startsWith("agent ")) {
				// Everything after the six-character prefix is the lookup key, so agent x1 looks
				// up x1 verbatim, including any extra spaces.
				Agent agent = AgentCache.getAgent(command.substring(6));
				if (agent == null) {
					session.write("agent not found!");
				} else {
					session.write(agent);
				}
			} else if (command.startsWith("help")) {
				session.write("Command: [as|ss|bs|aa|agent xx|missmo|misskpi|help]");
			} else {
				session.write("unknown command " + command);
			}
			session.write("\n\r[AvmonConsole] input your command:");

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Builds one line per session managed by the agent acceptor, holding the peer IP; with no
	 * acceptor or no sessions only the header is returned.
	 */
	private String getConnectionList() {
		String out = "Gateway/Agent Connection List:\n\r";
		List<IoSession> sessions = EventServer.getSessionList();
		for (IoSession session : sessions) {
			InetSocketAddress gatewayAddress = (InetSocketAddress) session.getRemoteAddress();
			String ip = gatewayAddress.getAddress().getHostAddress();
			out += ip + "\n\r";
		}
		return out;
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		logger.debug("ase-sessionClosed");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		session.write("\n[AvmonConsole] input your command:");
		logger.debug("ase-sessionOpened");
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		super.exceptionCaught(session, cause);
		logger.error(AvmonUtils.fullErrorMessage(cause));
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		// The cast relies on the acceptor being a socket acceptor; linger 0 makes close reset the
		// connection at once, and no-delay sends short prompts without batching them.
		SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
		cfg.setUseReadOperation(false);
		cfg.setWriteTimeout(30);
		cfg.setKeepAlive(true);
		cfg.setSoLinger(0);
		cfg.setTcpNoDelay(true);
	}
}
