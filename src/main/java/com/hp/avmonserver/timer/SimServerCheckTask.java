/*
 * Watches a SIM server through the alarms it reports about itself. Each run looks up the newest
 * alarm for the configured address whose title matches "sim%(address)%". If that alarm is older
 * than timeWindowMinutes, the run pushes a new grade-4 alarm about the server to the "eventServer"
 * bean's event manager.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

public class SimServerCheckTask extends BaseTask {


	public String getSimServerAddress() {
		return simServerAddress;
	}

	public void setSimServerAddress(String simServerAddress) {
		this.simServerAddress = simServerAddress;
	}

	/**
	 * Silence limit in minutes before the server is treated as unhealthy.
	 */
	private int timeWindowMinutes = 1500;

	private String simServerAddress = "";

	public void runTask() {
		// The configured address serves as the managed-object id in the lookup and in the raised
		// alarm.
		String moId = simServerAddress; 
		if (!checkSimServer(moId)) {
			generateAlarmForNotifyZhanHua(moId);
		}
	}

	/**
	 * Builds a fresh alarm with a random UUID and both occurrence times set to now. A failure
	 * while submitting it is only logged, so the run ends normally.
	 */
	private void generateAlarmForNotifyZhanHua(String moId) {
		Alarm alarm = new Alarm();
		alarm.setId(UUID.randomUUID().toString());
		String content = "sim服务器(" + moId + ")自身检测，状态异常！";
		alarm.setOriginalContent(content);
		alarm.setContent(content);
		alarm.setGrade(4);
		alarm.setMoId(moId);
		alarm.setFirstOccurTime(new Date());
		alarm.setLastOccurTime(new Date());
		alarm.setKpiCode("");
		alarm.setOccurTimes(1);
		alarm.setTitle(content);
		alarm.setStatus(0);
		alarm.setInstance("");
		alarm.setSource("01");
		alarm.setSolutionType("");

		EventServer server = (EventServer) SpringContainer
				.getBean("eventServer");
		try {
			server.getEventManager().newAlarmEvent(alarm);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

	}

	public int getTimeWindowMinutes() {
		return timeWindowMinutes;
	}

	public void setTimeWindowMinutes(int timeWindowMinutes) {
		this.timeWindowMinutes = timeWindowMinutes;
	}

	/**
	 * Returns true when no alarm is older than the window. MAX over no rows yields one row holding
	 * null, so a server with no matching alarms is treated as healthy.
	 */
	private boolean checkSimServer(String moId) {
		// This local template comes from DBUtils and hides the inherited jdbcTemplate field.
		JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
		String sql = "select max(first_occur_time) as ALARMTIME from tf_avmon_alarm_data "
				+ "where mo_id=? and title like ?";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql,
				moId, "sim%(" + moId + ")%");
		if (list != null && list.size() > 0) {
			Date lastMessageTime = (Date) list.get(0).get("ALARMTIME");
			if (lastMessageTime != null) {
				long elapsed = new Date().getTime() - lastMessageTime.getTime();
				// With the default 1500 minutes the limit is 90,000,000 ms (25 hours).
				if (elapsed > (60000L * timeWindowMinutes))
					return false;
			}
		}
		return true;
	}
}
