/*
 * Receives agent data packages over MINA sessions and refreshes each agent's cache entry and
 * gateway address. It then parses each package body into parser objects, using a shared chain of
 * parser factories matched by type and version. Multi-page packages of type 10 are held in
 * DataPackageCache until page 0 arrives, then merged and parsed as one. Parsed agent objects go
 * into a static list, operation results become ResultMessage entries in ResultCache, and all other
 * objects go to the thread pool. The static write method goes the other way: it builds a send
 * package and writes it to the session whose remote IP matches the agent's gateway.
 */
package com.hp.avmonserver.minaserver;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.DataPackageCache;
import com.hp.avmonserver.cache.ResultCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.entity.ResultMessage;
import com.hp.avmonserver.event.manager.AvmonRuntime;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.base.ThreadPoolManager;
import com.hp.avmonserver.event.parser.entity.AgentObject;
import com.hp.avmonserver.event.parser.entity.CommandResultObject;
import com.hp.avmonserver.event.parser.entity.ResultObject;
import com.hp.avmonserver.minaserver.codec.DataPackageReceiveInfo;
import com.hp.avmonserver.minaserver.codec.DataPackageSendInfo;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件处理handler
 */
public class AgentEventHandler extends IoHandlerAdapter {
	/**
	 * Package types read from the config properties; processParserObject compares them numerically
	 * with the package type and, on a match, prepends them to each body so the type becomes its
	 * first field.
	 */
	private static String heartType = PropUtil.getString("config","avmon.protocol.package.heart.type");
	private static String handstakeType = PropUtil.getString("config","avmon.protocol.package.handstake.type");
	private EventManager eventManager;
	/**
	 * Static and shared by every handler instance; replaced with an empty list whenever a GA-type
	 * package arrives, then filled with AgentObjects parsed from later bodies and searched by
	 * getGateWayIp.
	 */
	private static List<AgentObject> agentObjectList ;
	/**
	 * Static so the static lookup methods can reach it; set through setParserChain, or fetched
	 * lazily from the eventServer bean on the first lookup while still null.
	 */
	private static List<AbstractParserFactory> parserChain;
	/**
	 * Created on the first received message rather than at construction.
	 */
	private ThreadPoolManager threadManager ;
	
	public EventManager getEventManager() {
		return eventManager;
	}
	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}
	public void setParserChain(List<AbstractParserFactory> parserChain) {
		AgentEventHandler.parserChain = parserChain;
	}
	public List<AbstractParserFactory> getParserChain() {
		return parserChain;
	}
	
	@Override
	public void sessionCreated(IoSession session) throws Exception {
		super.sessionCreated(session);
		// 设置会话配置信息
		SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
		cfg.setUseReadOperation(false);
		cfg.setWriteTimeout(30);
		cfg.setKeepAlive(false);
		cfg.setSoLinger(0);
		cfg.setIdleTime(IdleStatus.BOTH_IDLE, 30);
		cfg.setTcpNoDelay(true);
		cfg.setReadBufferSize(10240);
		cfg.setReceiveBufferSize(10240);
	}

	private static final Logger logger = LoggerFactory.getLogger(AgentEventHandler.class);

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
        AvmonRuntime.incMessageCount();
        
    	if(threadManager == null){
    		threadManager = ThreadPoolManager.newInstance();  //初始化线程池，所有的消息通过线程分发处理；
    	}
		DataPackageReceiveInfo receiveInfo = null ;
		try {
			// Anything other than a decoded DataPackageReceiveInfo is dropped without a log entry.
			if (message == null || !(message instanceof DataPackageReceiveInfo)) {
				return;
			}
			receiveInfo = (DataPackageReceiveInfo) message;
			String bodyMsg = new String(receiveInfo.getPackageBody());
			bodyMsg = "body=(" + bodyMsg + ")" ;
			logger.debug(String.format("MESSAGE:(PT=%d,Agent=%s) %s", receiveInfo.getPackageType(),
					receiveInfo.getAgentId(), bodyMsg));
			//获取网关地址
			onDataArrived(receiveInfo,session) ;
			
			//多页数据包先缓存起来，等序号为0的包到达后合并解析；
			if(receiveInfo.getPackageNo()!=0&&receiveInfo.getPackageType()==10){
				// Pages other than 0 only update the agent state and are cached, not parsed; for
				// example pages 2 and 1 return here, and page 0 is then merged with them below.
				DataPackageCache.cachePackageBody(receiveInfo);
				return ;
			}
			if(receiveInfo.getPackageType()==10&&receiveInfo.getPackageNo()==0){
				receiveInfo = DataPackageCache.mergePackageBody(receiveInfo);
			}
			//收到GA类型的包时重建agent列表
			if(receiveInfo.getPackageType()== Short.valueOf(Constrains.PROTOCOL_GA_TYPE)){
				agentObjectList = new ArrayList<AgentObject>();
			}
			List<ParserObject> listObject = processParserObject(receiveInfo) ;
			// AgentObjects stay in memory, ResultObject and CommandResultObject update the pending
			// operation result on this thread, and every other object is processed asynchronously
			// by the pool.
			for(ParserObject object :listObject){
				if(object instanceof AgentObject){
					agentObjectList.add((AgentObject)object);
				}else if(object instanceof ResultObject ||
						object instanceof CommandResultObject){ //UIP控制操作，构造同步状态结果
					genResultMessage(object);
				} else {
					threadManager.parserObjectHandler(object,eventManager); //通过线程池处理解析结果
				}
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed so the session stays open; the raw body is
			// logged too once the message was cast.
			logger.warn(AvmonUtils.fullErrorMessage(e));
			if(receiveInfo!=null) logger.warn("Error-Message-Format:{}",receiveInfo.getPackageBody());
		}
		
	}
	
	/**
	 *  数据包到达
	 * @param receiveInfo
	 * @param session 
	 */
	private void onDataArrived(DataPackageReceiveInfo receiveInfo, IoSession session) {
		// Packages from agents missing in AgentCache are only logged; no agent is created or saved
		// for them.
		Agent agent = AgentCache.getAgent(receiveInfo.getAgentId());
		if(agent==null) {
			logger.warn("AgentNotFound {}",receiveInfo.getAgentId());
		}
		else {
			// The session's remote address is the gateway the agent talks through; write later
			// matches sessions against this IP to route outgoing packages.
			InetSocketAddress gatewayAddress = (InetSocketAddress) session.getRemoteAddress();
			String gatewayIp = gatewayAddress.getAddress().getHostAddress();
			agent.setGatewayIp(gatewayIp);
			// Type 3 packages count as heartbeats and move only the heartbeat time; every other
			// type moves the update time, and either way the agent is marked status 1 and put back
			// into the cache.
			if(receiveInfo.getPackageType()==3) {
				agent.setLastHeartbeatTime(new Date());
				logger.debug("update lastheartbeattime for agent {}",receiveInfo.getAgentId());
			}else {
				agent.setLastUpdateTime(new Date()) ;
				logger.debug("update lastupdatetime for agent {}",receiveInfo.getAgentId());
			}
			agent.setAgentStatus(1) ;
			AgentCache.addAgentToCache(agent);
			
			// Database saves are throttled to one per agent per 60,000 ms: after a save at 0 ms, a
			// package at 59,000 ms skips it and one at 61,000 ms saves and resets the mark.
			if(System.currentTimeMillis() - agent.getLastSaveHeatbeatTime() > 1000*60 ) {
				agent.setLastSaveHeatbeatTime(System.currentTimeMillis());
				AgentCache.saveAgentStatusToDB(agent);
			}
		}
	}

	/**
	 * Builds a ResultMessage keyed by operation id (ResultObject) or command id
	 * (CommandResultObject) and stores it in ResultCache. Only an exact "SUCCESS" counts as
	 * success; any other text, including null or lowercase, becomes an unknown error. The else
	 * branch casts to CommandResultObject, so callers pass only these two types.
	 */
	private static void genResultMessage(ParserObject object) {
		ResultMessage messageResult = new ResultMessage();
		if(object instanceof ResultObject ){
			ResultObject result = (ResultObject)object;
			messageResult.setOperId(result.getOperId());
			messageResult.setStatus(ResultMessage.STATIC_RETURN);
			messageResult.setMessage(result.getMsg());
			if("SUCCESS".equals(result.getResult())){
				messageResult.setReturnType(ResultMessage.RETURN_TYPE_SUCCESS);
			}else{
				messageResult.setReturnType(ResultMessage.RETURN_TYPE_UNKNOWN_ERROR);
			}
		}else{
			CommandResultObject result = (CommandResultObject) object;
			messageResult.setOperId(result.getCmdId());
			messageResult.setStatus(ResultMessage.STATIC_RETURN);
			messageResult.setMessage(result.getMsg());
			if("SUCCESS".equals(result.getResult())){
				messageResult.setReturnType(ResultMessage.RETURN_TYPE_SUCCESS);
			}else{
				messageResult.setReturnType(ResultMessage.RETURN_TYPE_UNKNOWN_ERROR);
			}
		}
		ResultCache.updateResultMessage(messageResult);
		
	}
	
	/**
	 * 对消息体进行解析，支持批量消息解析
	 * @param receiveInfo
	 */
	private static List<ParserObject> processParserObject(DataPackageReceiveInfo receiveInfo){
		List<ParserObject> listObject = new ArrayList<ParserObject>();
		String packageBody = receiveInfo.getPackageBody();
		
		// One body may carry several messages joined by MESSAGE_SPLIT; each is parsed on its own,
		// so a bad message is logged and skipped without losing the others in the same package.
		String[] bodyArray = packageBody.split(Constrains.MESSAGE_SPLIT); //按消息分隔符拆分出多条信息；
		if(bodyArray!=null&&bodyArray.length>0){
			for(String body:bodyArray){  //每条消息内的字段再按字段分隔符拆分
				// Heartbeat and handshake bodies carry no type field, so the type plus "|" is
				// prepended to give them the same type-then-version layout as other messages.
				if(Short.parseShort(heartType) == receiveInfo.getPackageType()){
					body = heartType+"|"+body ; //心跳消息时，在消息前补充类型
				}else if(Short.parseShort(handstakeType) == receiveInfo.getPackageType()){
					body = handstakeType+"|"+body ; 
				}
				String[] bodyItemArray = body.split(Constrains.MESSAGE_ITEM_SPLIT) ;
				String pkgType = null ;
				String pkgVersion = null ;
				// Messages with fewer than two fields have no type and version and are skipped
				// without a log entry.
				if(bodyItemArray!=null&&bodyItemArray.length>=2){
					try {
						pkgType = bodyItemArray[0] ;  //第一个字段存储type
						pkgType = pkgType.replace("\n", "") ;
						pkgType = pkgType.replace("\r", "") ;
						// The type must be 1 to 4 characters after CR and LF are removed;
						// parseShort then normalises it, so "0010" becomes "10" to match the
						// factories' type strings. A non-numeric type throws into the catch below,
						// which logs it and moves to the next message.
						if(pkgType.length()>4||pkgType.length()==0){ //检查包类型
							logger.warn(String.format("Invalid Package Type %s，the package type should smaller than 10000 and bigger than 0 (body=%s)", pkgType ,body));
							continue ;
						}
						short shortTemp = Short.parseShort(pkgType) ; //去掉开头的0；
						pkgType = String.valueOf(shortTemp) ;
						pkgVersion = bodyItemArray[1] ; //第二个字段为version
						AbstractParserFactory factory = getAbstractParserFactory(pkgType,pkgVersion);
						// Factories are shared instances from parserChain holding per-call state,
						// so setting the body, parsing, setParserObject and afterParser run under
						// the factory's lock to keep another thread's body from slipping in
						// between.
						if(factory!=null) synchronized (factory) {
							factory.setPackageBody(body) ;
							ParserObject object = factory.parser() ;
							if(object==null) {
								if(shortTemp!=3){ //心跳消息无需提示解析错误；
									logger.warn("parser {} parse fault! body={}",factory.getClass().getName(),body);
								}
								continue;
							}
							
							// Header fields come from the outer package, so every message split
							// from one package gets the same package type, id, page number and
							// agent id.
							object.setPackageHeader(receiveInfo.getPackageHeader());
							object.setPackageType(receiveInfo.getPackageType());
							object.setPackageVersion(receiveInfo.getPackageVersion());
							object.setPackageId(receiveInfo.getPackageId());
							object.setPackageNo(receiveInfo.getPackageNo());
							object.setAgentId(receiveInfo.getAgentId());
							
							factory.setParserObject(object); 
							factory.afterParser();  //支持进一步计算
							listObject.add(object);
						}else{
							logger.error(String.format("(Agent=%s)Can not find parser for type=%s,version=%s，请检查类型与版本信息是否正确！(body=%s)",receiveInfo.getAgentId(),pkgType, pkgVersion ,body));
							continue;
						}
					} catch (Exception e) {
						logger.warn("Unknown Data Format {}", body);
						logger.warn(AvmonUtils.fullErrorMessage(e,7));
					}
				}
			} 
		}
		return listObject;
	}
	
	/**
	 * Linear scan returning the first factory whose type and version strings both equal the
	 * arguments exactly, e.g. type "10" matches only "10", not "010"; null when nothing matches or
	 * no chain is available.
	 */
	public static AbstractParserFactory getAbstractParserFactory(String type,String version){
		if(parserChain==null){
			EventServer server = (EventServer) SpringContainer.getBean("eventServer");
			parserChain = server.getParserChain();
		}
		if(parserChain!=null){
			AbstractParserFactory parserFactory = null ;
			if(parserChain!=null&&parserChain.size()>0){
				Iterator<AbstractParserFactory> iterator = parserChain.iterator() ;
				while(iterator.hasNext()){
					AbstractParserFactory parser = iterator.next();
					String parserType = parser.getPackageType() ;
					String parserVersion = parser.getPackageVersion() ;
					if(parserType.equals(type)&&parserVersion.equals(version)){
						parserFactory = parser ;
						break;
					}
				}
			}
			return parserFactory ;
		}
		return null ;
	}
	
	/**
	 * Sends a parser object to its agent and returns a status string whose two-digit prefix gives
	 * the outcome: 00 sent, 01 no session for the gateway, 02 agent unknown, 09 no factory,
	 * disconnected session or null input.
	 */
	public static String write(ParserObject parserObject){
		String WRITE_AGENT_OK = "00:Send Ok" ;
		String WRITE_AGENT_FAULT = "09:Unknown Error during sending data to agent %s";
		String WRITE_AGENT_FAULT_NO_GATEWAY_CONNECTION = "01:Gateway (%s) not found! for agent %s." ;
		String WRITE_AGENT_FAULT_AGENT_NOT_FOUND = "02:Agent %s not found!";
		
		String pkgType = null;
		String pkgVersion = null;
		AbstractParserFactory parserFactory = null ;
		if(parserObject!=null){
			pkgType = String.valueOf(parserObject.getPackageType()) ;
			pkgVersion = parserObject.getPackageVersion()  ;
			// The lookup key is the package type as a decimal string plus the version, the same
			// pair used when parsing.
			parserFactory = getAbstractParserFactory(pkgType,pkgVersion) ;
			if (parserFactory == null) {
				return String.format(WRITE_AGENT_FAULT, parserObject.getAgentId());
			}
			DataPackageSendInfo  sendInfo;
			synchronized (parserFactory) {
				parserFactory.setParserObject(parserObject);
				sendInfo = parserFactory.generalSendObj() ; //普通实现方式
			}
			
			Agent agent = AgentCache.getAgent(sendInfo.getAgentId());
			String gatewayIp = "127.0.0.1"; 
			if(agent!=null) {
				gatewayIp = agent.getGatewayIp();
				if(gatewayIp==null||"".equals(gatewayIp)){
					gatewayIp = "127.0.0.1";
					logger.warn("Use default gateway 127.0.0.1 for agent {}",sendInfo.getAgentId());
				}
				List<IoSession> sessions = EventServer.getSessionList();
				boolean broadcast = false ; //是否进行广播发送
				// The first session whose remote IP equals the gateway decides the result: if it
				// is connected it gets the package, otherwise 09 is returned without trying other
				// sessions with the same IP.
				for (IoSession session : sessions) {
					if(!broadcast){
						InetSocketAddress gatewayAddress = (InetSocketAddress) session
								.getRemoteAddress();
						String ip = gatewayAddress.getAddress()
								.getHostAddress();
						logger.debug("match gateway ip {}",ip);
						if (ip.equals(gatewayIp)) {
							if (session.isConnected()) {
								session.write(sendInfo);
								return WRITE_AGENT_OK;
							} else {
								return String.format(WRITE_AGENT_FAULT, sendInfo.getAgentId());
							}
						}
					}else{
						session.write(sendInfo);
					}
				}
				if(!broadcast){
					return String.format(WRITE_AGENT_FAULT_NO_GATEWAY_CONNECTION,agent.getGatewayIp(),sendInfo.getAgentId());
				}else{
					return WRITE_AGENT_OK ;
				}
			} else {
				logger.debug("Can not find the agent with id={}",sendInfo.getAgentId());
				return String.format(WRITE_AGENT_FAULT_AGENT_NOT_FOUND,sendInfo.getAgentId());
			}
		}else{
			// With no parser object there is no agent id, so the 09 message reads "null".
			return String.format(WRITE_AGENT_FAULT, (String) null);
		} 
		
	}
	
	/**
	 * 获取Agent对应的Gateway的Ip地址；
	 * @param sendInfo
	 * @return
	 */
	private static String getGateWayIp(DataPackageSendInfo sendInfo){
		// Returns the gateway IP of the first AgentObject whose agent id equals the send
		// package's; null when the list was never built or no entry matches.
		String gatewayIp = "" ;
		//从已解析的结果集中获取Agent发送消息时对应的网关地址
		if(agentObjectList!=null){
			String sendToAgentId = sendInfo.getAgentId() ;
			Iterator<AgentObject> iterator = agentObjectList.iterator() ;
			while(iterator.hasNext()){
				AgentObject agentObj = iterator.next() ;
				if(sendToAgentId.equals(agentObj.getAgentId())){
					gatewayIp =  agentObj.getGatewayIp() ; //返回agent对应的网关IP；
					return gatewayIp ;
				}
			}
		}
		return null ;
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		session.close(false);
		logger.debug("sessionClosed");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
		logger.debug("Avmon Server sessionOpened");

	}

	/**
	 * Idle events arrive after the 30 second idle time set in sessionCreated but are ignored, so
	 * idle agent sessions are not closed here.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// 空闲时不做处理
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		// Errors are only logged together with the session description; the session is not closed
		// here.
		super.exceptionCaught(session, cause);
		logger.error("session :" + session);
		logger.error(AvmonUtils.fullErrorMessage(cause));
	}


}
