/*
 * Pushes alarm text to every session connected on EventServer's alarm-subscribe acceptor, both
 * when an alarm is raised and when it is closed. Each session's text comes from the template file
 * named by its alarmTemplateFile attribute. getSubscribeAlarmTemplate loads and caches that
 * template from the classpath, and convertToAlarmStr fills its {NAME} placeholders from the alarm
 * and its MO. Every write also refreshes UipHeartBeatTask's heartbeat, and updates send nothing.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.timer.UipHeartBeatTask;
import com.hp.avmonserver.utils.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 通过Mina ，向UIP发送告警信息
 * 
 */
public class SubscribeAlarmHandler extends AlarmEventHandler{

	@Autowired 
    @Qualifier("jdbcTemplate") 
	private JdbcTemplate jdbcTemplate;

	protected static Logger log = AlarmLog.getLogger();
	
	private String charset ;
	
	public String getCharset() {
		return charset;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * 将告警对象转换为告警String
	 * @param alarm
	 * @return
	 */
	private String convertToAlarmStr(String templateFile, Alarm alarm){
		// A new SimpleDateFormat is made on each call so that no instance is shared, because the
		// class is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The MO must be in MoCache for the alarm's moId, since mo is used without a null check. A
		// missing hostName or ip becomes an empty string.
		MO mo = MoCache.getMoById(alarm.getMoId());	
		String hostName = mo.getAttr("hostName");
		String ipAddr = mo.getAttr("ip");

		hostName = (hostName==null?"":hostName);
		ipAddr = (ipAddr==null?"":ipAddr);
		String alarmStr = getSubscribeAlarmTemplate(templateFile); // 此时为模板文件的内容

		// Each value goes in as it is, '$' and '\' included. CONTENT, ID and MOID skip dealNull and
		// must not be null.
		alarmStr = alarmStr.replace("{TITLE}", StringUtil.dealNull(alarm.getTitle() ));
		alarmStr = alarmStr.replace("{CONTENT}", alarm.getContent());
		alarmStr = alarmStr.replace("{IP}", StringUtil.dealNull(ipAddr));
		alarmStr = alarmStr.replace("{HOSTNAME}", StringUtil.dealNull(hostName));
		alarmStr = alarmStr.replace("{ID}", alarm.getId());
		alarmStr = alarmStr.replace("{ALARMTIME}", sdf.format(alarm.getLastOccurTime()));
		
		alarmStr = alarmStr.replace("{INSTANCE}", StringUtil.dealNull(alarm.getInstance()));
		alarmStr = alarmStr.replace("{MOID}", alarm.getMoId());		
		alarmStr = alarmStr.replace("{KPICODE}", StringUtil.dealNull(alarm.getKpiCode()));		
		alarmStr = alarmStr.replace("{ALARMLEVEL}", String.valueOf(alarm.getGrade()));		
		alarmStr = alarmStr.replace("{STATUS}", String.valueOf(alarm.getStatus()));		
		
		// Each MO attribute then fills the placeholder of its name in upper case, so an attribute
		// named location fills {LOCATION}. Placeholders already filled above, such as {IP} or
		// {HOSTNAME}, are gone by this point, so attributes with those names change nothing.
		Iterator<String> iter = mo.getAttr().keySet().iterator();
		while(iter.hasNext()){
			String attrName = iter.next();
			String attrValue = mo.getAttr(attrName);
			if(attrValue ==null) attrValue = "";
			alarmStr = alarmStr.replace("{"+attrName.toUpperCase()+"}", attrValue);
		}
		
		return alarmStr;
	}
	
	/**
	 * 告警分发时通过传入的template文件名称读取template文件的内容 如果没有读到则改写template内容为filename字段提示内容
	 * @return
	 */
	private static Map<String,String> alarmTemplateMap = new HashMap<String,String>();	
	private String getSubscribeAlarmTemplate(String templateFile) {
		// A blank file name yields a fixed notice as the alarm text, and nothing is cached for it.
		if(StringUtil.isBlank(templateFile)){
			return "Template File Not Specificed in current Connection!";
		}
		// The cache is static, so all instances share one map keyed by file name. An empty
		// template counts as not cached and is read again on the next call.
		String template = alarmTemplateMap.get(templateFile);
		if(StringUtil.isBlank(template)){
		    try {
			   // The file is read from the classpath root with the platform default charset, and
			   // each line ends in "\n". A missing resource gives a null stream, so the reader
			   // constructor throws and control lands in the catch.
			   InputStream in = SubscribeAlarmHandler.class.getResourceAsStream("/"+templateFile);			
			   BufferedReader br = new BufferedReader(new InputStreamReader(in));					
			   template = "";
			   String s="";
			   while((s=br.readLine())!=null){
				   template = template+s+"\n";
			   }
			   br.close();
			   alarmTemplateMap.put(templateFile, template);
			   return template;
		    } catch (Exception e) {
		    	// The error text is cached as the template, so later alarms for this file send it
		    	// without trying to read the file again.
		    	template = "file not found! filename=" + templateFile;
		    	alarmTemplateMap.put(templateFile, template);
		    	log.error(AvmonUtils.fullErrorMessage(e));
		    }
		}
		return template;
	}
	
	/**
	 * 新产生的告警向UIP推送
	 */
	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		log.debug("Prepare Send alarm for subscribe "+alarm);
		
		// Each session gets its own rendering, because each may name a different template.
		if(EventServer.acceptorForAlarmSubscribe.getManagedSessionCount() != 0){
			for (IoSession session : EventServer.acceptorForAlarmSubscribe.getManagedSessions().values()) {
				String templateFile = (String)session.getAttribute("alarmTemplateFile");
				String alarmXmlStr = convertToAlarmStr(templateFile,alarm);
				log.debug("sending alarm(for new) xml to UIP ({}).",alarmXmlStr );
				session.write(alarmXmlStr);
				UipHeartBeatTask.updateHeartBeat();
				log.debug("send to uip done.");
			}
			
		}else{
			log.debug("No subscriber connection found!");
		}
		// The method returns true whether or not any subscriber is connected.
		return true;
	}

	@Override
	public boolean onUpdateAlarmEvent(Alarm alarm) {
		//不需要更新
		return true;
	}

	/**
	 * 告警清除，向UIP推送
	 */
	@Override
	public boolean onCloseAlarmEvent(Alarm alarm) {
		// Comparing from the literal side lets an alarm with a null taskId through to be pushed.
		if(!"1".equals(alarm.getTaskId())){//taskId为"1"的告警不推送
			log.debug("prepare send alarm to UIP...");
			
			// This uses the same per-session rendering and heartbeat refresh as onNewAlarmEvent.
			if(EventServer.acceptorForAlarmSubscribe.getManagedSessionCount() != 0){
				for (IoSession session : EventServer.acceptorForAlarmSubscribe.getManagedSessions().values()) {
					String templateFile = (String)session.getAttribute("alarmTemplateFile");
					String alarmXmlStr = convertToAlarmStr(templateFile,alarm);
					log.debug("sending alarm(for close) xml to UIP ({}).",alarmXmlStr );
					session.write(alarmXmlStr);
					UipHeartBeatTask.updateHeartBeat();
					log.debug("send to uip done.");
				}
				
			}else{
				log.debug("no uip connection found!");
			}
		}
		return true;
	}
	
}
