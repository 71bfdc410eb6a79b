/*
 * Declares the operations that a server exports over RMI; callers reach them through a stub, as
 * AvmonServer does. Every method declares RemoteException, as RMI requires, and each argument and
 * result crosses by serialization, which is why the entity classes used here implement
 * Serializable. The methods cover alarm handling, cache and managed object upkeep, agent and AMP
 * control, KPI and alarm queries by CI name, and the exchange of KPI events, alarms and MO
 * ownership between servers.
 */
package com.hp.avmonserver.api;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.KpiInfo;
import com.hp.avmonserver.entity.MO;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The RMI API of a server, bound at avmon.server.rmi.name. Replies of the agent and AMP calls are
 * "NN:text", 00 for success.
 */
public interface IRemoteService extends Remote {
	String updateAlarm(Alarm alarm) throws RemoteException;

	String closeAlarm(Alarm alarm) throws RemoteException;

	/**
	 * newAlarm replies with a boolean, while updateAlarm and closeAlarm reply with a status
	 * string.
	 */
	boolean newAlarm(Alarm alarm) throws RemoteException;

	Alarm getAlarmById(String alarmId) throws RemoteException;

	void heartBeat() throws RemoteException;

	String addAlarmComments(String alarmId, String userId, String content,String contentType) throws RemoteException;

	String serverUpdateCache(String cacheType) throws RemoteException;

	String updateCache(String cacheType) throws RemoteException;

	MO getMoById(String moId) throws RemoteException;

	String deployAmpPackage(String agentId, String ampInstId) throws RemoteException;

	/**
	 * The six-argument form carries one schedule, with its arguments in the same order as the
	 * SchedulePolicy constructor. The two-argument form names only the agent and the AMP instance.
	 */
	String deployAmpSchedule(String agentId, String ampInstId, String nodeKey, String kpiCode, String instance, String schedule) throws RemoteException;

	String deployAmpSchedule(String agentId, String ampInstId) throws RemoteException;

	String deployAmpConfig(String agentId, String ampInstId) throws RemoteException;

	String startAgent(String agentId) throws RemoteException;

	String stopAgent(String agentId) throws RemoteException;

	String startAmp(String agentId, String ampInstId) throws RemoteException;

	String stopAmp(String agentId, String ampInstId) throws RemoteException;

	String operationAgentByStatus(String agentId,String ampId,String status) throws RemoteException;

	String createMo(MO mo) throws RemoteException;

	String removeMo(String moId) throws RemoteException;

	String queryVMHostList(String agentId,String ampInstId) throws RemoteException;

	String sendCmdToAgent(String agentId, String ampInstId, String cmdCode) throws RemoteException;

	String deployScheduleTask(String agentId) throws RemoteException;

	List<byte[]> sendInstallFileContent(String id) throws RemoteException;

	String testFileSend() throws RemoteException;

	String upgradeAgent(String agentId) throws RemoteException;

	/**
	 * A raw Map in both directions, so keys and values are unchecked; anything put in it must be
	 * serializable to cross RMI.
	 */
	Map execute(String operation, Map params) throws RemoteException;

	boolean registerServer(AvmonServerConfig serverInstance) throws RemoteException;

	AvmonServerConfig queryAlarmServer() throws RemoteException;

	List<AvmonServerConfig> getAvmonServerList() throws RemoteException;

	List<String> queryNewAlarmIdList(Date d) throws RemoteException;

	List<Alarm> getHighAlertByCi(List<String> ciNameList,String ciKpiCode) throws RemoteException;

	List<Alarm> getAlertByCi(String ciName,String ciKpiCode, Date beginTime,Date endTime) throws RemoteException;

	List<KpiInfo> getKpiDefine() throws RemoteException;

	/**
	 * getCurKpi returns one KpiEvent, getHisKpi returns a list limited by a begin and an end time,
	 * and getCurInstanceKpi returns a list for the same three keys.
	 */
	KpiEvent getCurKpi(String ciName,String ciKpiCode,String viewKpiCode) throws RemoteException;

	List<KpiEvent> getHisKpi(String ciName, String ciKpiCode,String viewKpiCode, Date beginTime, Date endTime) throws RemoteException;

	/**
	 * This overload limits the result by a row count, while the other getAlertByCi limits it by a
	 * time range.
	 */
	List<Alarm> getAlertByCi(String ciName, String ciKpiCode, int rows) throws RemoteException;

	KpiEvent getKpiEvent(String moId, String kpiCode, String instance) throws RemoteException;

	List<KpiEvent> getKpiEventList(String moId, String kpiCode) throws RemoteException;

	List<KpiEvent> getKpiEventList(String moId) throws RemoteException;

	/**
	 * Pushes a list under the sending server's id; fetchKpiEvents and fetchAlarms pull by a server
	 * id.
	 */
	void exchangeAlarms(String avmonServerId,List<Alarm> alarmList) throws RemoteException;

	void exchangeKpiEvents(String avmonServerId,List<KpiEvent> kpiList) throws RemoteException;

	List<KpiEvent> fetchKpiEvents(String avmonServerId) throws RemoteException;

	List<Alarm> fetchAlarms(String avmonServerId) throws RemoteException;

	boolean applyMoOwner(String avmonServerId, String moId) throws RemoteException;

	void stopServer() throws RemoteException;

	Map<String, AvmonServerConfig> getMoServerMap() throws RemoteException;

	int getAlertCountByCi(String ciName, String kpiCode) throws RemoteException;

	/**
	 * getAlertCountByCi returns one total; this method returns an Integer count for each String
	 * key.
	 */
	Map<String,Integer> getAlertLevelCountByCi(String ciName, String kpiCode) throws RemoteException;

	List<KpiEvent> getCurInstanceKpi(String ciName, String ciKpiCode,String viewKpiCode) throws RemoteException;
}
