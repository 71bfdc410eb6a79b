/*
 * Sends keep-alive messages to every session of the alarm-subscription acceptor when the link has
 * been idle. The static lastHeartBeatTime is shared by all instances and is reset both by
 * updateHeartBeat and by each heartbeat sent. Each session names its own template resource, which
 * is loaded once, cached by file name, and has {COUNTER} replaced by the running heartbeat count.
 */
package com.hp.avmonserver.timer;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UipHeartBeatTask extends BaseTask {
	/**
	 * Static, so that updateHeartBeat can mark activity without a reference to the task.
	 */
	private static long lastHeartBeatTime = 0;

	private int heartBeatSeconds = 60;

	/**
	 * Rises by one per heartbeat round, not per session, so every session receives the same number
	 * in a given round.
	 */
	private long counter = 0;

	private Map<String, String> alarmHeartbeatTemplateMap = new HashMap<String, String>();

	protected static Logger log = LoggerFactory
			.getLogger(UipHeartBeatTask.class);
	
	static public void updateHeartBeat() {
		lastHeartBeatTime = System.currentTimeMillis();
	}
	
	public int getHeartBeatSeconds() {
		return heartBeatSeconds;
	}

	public void setHeartBeatSeconds(int heartBeatSeconds) {
		this.heartBeatSeconds = heartBeatSeconds;
	}

	public void runTask() {
		// With the default 60 seconds, a heartbeat goes out only when more than 60,000 ms have
		// passed since the last recorded activity or heartbeat. Frequent updateHeartBeat calls
		// therefore suppress heartbeats entirely.
		if (System.currentTimeMillis() - lastHeartBeatTime > heartBeatSeconds * 1000) {
			lastHeartBeatTime = System.currentTimeMillis();
			counter++;
			logger.debug(
					"send heart-beat message to uip connection,connection-count={}",
					EventServer.acceptorForAlarmSubscribe
							.getManagedSessionCount());
			for (IoSession session : EventServer.acceptorForAlarmSubscribe
					.getManagedSessions().values()) {
				// Sessions without this attribute receive the fixed "not specified" text instead
				// of a template.
				String heartbeatTemplateFile = (String) session
						.getAttribute("heartbeatTemplateFile");
				String hbMsg = convertToHeartbeatStr(heartbeatTemplateFile);
				session.write(hbMsg);
				logger.debug("send done.");
			}
		}

	}

	private String getSubscribeAlarmHeartbeatTemplate(String templateFile) {
		if (StringUtil.isBlank(templateFile))
			return "Heartbeat-Template File Not Specificed in current Connection!";

		// A cached blank value counts as a miss, so an empty template file is read again on every
		// call.
		String template = alarmHeartbeatTemplateMap.get(templateFile);
		if (StringUtil.isBlank(template)) {
			try {
				// A missing resource gives a null stream and fails here; the catch then caches the
				// "file not found" text, so later rounds send that text without retrying.
				InputStream in = UipHeartBeatTask.class
						.getResourceAsStream("/" + templateFile);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						in));
				template = "";
				String line = "";
				while ((line = br.readLine()) != null) {
					// Each line is rejoined with "\n" whatever the file's own line endings were.
					template = template + line + "\n";
				}
				br.close();
				alarmHeartbeatTemplateMap.put(templateFile, template);
				return template;
			} catch (Exception e) {
				template = "file not found! filename=" + templateFile;
				alarmHeartbeatTemplateMap.put(templateFile, template);
				log.error(AvmonUtils.fullErrorMessage(e));
			}
		}
		return template;
	}
	
	private String convertToHeartbeatStr(String heartbeatTemplateFile) {		
		String str = getSubscribeAlarmHeartbeatTemplate(heartbeatTemplateFile);
		// Every occurrence of {COUNTER} is replaced.
		str = str.replaceAll("\\{COUNTER\\}", String.valueOf(counter));
		return str;
	}
}
