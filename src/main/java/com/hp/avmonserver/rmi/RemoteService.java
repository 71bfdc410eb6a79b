/*
 * Serves the server's remote API over Java RMI. init binds this exported object under its URL, and
 * each remote method forwards to static caches, stores, the event manager, deployment helpers or
 * the agent connection. Agent-control calls build a policy or command packet, register a fresh
 * UUID in ResultCache, write the packet through AgentEventHandler and then block on ResultCache
 * until a reply arrives or the configured wait runs out, so the UUID must be registered before the
 * write. Query methods map a CI name and KPI code to MO ids through MoCache and then read alarms
 * or KPI events for those MOs.
 */
package com.hp.avmonserver.rmi;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.FileInstallCache;
import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.cache.ResultCache;
import com.hp.avmonserver.deploy.DeployAmp;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.KpiInfo;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.entity.ResultMessage;
import com.hp.avmonserver.entity.SchedulePolicy;
import com.hp.avmonserver.event.handler.alarm.FilterHandler;
import com.hp.avmonserver.event.handler.alarm.MergeHandler;
import com.hp.avmonserver.event.handler.alarm.NotifyHandler;
import com.hp.avmonserver.event.handler.alarm.TranslateHandler;
import com.hp.avmonserver.event.handler.alarm.UpgradeHandler;
import com.hp.avmonserver.event.handler.kpi.CheckThresholdHandler;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.event.manager.mainserver.KpiDataCacheService;
import com.hp.avmonserver.event.manager.mainserver.KpiServerManager;
import com.hp.avmonserver.event.parser.entity.CommandSendObject;
import com.hp.avmonserver.event.parser.entity.PolicySendObject;
import com.hp.avmonserver.minaserver.AgentEventHandler;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.store.AvmonServerStore;
import com.hp.avmonserver.store.KpiDataStore;
import com.hp.avmonserver.store.MoStore;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exported at construction by UnicastRemoteObject. It holds only the injected event manager and
 * the bind URL, and keeps all other state in the static classes it calls.
 */
public class RemoteService extends UnicastRemoteObject implements IRemoteService {
	/**
	 * Replies use a "code:text" form, and the agent-command methods below test for the "00:"
	 * prefix to tell a successful write from a failed one.
	 */
	public static final String SUCCESS = "00:success";
	public static final String UNKNOWN_ERROR = "99:Unknown Error";
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
    /**
     * Injected by Spring, so the alarm methods that use it need the instance to come from the
     * Spring context.
     */
    @Autowired 
    private EventManager eventManager;
    
    private String url;

	private static final long serialVersionUID = 7749720166222680379L;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public int getPort() {
		String[] array = url.split(":");
		String rPort = array[2].split("/")[0];
		return Integer.parseInt(rPort);
	}
	
	/**
	 * The UnicastRemoteObject constructor exports the object, so it can take remote calls as soon
	 * as it is bound.
	 */
	protected RemoteService() throws RemoteException {
		super();
	}
	
	
	/**
	 * An installed security manager is replaced with RMISecurityManager, but a JVM without one is
	 * left without one. Failures to create the registry or to bind, such as a port already in use,
	 * are only logged, so the server keeps running unbound.
	 */
	public void init() {
		if (System.getSecurityManager() != null) {
			System.setSecurityManager(new RMISecurityManager());
		}
		
		try {
			// createRegistry starts an in-process registry on the URL's port, and rebind then
			// replaces any object already bound under the same name.
			LocateRegistry.createRegistry(getPort());
			Naming.rebind(url, this);
			logger.info("Server Naming Bind OK!");
		} catch (Exception e) {
			logger.error("Server Naming Bind Fault!");
			logger.error(e.getMessage());
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
	}

	/**
	 * Returns SUCCESS whatever the event manager does with the alarm. An exception from the event
	 * manager propagates to the caller instead.
	 */
	public String updateAlarm(Alarm alarm) {
		eventManager.updateAlarmEvent(alarm);
		return SUCCESS;
	}

	/**
	 * Like updateAlarm, this returns SUCCESS as soon as the event manager call returns.
	 */
	public String closeAlarm(Alarm alarm) {
		eventManager.closeAlarm(alarm);
		return SUCCESS;
	}

	/**
	 * Unlike updateAlarm, any exception from the event manager is caught and logged, and the
	 * caller only sees false.
	 */
	public boolean newAlarm(Alarm alarm) {
		try {
			eventManager.newAlarmEvent(alarm);
			return true;
		}catch (Exception e) {
			logger.error(e.getMessage());
			return false;
		}
	}

	public Alarm getAlarmById(String alarmId) {
		return AlarmStore.getAlarmById(alarmId);
	}

	/**
	 * Does no work. A call that completes shows the caller that this server is reachable over RMI.
	 */
	public void heartBeat() {
		
	}

	@Override
	public String addAlarmComments(String alarmId, String userId, String content,String contentType)
			throws RemoteException {
		AlarmStore.addAlarmComments(alarmId, userId, content,contentType);
		return SUCCESS;
	}

	/**
	 * Runs in the caller's thread and matches cacheType by substring. Null or "" reloads every
	 * cache and rule list, while "MoCache,NotifyHandler" reloads only the MO cache and the notify
	 * rules. A type that matches no name reloads nothing and still returns SUCCESS.
	 */
	@Override
	public String serverUpdateCache(String cacheType) throws RemoteException {
		// 刷新MO缓存
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("MoCache")>=0)
			MoCache.reloadData();
		
		// 刷新Amp缓存
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("AmpCache")>=0)
			AmpCache.reloadData();
		
		// 刷新Agent缓存
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("AgentCache")>=0)
			AgentCache.reloadCache();
		
		// The handler rule lists are matched the same way as the caches above and are reloaded in
		// this fixed order.
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("MergeHandler")>=0)
			MergeHandler.initRuleList();
		
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("TranslateHandler")>=0)
			TranslateHandler.initRuleList();
		
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("FilterHandler")>=0)
			FilterHandler.initRuleList();
		
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("CheckThresholdHandler")>=0)
			CheckThresholdHandler.initRuleList();

		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("NotifyHandler")>=0)
			NotifyHandler.initRuleList();
		
		if (cacheType==null || cacheType.equals("") || cacheType.indexOf("UpgradeHandler")>=0)
			UpgradeHandler.initRuleList();
		
		return SUCCESS;
	}

	/**
	 * Hands the type and this service to a new UpdateCacheThread and returns SUCCESS at once. The
	 * reply therefore says nothing about whether the reload finished or worked.
	 */
	@Override
	public String updateCache(String cacheType) throws RemoteException {
		UpdateCacheThread t = new UpdateCacheThread();
		t.setCacheType(cacheType);
		t.setRemoteService(this);
		t.start();
		logger.debug("RemoteServiceUpdateCacheThreadSuccess");
		return SUCCESS;
	}

	@Override
	public MO getMoById(String moId) throws RemoteException {
		return MoCache.getMoById(moId);
	}

	/**
	 * Delegates to DeployAmp and returns its result string unchanged. The debug lines join agentId
	 * and ampInstId with '.' for the log only.
	 */
	@Override
	public String deployAmpPackage(String agentId, String ampInstId)
			throws RemoteException {
		logger.debug("deployAmpPackage {}",agentId+"."+ampInstId);
		String result = DeployAmp.deployAmpPackage(agentId, ampInstId);
		logger.debug("deployAmpPackage {}, return with {}",agentId+"."+ampInstId,result);
		return result;
	}

	/**
	 * Deploys a single KPI schedule, passing the six values to DeployAmp in the same order.
	 */
	@Override
	public String deployAmpSchedule(String agentId, String ampInstId,
			String nodeKey, String kpiCode, String instance, String schedule)
			throws RemoteException {
		logger.debug("deployAmpSchedule {}",agentId+"."+ampInstId+"."+nodeKey+"."+kpiCode+"."+instance+"."+schedule);
		String result = DeployAmp.deployAmpSchedule(agentId, ampInstId, nodeKey, kpiCode, instance, schedule);
		logger.debug("deployAmpSchedule {}, return with {}",agentId+"."+ampInstId+"."+nodeKey+"."+kpiCode+"."+instance+"."+schedule,result);
		return result;
	}

	/**
	 * Overload taking only the agent and AMP instance, forwarded to DeployAmp's two-argument form.
	 */
	@Override
	public String deployAmpSchedule(String agentId, String ampInstId)
			throws RemoteException {
		logger.debug("deployAmpSchedule {}",agentId+"."+ampInstId);
		String result = DeployAmp.deployAmpSchedule(agentId,ampInstId);
		logger.debug("deployAmpSchedule {}, return with {}",agentId+"."+ampInstId,result);
		return result;
	}

	@Override
	public String deployAmpConfig(String agentId, String ampInstId)
			throws RemoteException {
		logger.debug("deployAmpConfig {}",agentId+"."+ampInstId);
		String result = DeployAmp.deployAmpConfig(agentId,ampInstId);
		logger.debug("deployAmpConfig {}, return with {}",agentId+"."+ampInstId,result);
		return result;
	}

	/**
	 * Sends START for every AMP, KPI and node of the agent, using "ALL" fields and an empty
	 * instance and interval. The UUID serves as both operation id and policy id. If the write
	 * itself does not start with "00:", that error becomes the stored result, so getResult returns
	 * it without waiting for an agent reply.
	 */
	@Override
	public String startAgent(String agentId) throws RemoteException {
		logger.debug("start agent {}",agentId);
		PolicySendObject policySend = new PolicySendObject();
		
		//set for all agents
		policySend.setPackageHeader(Constrains.PACKAGE_HEADER);
		policySend.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
		policySend.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
		policySend.setPackageId(0);
		policySend.setPackageNo((short)0);
		policySend.setPackageLength(0);
		
		//set for agents
		policySend.setAgentId(agentId);
		policySend.setAmpId("ALL");
		policySend.setInstance("");
		policySend.setInterval("");
		policySend.setKpiCode("ALL");
		policySend.setNodeKey("ALL");
		String uuid = UUID.randomUUID().toString();
		policySend.setOperId(uuid);
		policySend.setPolicyId(uuid);
		policySend.setSource("07");
		policySend.setStatus("START");
		
		//record result
		ResultCache.addResultMessage(uuid);
		
		//send command
		String writeResult = AgentEventHandler.write(policySend);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(uuid, writeResult);
		}
		
		//wait message return
		int time = PropUtil.getInt("config","avmon.receiveResult.command.waitTime");
		// The configured wait is in seconds and is turned into milliseconds here, so a setting of
		// 30 waits up to 30000.
		String result = ResultCache.getResult(uuid, time*1000);
		logger.debug("start agent {} return with {}",agentId,result);
		return result;
	}

	/**
	 * Same packet and reply handling as startAgent, but with status STOP.
	 */
	@Override
	public String stopAgent(String agentId) throws RemoteException {
		logger.debug("stop agent {}",agentId);
		PolicySendObject policySend = new PolicySendObject();
		
		//set for all agents
		policySend.setPackageHeader(Constrains.PACKAGE_HEADER);
		policySend.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
		policySend.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
		policySend.setPackageId(0);
		policySend.setPackageNo((short)0);
		policySend.setPackageLength(0);
		
		//set for agents
		policySend.setAgentId(agentId);
		policySend.setAmpId("ALL");
		policySend.setInstance("");
		policySend.setInterval("");
		policySend.setKpiCode("ALL");
		policySend.setNodeKey("ALL");
		String uuid = UUID.randomUUID().toString();
		policySend.setOperId(uuid);
		policySend.setPolicyId(uuid);
		policySend.setSource("07");
		policySend.setStatus("STOP");
		
		//record result
		ResultCache.addResultMessage(uuid);
		
		//send command
		String writeResult = AgentEventHandler.write(policySend);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(uuid, writeResult);
		}
		
		//wait message return
		int time = PropUtil.getInt("config","avmon.receiveResult.command.waitTime");
		String result = ResultCache.getResult(uuid, time*1000);
		logger.debug("stop agent {} return with {}",agentId,result);
		return result;
	}

	/**
	 * Targets one AMP: its instance id fills both the AMP id and the instance field, while the KPI
	 * and node stay "ALL". Reply handling is the same as in startAgent.
	 */
	@Override
	public String startAmp(String agentId, String ampInstId)
			throws RemoteException {
		logger.debug("startAmp {} ...",agentId+"."+ampInstId);
		PolicySendObject policySend = new PolicySendObject();
		
		//set for all agents
		policySend.setPackageHeader(Constrains.PACKAGE_HEADER);
		policySend.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
		policySend.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
		policySend.setPackageId(0);
		policySend.setPackageNo((short)0);
		policySend.setPackageLength(0);
		
		//set for agents
		policySend.setAgentId(agentId);
		policySend.setAmpId(ampInstId);
		policySend.setInstance(ampInstId);
		policySend.setInterval("");
		policySend.setKpiCode("ALL");
		policySend.setNodeKey("ALL");
		String uuid = UUID.randomUUID().toString();
		policySend.setOperId(uuid);
		policySend.setPolicyId(uuid);
		policySend.setSource("07");
		policySend.setStatus("START");
		
		//record result
		ResultCache.addResultMessage(uuid);
		
		//send command
		String writeResult = AgentEventHandler.write(policySend);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(uuid, writeResult);
		}
		
		//wait message return
		int time = PropUtil.getInt("config","avmon.receiveResult.command.waitTime");
		String result = ResultCache.getResult(uuid, time*1000);
		logger.debug("startAmp {} return with {}",agentId+"."+ampInstId,result);
		return result;
	}

	/**
	 * Same packet as startAmp, but with status STOP.
	 */
	@Override
	public String stopAmp(String agentId, String ampInstId)
			throws RemoteException {
		logger.debug("stopAmp {} ...",agentId+"."+ampInstId);
		PolicySendObject policySend = new PolicySendObject();
		
		//set for all agents
		policySend.setPackageHeader(Constrains.PACKAGE_HEADER);
		policySend.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
		policySend.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
		policySend.setPackageId(0);
		policySend.setPackageNo((short)0);
		policySend.setPackageLength(0);
		
		//set for agents
		policySend.setAgentId(agentId);
		policySend.setAmpId(ampInstId);
		policySend.setInstance(ampInstId);
		policySend.setInterval("");
		policySend.setKpiCode("ALL");
		policySend.setNodeKey("ALL");
		String uuid = UUID.randomUUID().toString();
		policySend.setOperId(uuid);
		policySend.setPolicyId(uuid);
		policySend.setSource("07");
		policySend.setStatus("STOP");
		
		//record result
		ResultCache.addResultMessage(uuid);
		
		//send command
		String writeResult = AgentEventHandler.write(policySend);
		if (!writeResult.startsWith("00:")) {
			ResultCache.updateResultMessage(uuid, writeResult);
		}
		
		//wait message return
		int time = PropUtil.getInt("config","avmon.receiveResult.command.waitTime");
		String result = ResultCache.getResult(uuid, time*1000);
		logger.debug("stopAmp {} return with {}",agentId+"."+ampInstId,result);
		return result;
	}
	
	
	/**
	 * @param status START or STOP
	 */
    public String operationAgentByStatus(String agentId,String ampId,String status) throws RemoteException {
    	// General form of the start/stop calls. The status string is passed through as given, the
    	// instance is left empty and ampId is sent unchanged, so "ALL" reaches every AMP. Any null
    	// argument sends nothing and returns "99:ParamError" without touching ResultCache.
    	logger.debug("start operationAgentByStatus {}#{}", agentId, ampId);
		if(agentId != null && ampId != null &&  status != null){
			PolicySendObject policySend = new PolicySendObject();
			// 设置通道头
			policySend.setPackageHeader(Constrains.PACKAGE_HEADER);
			policySend.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TYPE));
			policySend.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_VERSION);
			policySend.setPackageId(0);
			policySend.setPackageNo((short)0);
			policySend.setPackageLength(0);
			policySend.setAgentId(agentId);
			policySend.setAmpId(ampId);
			policySend.setInstance("");
			policySend.setInterval("");
			policySend.setKpiCode("ALL");
			policySend.setNodeKey("ALL");
			String uuid = UUID.randomUUID().toString();
			policySend.setOperId(uuid);
			policySend.setPolicyId(uuid);
			policySend.setSource("07");
			policySend.setStatus(status);
			ResultCache.addResultMessage(uuid);
			String writeResult = AgentEventHandler.write(policySend);
			if(!writeResult.startsWith("00:")) {
				ResultCache.updateResultMessage(uuid,writeResult);
			}
			int time = PropUtil.getInt("config","avmon.receiveResult.command.waitTime");
			String result = ResultCache.getResult(uuid, time*1000);
			logger.debug("start agent {} return with {}",agentId,result);
			return result;
		}else {
			logger.debug("The parameter can not null,please check!");
			return "99:ParamError";
		}
	}

	@Override
	public String createMo(MO mo) throws RemoteException {
		return MoStore.createMo(mo);
	}

	@Override
	public String removeMo(String moId) throws RemoteException {
		return MoStore.removeMo(moId);
    }
    
    /**
     * Uses a command packet rather than a policy packet. The command code comes from the config
     * key avmon.query.vm.list.command, and the reply is collected through getVmResult with the
     * vmList wait time.
     */
    public String queryVMHostList(String agentId,String ampInstId)
            throws RemoteException {
        logger.debug("queryVMHostList {} ...",agentId+"."+ampInstId);
        CommandSendObject commandSend = new CommandSendObject();
        
        //set for all agents
        commandSend.setPackageHeader(Constrains.PACKAGE_HEADER);
        commandSend.setPackageType(Short.parseShort(Constrains.PROTOCOL_COMMAND_TYPE));
        commandSend.setPackageVersion(Constrains.PROTOCOL_COMMAND_VERSION);
        commandSend.setPackageId(0);
        commandSend.setPackageNo((short)0);
        commandSend.setPackageLength(0);
        
        //set for agents
        commandSend.setAgentId(agentId);
        commandSend.setAmpId(ampInstId);
        commandSend.setCmdCode(PropUtil.getString("config","avmon.query.vm.list.command"));
        String uuid = UUID.randomUUID().toString();
        commandSend.setCmdId(uuid);
        commandSend.setNodeKey("");
        // 6000 is the packet's own timeout field. The server-side wait below uses the configured
        // time instead.
        commandSend.setTimeout(6000);
        commandSend.setTransType("2");
        // setNodeKey is called twice, and this later "ALL" is the value that gets sent.
        commandSend.setNodeKey("ALL");
        commandSend.setSource("07");
        
        //record result
        ResultCache.addResultMessage(uuid);
        
        //send command
        String writeResult = AgentEventHandler.write(commandSend);
        if (!writeResult.startsWith("00:")) {
            ResultCache.updateResultMessage(uuid, writeResult);
        }
        
        //wait message return
        int time = PropUtil.getInt("config","avmon.receiveResult.vmList.waitTime");
        String result = ResultCache.getVmResult(uuid, time*1000);
        logger.debug("queryVMHostList {} return with {}",agentId+"."+ampInstId,result);
        return result;
    }

    /**
     * Same command packet as queryVMHostList, but with the caller's command code. The reply comes
     * through getResult rather than getVmResult, though the vmList wait time is still used.
     */
    @Override
    public String sendCmdToAgent(String agentId, String ampInstId, String cmdCode)
            throws RemoteException {
        logger.debug("queryVMHostList {} ...",agentId+"."+ampInstId);
        CommandSendObject commandSend = new CommandSendObject();
        
        //set for all agents
        commandSend.setPackageHeader(Constrains.PACKAGE_HEADER);
        commandSend.setPackageType(Short.parseShort(Constrains.PROTOCOL_COMMAND_TYPE));
        commandSend.setPackageVersion(Constrains.PROTOCOL_COMMAND_VERSION);
        commandSend.setPackageId(0);
        commandSend.setPackageNo((short)0);
        commandSend.setPackageLength(0);
        
        //set for agents
        commandSend.setAgentId(agentId);
        commandSend.setAmpId(ampInstId);
        commandSend.setCmdCode(cmdCode);
        String uuid = UUID.randomUUID().toString();
        commandSend.setCmdId(uuid);
        commandSend.setNodeKey("");
        commandSend.setTimeout(6000);
        commandSend.setTransType("2");
        commandSend.setNodeKey("ALL");
        commandSend.setSource("07");
        
        //record result
        ResultCache.addResultMessage(uuid);
        
        //send command
        String writeResult = AgentEventHandler.write(commandSend);
        if (!writeResult.startsWith("00:")) {
            ResultCache.updateResultMessage(uuid, writeResult);
        }
        
        //wait message return
        int time = PropUtil.getInt("config","avmon.receiveResult.vmList.waitTime");
        String result = ResultCache.getResult(uuid, time*1000);
        logger.debug("sendCmdToAgent {} return with {}",agentId+"."+ampInstId,result);
        return result;
    }

    /**
     * Writes every schedule of the agent as one multi-packet batch without blocking after each
     * packet. It then reports the first non-success reply found in ResultCache and removes every
     * entry it registered. With no schedules the id list stays empty and SUCCESS is returned.
     */
    @Override
    public String deployScheduleTask(String agentId) throws RemoteException {
        logger.debug("deployScheduleTask {} ...",agentId);        
        List<SchedulePolicy> scheduleList = DeployAmp.getAgentScheduleList(agentId);
        
        List<String> list = new ArrayList<String>();
        if (scheduleList != null && scheduleList.size() > 0) {
            //send all schedule task
            int packageNo = AvmonUtils.generateTimeIntId();
            int i = 1;
            int totalSize = scheduleList.size();
            for(SchedulePolicy policy: scheduleList) {
                PolicySendObject policyObject = new PolicySendObject();
                policyObject.setPackageHeader(Constrains.PACKAGE_HEADER);
                policyObject.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TASK_TYPE));
                policyObject.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_TASK_VERSION);
                policyObject.setPackageId(packageNo);
                if (i==totalSize) {
                    policyObject.setPackageNo((short)0);
                }else{
                    policyObject.setPackageNo((short)(i++));
                }
                policyObject.setPackageLength(0);
                policyObject.setAgentId(policy.getAgentId());
                policyObject.setAmpId(policy.getAmpInstId());
                policyObject.setInstance(policy.getInstance());
                policyObject.setInterval(policy.getSchedule());
                policyObject.setKpiCode(policy.getKpiCode());
                policyObject.setNodeKey(policy.getNodeKey());
                String operId = UUID.randomUUID().toString();
                policyObject.setOperId(operId);
                // The policy id is a plain concatenation, so AMP "amp1", KPI "cpu" and instance
                // "0" give "amp1cpu0". It therefore repeats across deployments, while operId is
                // new for each packet and is the key for the result.
                String policyid = policy.getAmpInstId()+policy.getKpiCode()+policy.getInstance();
                policyObject.setPolicyId(policyid);
                policyObject.setSource("07");
                policyObject.setStatus("NEW");
                
                list.add(operId);
                int time = PropUtil.getInt("config","avmon.receiveResult.schedule.waitTime");
                // The reply slot is registered with the schedule wait time in milliseconds before
                // the write. A failed write records its error in that slot at once.
                ResultCache.addResultMessage(operId,time*1000);
                String writeResult = AgentEventHandler.write(policyObject);
                if (!writeResult.startsWith("00:")) {
                    ResultCache.updateResultMessage(operId, writeResult);
                }
            }
        }
        
        String returnMessage = SUCCESS;
        // A null message is skipped and does not change the result. The first reply whose type is
        // not success is returned as "type:message".
        for (String policyId: list) {
            ResultMessage message = ResultCache.fetchResultMessage(policyId);
            if (message != null && !message.getReturnType().equals(ResultMessage.RETURN_TYPE_SUCCESS)) {
                returnMessage = message.getReturnType()+":"+message.getMessage();
                break;
            }
        }
        
        // Every registered operation id is removed, whether it succeeded, failed or got no reply,
        // so no entries from this batch stay in ResultCache.
        for (String policyId: list) {
            ResultCache.removeResultMessage(policyId);
        }
        
        logger.debug("deployScheduleTask {} return with {}",agentId,returnMessage);
        return returnMessage;
    }

    @Override
    public List<byte[]> sendInstallFileContent(String id) throws RemoteException {
        logger.debug("sendInstallFileContent {} ...",id);
        return FileInstallCache.fetchFileContent(id);
    }

    /**
     * Deploys one fixed SchedulePolicy through the list form of DeployAmp.deployAmpSchedule and
     * returns its result.
     */
    @Override
    public String testFileSend() throws RemoteException {
        List<SchedulePolicy> list = new ArrayList<SchedulePolicy>();
        list.add(new SchedulePolicy("AGENT01","wgmtest","1","1","1","10,30,50 * * * * *"));
        
        return DeployAmp.deployAmpSchedule(list);
    }

	@Override
	public String upgradeAgent(String agentId) throws RemoteException {
		logger.debug("upgradeAgent {}",agentId);
		String result = DeployAmp.upgradeAgent(agentId);
		logger.debug("upgradeAgent {}, return with {}",agentId,result);
		return result;
	}

	/**
	 * Dispatches on the operation name. Only "send-agent-file" is handled, by passing params to
	 * DeployAmp.sendAgentFile; any other name leaves "99:Unknown Operation <name>" under "result".
	 * A null operation throws NullPointerException.
	 */
	@Override
	public Map execute(String operation, Map params) throws RemoteException {
		Map map = new HashMap();
		map.put("result", "99:Unknown Operation "+operation);
		
		if (operation.equals("send-agent-file")) {
			map.put("result", DeployAmp.sendAgentFile(params));
		}
		
		return map;
	}
    
    /**
     * Accepts every registration with true and keeps nothing from serverInstance.
     */
    @Override
    public boolean registerServer(AvmonServerConfig serverInstance)
            throws RemoteException {
        return true;
    }

    @Override
    public AvmonServerConfig queryAlarmServer() throws RemoteException {
        return AvmonServerStore.getAlarmServer();
    }

	@Override
	public List<AvmonServerConfig> getAvmonServerList() throws RemoteException {
		return AvmonServerStore.getAvmonServerList();
	}

	@Override
	public List<String> queryNewAlarmIdList(Date d) throws RemoteException {
		return AlarmStore.queryNewAlarmIdList(d);
	}

	/**
	 * MoCache returns a map keyed by MO id for the CI names and KPI code. Each active alarm is
	 * passed through AlarmStore.copy, and the MO id on that copy is replaced by the map's value
	 * for it.
	 */
	@Override
	public List<Alarm> getHighAlertByCi(List<String> ciNameList,String ciKpiCode) throws RemoteException {
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		List<Alarm> list = AlarmStore.getActiveAlarmList(moList.keySet(),1);
		List<Alarm> result = new LinkedList<Alarm>();
		for(Alarm alarm:list){
			Alarm a = AlarmStore.copy(alarm);
			result.add(a);
			a.setMoId(moList.get(a.getMoId()));
		}
		// The two sorts depend on Collections.sort being stable. The grade sort, highest grade
		// first, keeps this newest-first order among equal grades, so grade 3 (older), grade 3
		// (newer) and grade 1 come out as 3 newer, 3 older, 1.
		Collections.sort(result, new Comparator<Alarm> ( ){
            @Override
            public int compare(Alarm a, Alarm b) {
              // Negating compareTo turns ascending time order into newest first.
              return -a.getFirstOccurTime().compareTo(b.getFirstOccurTime()) ;
            }
         });
		Collections.sort(result, new Comparator<Alarm>(){
			@Override
			public int compare(Alarm a, Alarm b) {
				return b.getGrade()-a.getGrade();
			}
		});
		return result;
	}

	/**
	 * Reads active alarms in the time range for every MO matched to the CI, sorted newest first by
	 * first occurrence. With no match, the empty list is returned.
	 */
	@Override
	public List<Alarm> getAlertByCi(String ciName,String ciKpiCode, Date beginTime,Date endTime)
			throws RemoteException {
		List<Alarm> list = new LinkedList<Alarm>();
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		if (moList.size()>0) {
			list = AlarmStore.getActiveAlarmList(moList.keySet(), beginTime,endTime);
		}
		Collections.sort(list, new Comparator<Alarm> ( ){
                    @Override
                    public int compare(Alarm a, Alarm b) {
                      return -a.getFirstOccurTime().compareTo(b.getFirstOccurTime()) ;
                    }
		 });
		return list;
	}

	@Override
	public List<KpiInfo> getKpiDefine() throws RemoteException {
		return AmpCache.getKpiInfoList();
	}

	/**
	 * Reads the current event from KpiDataCacheService for the first matched MO, with a null
	 * instance. When no MO matches, it logs a warning and returns null rather than an empty
	 * result.
	 */
	@Override
	public KpiEvent getCurKpi(String ciName,String ciKpiCode,String viewKpiCode) {
		logger.debug(String.format("getCurKpi(ciName=%s,ciKpiCode=%s,viewKpiCode=%s)..",ciName,ciKpiCode,viewKpiCode));
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		if(moList.size()>0){
			String moId = moList.keySet().iterator().next();
			logger.debug("found match moId={}.",moId);
			KpiEvent event = KpiDataCacheService.getKpiEvent(moId,viewKpiCode,null);
			logger.debug("getCurKpi return {}",event);
			return event;
		}
		logger.warn(String.format("Can not found MO with (ciName=%s,ciKpiCode=%s)..",ciName,ciKpiCode));
		return null;
	}

	/**
	 * Uses only the first MO id the map's iterator yields, so when several MOs match, the map's
	 * order decides which one is read. With no match, an empty list is returned.
	 */
	@Override
	public List<KpiEvent> getHisKpi(String ciName, String ciKpiCode,String viewKpiCode, Date beginTime, Date endTime)
			throws RemoteException {
		List<KpiEvent> list = new LinkedList<KpiEvent>();
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		if(moList.size()>0){
			String moId = moList.keySet().iterator().next();
			list = KpiDataStore.getHistoryKpiData(moId, viewKpiCode, beginTime, endTime);
		}
		return list;
	}


	/**
	 * Sorts the first matched MO's active alarms newest first and keeps at most rows of them.
	 */
	@Override
	public List<Alarm> getAlertByCi(String ciName, String ciKpiCode, int rows)
			throws RemoteException {
		List<Alarm> list = new LinkedList<Alarm>();
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		if (moList.size()>0) {
			list = AlarmStore.getActiveAlarmList(moList.keySet().iterator().next());
		}
		Collections.sort(list, new Comparator<Alarm> ( ){
            @Override
            public int compare(Alarm a, Alarm b) {
              return -a.getFirstOccurTime().compareTo(b.getFirstOccurTime()) ;
            }
		 });
		
		if (list.size()>rows) {
			// Copying the subList view into a new ArrayList gives a list that no longer refers to
			// the full list. A negative rows makes subList throw IndexOutOfBoundsException, and a
			// rows of 0 gives an empty list.
			list = new ArrayList<Alarm>(list.subList(0, rows));
		}
		
		return list;
	}


	@Override
	public KpiEvent getKpiEvent(String moId, String kpiCode, String instance)
			throws RemoteException {
		return KpiDataCacheService.getKpiEvent(moId, kpiCode, instance);
	}


	/**
	 * Never returns null, because a missing cache entry becomes an empty list.
	 */
	@Override
	public List<KpiEvent> getKpiEventList(String moId, String kpiCode)
			throws RemoteException {
		List<KpiEvent> list = KpiDataCacheService.getKpiEventList(moId, kpiCode);
		if (list == null) {
			list = new ArrayList<KpiEvent>();
		}
		return list;
	}
	
	@Override
	public List<KpiEvent> getKpiEventList(String moId)
			throws RemoteException {
		List<KpiEvent> list = KpiDataCacheService.getKpiEventList(moId);
		if (list == null) {
			list = new ArrayList<KpiEvent>();
		}
		return list;
	}

	/**
	 * Passes the peer server's alarms to KpiServerManager, keyed by that server's id. The KPI,
	 * fetch and ownership calls below delegate to it the same way.
	 */
	@Override
	public void exchangeAlarms(String avmonServerId,List<Alarm> alarmList) throws RemoteException {
		KpiServerManager.exchangeAlarms(avmonServerId, alarmList);
	}

	@Override
	public void exchangeKpiEvents(String avmonServerId,List<KpiEvent> kpiList) throws RemoteException {
		KpiServerManager.exchangeKpiEvents(avmonServerId, kpiList);
	}

	@Override
	public List<KpiEvent> fetchKpiEvents(String avmonServerId)
			throws RemoteException {
		return KpiServerManager.fetchKpiEvents(avmonServerId);
	}

	@Override
	public List<Alarm> fetchAlarms(String avmonServerId) throws RemoteException {
		return KpiServerManager.fetchAlarms(avmonServerId);
	}

	@Override
	public boolean applyMoOwner(String avmonServerId, String moId)
			throws RemoteException {
		return KpiServerManager.applyMoOwner(avmonServerId, moId);
	}

	/**
	 * Tries to save the KPI cache to its file first, and a failure there is logged without
	 * stopping the shutdown. System.exit(0) ends the JVM, so the call never returns normally to
	 * the remote caller.
	 */
	@Override
	public void stopServer() throws RemoteException {
		logger.warn("shutdown server ...");
		try {
			KpiDataCache.saveToCacheFile();
		}catch(Exception e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
		logger.warn("avmon server has been shutdown.");
		System.exit(0);
	}

	@Override
	public Map<String, AvmonServerConfig> getMoServerMap()
			throws RemoteException {
		return KpiServerManager.getMoList();
	}

	/**
	 * Counts active alarms of the first matched MO, giving 0 when no MO matches.
	 */
	@Override
	public int getAlertCountByCi(String ciName, String kpiCode)
			throws RemoteException {
		int alarmCount = 0;
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, kpiCode);
		if (moList.size()>0) {
			alarmCount = AlarmStore.getActiveAlarmCount(moList.keySet().iterator().next());
		}
		return alarmCount;
	}

	/**
	 * Returns null, not an empty map, when no MO matches.
	 */
	@Override
	public Map<String,Integer> getAlertLevelCountByCi(String ciName, String kpiCode)
			throws RemoteException {
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, kpiCode);
		if (moList.size()>0) {
			return AlarmStore.getActiveAlarmCountByLevel(moList.keySet().iterator().next());
		}
		return null;
	}

	/**
	 * Lists the cached events for all instances of viewKpiCode on the first matched MO. Returns
	 * null when no MO matches; otherwise it returns whatever KpiDataCacheService gives, unlike the
	 * getKpiEventList methods, which turn a null from it into an empty list.
	 */
	@Override
	public List<KpiEvent> getCurInstanceKpi(String ciName, String ciKpiCode,String viewKpiCode) {
		List<String> ciNameList = new ArrayList<String>();
		ciNameList.add(ciName);
		
		Map<String,String> moList = MoCache.getMoByKpiValue(ciNameList, ciKpiCode);
		if(moList.size()>0){
			String moId = moList.keySet().iterator().next();
			return KpiDataCacheService.getKpiEventList(moId,viewKpiCode);
		}
		
		return null;
	}
}
