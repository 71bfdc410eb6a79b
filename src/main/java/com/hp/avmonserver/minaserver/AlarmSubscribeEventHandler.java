/*
 * Handles text messages from alarm subscribers, each a JSON object of string fields. A message
 * either registers alarm and heartbeat template files on the session, or acknowledges or closes an
 * alarm found by id. Acknowledging and closing both fill the alarm's handler, time and solution,
 * record a comment in AlarmStore and pass the alarm to the EventManager. A message ending in
 * "quit" closes the connection at once.
 */
package com.hp.avmonserver.minaserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.store.AlarmStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 告警订阅监听逻辑处理类
 */
public class AlarmSubscribeEventHandler extends IoHandlerAdapter {

	@Autowired
	private EventManager eventManager;
	private static final Logger logger = LoggerFactory.getLogger(AlarmSubscribeEventHandler.class);

	private static final String CONTENT_TYPE = "1";

	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		try {
			// The message is expected as a decoded String; any other type throws into the catch,
			// which logs only the exception message.
			String str = (String) message;
			logger.debug("UIP-MSG:{}", str);
			// close(true) closes immediately without flushing pending writes, so the quitting
			// client gets no reply.
			if (str.endsWith("quit")) {
				session.close(true);
				return;
			}
			if (!StringUtils.isEmpty(str)) {
				Gson gson = new Gson();
				Map<String, String> receivedMap = gson.fromJson(str, new TypeToken<Map<String, String>>() {
				}.getType());

				String alarmTemplateFile = receivedMap.get("template-file");
				String heartbeatTemplateFile = receivedMap.get("heartbeat-file");

				String alarmId = receivedMap.get("alarmid");
				String status = receivedMap.get("status");
				String userId = receivedMap.get("handler");
				String content = receivedMap.get("comment");
				String time = receivedMap.get("time");
				// If it is for subscription registration, then keep the templates in the session
				if (alarmTemplateFile != null && !alarmTemplateFile.equals("")) {
					session.setAttribute("alarmTemplateFile",alarmTemplateFile) ;
					session.setAttribute("heartbeatTemplateFile", heartbeatTemplateFile) ;
				} else if (!StringUtils.isEmpty(alarmId) ) {
					Alarm alarm = AlarmStore.getAlarmById(alarmId);
					if (alarm != null) {
						// The pattern accepts one- or two-digit month and day; a missing time
						// falls back to now, while a badly formatted one throws and drops the
						// whole message.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
						Date receivedDate = null;
						if (!StringUtils.isEmpty(time)) {
							receivedDate = sdf.parse(time);
						} else {
							receivedDate = new Date();
						}
						// Status 1 acknowledges, updating the alarm event before adding the
						// comment; status 9 closes, also filling the acknowledge fields and adding
						// the comment before closeAlarm; any other status is ignored.
						if ("1".equals(status)) {
							// 告警确认
							alarm.setStatus(1);
							alarm.setAknowledgeBy(userId);
							alarm.setAknowledgeTime(receivedDate);
							alarm.setSolution(content);
							alarm.setTaskId("1");
							// 更新事件状态
							eventManager.updateAlarmEvent(alarm);
							AlarmStore.addAlarmComments(alarmId, userId, content, CONTENT_TYPE);
						} else if ("9".equals(status)) {
							// 告警关闭
							alarm.setCloseBy(userId);
							alarm.setCloseTime(receivedDate);
							alarm.setSolution(content);
							alarm.setSolutionType(CONTENT_TYPE);
							alarm.setAknowledgeBy(userId);
							alarm.setAknowledgeTime(receivedDate);
							alarm.setSolution(content);
							alarm.setTaskId("1");
							AlarmStore.addAlarmComments(alarmId, userId, content, CONTENT_TYPE);
							eventManager.closeAlarm(alarm);
						}
					} else {
						logger.warn("can not find alarm with id={}",alarmId);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		logger.debug("ase-sessionClosed");
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);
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
		// 设置会话配置信息
		SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
		cfg.setUseReadOperation(false);
		cfg.setWriteTimeout(30);
		// Unlike the agent sockets, keep-alive is on and no idle time is set here.
		cfg.setKeepAlive(true);
		cfg.setSoLinger(0);
		cfg.setTcpNoDelay(true);
	}

}
