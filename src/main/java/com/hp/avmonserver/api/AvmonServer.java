/*
 * Wraps the RMI stub of one server behind plain methods. Each remote operation except stopServer
 * goes through call, which gets the stub from lookup, runs a lambda on it and turns any exception
 * into a fixed failure value. The stub is cached in one volatile field shared by all threads:
 * lookup fills it under the object lock, and a failed call or a URL change clears it so the next
 * call binds again. Calls only succeed once init or setAvmonServerUrl has given a URL.
 */
package com.hp.avmonserver.api;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RMI client of a server, used by the tools and by other servers. It throws nothing: a call
 * that cannot reach the server gives "99:..." for the String calls, an empty map for
 * getMoServerMap, false for applyMoOwner and null otherwise. The stub is looked up again after a
 * failure, so a restarted server is found.
 */
public class AvmonServer {
	private static final Logger logger = LoggerFactory.getLogger(AvmonServer.class);

	/**
	 * The name passed to Naming.lookup; it is also part of every "99:" failure text.
	 */
	private String avmonServerUrl;
	/**
	 * Null means not yet bound or dropped after a failure. Volatile so that a clear made by one
	 * thread is seen by others without taking the lock.
	 */
	private volatile IRemoteService remote;

	/**
	 * Lets each operation be a lambda that throws RemoteException, which java.util.function types
	 * do not allow.
	 */
	private interface Call<T> {
		T call(IRemoteService s) throws RemoteException;
	}

	/**
	 * Binds at once, so an unreachable server is logged here; init itself still returns normally.
	 */
	public void init(String url) {
		this.avmonServerUrl = url;
		this.remote = null;
		lookup();
	}

	public String getAvmonServerUrl() {
		return avmonServerUrl;
	}

	/**
	 * Only drops the stub; the next call looks up the new URL.
	 */
	public void setAvmonServerUrl(String avmonServerUrl) {
		this.avmonServerUrl = avmonServerUrl;
		this.remote = null;
	}

	/**
	 * Synchronized so that concurrent first calls make one registry lookup. Returns null while no
	 * URL is set or the lookup fails, and each later call tries again.
	 */
	private synchronized IRemoteService lookup() {
		if (remote == null && avmonServerUrl != null) {
			try {
				remote = (IRemoteService) Naming.lookup(avmonServerUrl);
			} catch (Exception e) {
				logger.error("Cannot reach {}: {}", avmonServerUrl, e.toString());
			}
		}
		return remote;
	}

	/**
	 * The caller evaluates the failure value before this runs, so fail() uses the URL as it is at
	 * that moment. Any exception, checked or runtime, clears the stub and is logged with its full
	 * stack trace.
	 */
	private <T> T call(Call<T> c, T failure) {
		IRemoteService s = lookup();
		if (s == null) {
			return failure;
		}
		try {
			return c.call(s);
		} catch (Exception e) {
			remote = null;
			logger.error(AvmonUtils.fullErrorMessage(e));
			return failure;
		}
	}

	/**
	 * Uses the same 99 code as ResultMessage.RETURN_TYPE_UNKNOWN_ERROR; with no URL set this
	 * yields "99:Cannot reach null".
	 */
	private String fail() {
		return "99:Cannot reach " + avmonServerUrl;
	}

	/**
	 * The server exits while it answers, so a broken call is what success looks like.
	 */
	public void stopServer() {
		// Goes around call, so the expected broken connection is logged at debug level and not as
		// an error.
		IRemoteService s = lookup();
		if (s != null) {
			try {
				s.stopServer();
			} catch (RemoteException e) {
				logger.debug(e.toString());
			}
		}
	}

	public String serverUpdateCache(final String cacheType) {
		return call(s -> s.serverUpdateCache(cacheType), fail());
	}

	public String deployAmpSchedule(final String agentId, final String ampInstId) {
		return call(s -> s.deployAmpSchedule(agentId, ampInstId), fail());
	}

	public String deployAmpSchedule(final String agentId, final String ampInstId, final String nodeKey,
			final String kpiCode, final String instance, final String schedule) {
		return call(s -> s.deployAmpSchedule(agentId, ampInstId, nodeKey, kpiCode, instance, schedule), fail());
	}

	public String deployAmpPackage(final String agentId, final String ampInstId) {
		return call(s -> s.deployAmpPackage(agentId, ampInstId), fail());
	}

	public String startAgent(final String agentId) {
		return call(s -> s.startAgent(agentId), fail());
	}

	public String stopAgent(final String agentId) {
		return call(s -> s.stopAgent(agentId), fail());
	}

	public String upgradeAgent(final String agentId) {
		return call(s -> s.upgradeAgent(agentId), fail());
	}

	public String sendCmdToAgent(final String agentId, final String ampInstId, final String cmdCode) {
		return call(s -> s.sendCmdToAgent(agentId, ampInstId, cmdCode), fail());
	}

	public String operAgentByStatus(final String agentId, final String ampId, final String status) {
		return call(s -> s.operationAgentByStatus(agentId, ampId, status), fail());
	}

	/**
	 * Null means the call failed.
	 */
	@SuppressWarnings("rawtypes")
	public Map execute(final String operation, final Map params) {
		return call(s -> s.execute(operation, params), null);
	}

	public String updateAlarm(final Alarm alarm) {
		return call(s -> s.updateAlarm(alarm), fail());
	}

	public String closeAlarm(final Alarm alarm) {
		return call(s -> s.closeAlarm(alarm), fail());
	}

	/**
	 * A null reply from the server and a failed call both come back as null.
	 */
	public KpiEvent getKpiEvent(final String moId, final String kpiCode, final String instance) {
		return call(s -> s.getKpiEvent(moId, kpiCode, instance), null);
	}

	public List<KpiEvent> getKpiEventList(final String moId, final String kpiCode) {
		return call(s -> s.getKpiEventList(moId, kpiCode), null);
	}

	public List<KpiEvent> getKpiEventList(final String moId) {
		return call(s -> s.getKpiEventList(moId), null);
	}

	/**
	 * A failure is only logged; the caller gets no sign that the events were not delivered.
	 */
	public void exchangeKpiEvents(final String avmonServerId, final List<KpiEvent> kpiList) {
		call(s -> {
			s.exchangeKpiEvents(avmonServerId, kpiList);
			return null;
		}, null);
	}

	public void exchangeAlarms(final String avmonServerId, final List<Alarm> alarmList) {
		call(s -> {
			s.exchangeAlarms(avmonServerId, alarmList);
			return null;
		}, null);
	}

	public List<KpiEvent> fetchKpiEvents(final String avmonServerId) {
		return call(s -> s.fetchKpiEvents(avmonServerId), null);
	}

	public List<Alarm> fetchAlarms(final String avmonServerId) {
		return call(s -> s.fetchAlarms(avmonServerId), null);
	}

	/**
	 * A new empty map is built on each call, so a caller may fill the failure result without
	 * affecting later calls.
	 */
	public Map<String, AvmonServerConfig> getMoServerMap() {
		return call(s -> s.getMoServerMap(), new HashMap<String, AvmonServerConfig>());
	}

	/**
	 * False covers both a refusal by the server and an unreachable server.
	 */
	public boolean applyMoOwner(final String avmonServerId, final String moId) {
		return call(s -> s.applyMoOwner(avmonServerId, moId), false);
	}
}
