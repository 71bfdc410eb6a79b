/*
 * Keeps two indexes of the same Alarm objects in step: one by alarm id and one by MO id, then by
 * alarm id. init replaces both with the table's non-closed rows. newAlarm inserts the row and then
 * caches it. updateAlarm writes the row and re-caches it, or hands status 9 to closeAlarm, which
 * writes the row and drops it from both maps. The active lists read only the cache, while
 * getAlarmById and the DB auto-close query fall back to the table.
 */
package com.hp.avmonserver.store;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current alarms (status other than 9), held in memory by id and by MO and written through to
 * tf_avmon_alarm_data; comments go to tf_avmon_alarm_comments. The lists it returns are new lists
 * of the cached alarms themselves.
 */
public class AlarmStore {
	private static final Logger logger = LoggerFactory.getLogger(AlarmStore.class);

	/**
	 * alarm_id must stay first: substring(9) cuts exactly "alarm_id," (8 letters and a comma),
	 * leaving the 23 columns that values() lists before the id.
	 */
	private static final String COLUMNS = "alarm_id,mo_id,title,content,original_content,current_grade,status,occur_times,"
			+ "first_occur_time,last_occur_time,kpi_code,instance,source,source_type,source_ip,agent_ip,code,task_id,"
			+ "solution,solution_type,aknowledge_by,aknowledge_time,close_by,close_time";

	/**
	 * Both maps and each inner MO map are ConcurrentHashMaps, so readers can iterate while other
	 * threads add or remove alarms.
	 */
	private static Map<String, Alarm> alarmsById = new ConcurrentHashMap<String, Alarm>();
	private static Map<String, Map<String, Alarm>> alarmsByMo = new ConcurrentHashMap<String, Map<String, Alarm>>();

	/**
	 * Loads every alarm that is not closed.
	 */
	public static void init() {
		alarmsById.clear();
		alarmsByMo.clear();
		// Status 9 marks a closed alarm; only the others are cached.
		for (Alarm a : query("where status<>9")) {
			cache(a);
		}
		logger.info("{} active alarms loaded", alarmsById.size());
	}

	/**
	 * where is pasted into the SQL as text, and args are bound to its placeholders; the upper-case
	 * keys work because Spring's column maps ignore case.
	 */
	private static List<Alarm> query(String where, Object... args) {
		List<Alarm> list = new LinkedList<Alarm>();
		for (Map<String, Object> m : DBUtils.getJdbcTemplate()
				.queryForList("select " + COLUMNS + " from tf_avmon_alarm_data " + where, args)) {
			Alarm a = new Alarm();
			a.setId((String) m.get("ALARM_ID"));
			a.setMoId((String) m.get("MO_ID"));
			a.setTitle((String) m.get("TITLE"));
			a.setContent((String) m.get("CONTENT"));
			a.setOriginalContent((String) m.get("ORIGINAL_CONTENT"));
			// A null column becomes 0 through toInt.
			a.setGrade(DBUtils.toInt(m.get("CURRENT_GRADE")));
			a.setStatus(DBUtils.toInt(m.get("STATUS")));
			a.setOccurTimes(DBUtils.toInt(m.get("OCCUR_TIMES")));
			a.setFirstOccurTime((Date) m.get("FIRST_OCCUR_TIME"));
			a.setLastOccurTime((Date) m.get("LAST_OCCUR_TIME"));
			a.setKpiCode((String) m.get("KPI_CODE"));
			a.setInstance((String) m.get("INSTANCE"));
			a.setSource((String) m.get("SOURCE"));
			a.setSourceType((String) m.get("SOURCE_TYPE"));
			a.setSourceIp((String) m.get("SOURCE_IP"));
			a.setAgentIp((String) m.get("AGENT_IP"));
			a.setCode((String) m.get("CODE"));
			a.setTaskId((String) m.get("TASK_ID"));
			a.setSolution((String) m.get("SOLUTION"));
			a.setSolutionType((String) m.get("SOLUTION_TYPE"));
			a.setAknowledgeBy((String) m.get("AKNOWLEDGE_BY"));
			a.setAknowledgeTime((Date) m.get("AKNOWLEDGE_TIME"));
			a.setCloseBy((String) m.get("CLOSE_BY"));
			a.setCloseTime((Date) m.get("CLOSE_TIME"));
			list.add(a);
		}
		return list;
	}

	/**
	 * The order is COLUMNS without alarm_id, then the id, so the same array fits the insert's
	 * "...,alarm_id" column list and the update's "where alarm_id=?"; 24 values in all.
	 */
	private static Object[] values(Alarm a) {
		return new Object[] { a.getMoId(), a.getTitle(), a.getContent(), a.getOriginalContent(), a.getGrade(),
				a.getStatus(), a.getOccurTimes(), a.getFirstOccurTime(), a.getLastOccurTime(), a.getKpiCode(),
				a.getInstance(), a.getSource(), a.getSourceType(), a.getSourceIp(), a.getAgentIp(), a.getCode(),
				a.getTaskId(), a.getSolution(), a.getSolutionType(), a.getAknowledgeBy(), a.getAknowledgeTime(),
				a.getCloseBy(), a.getCloseTime(), a.getId() };
	}

	/**
	 * The inner map is created under a lock, rechecked inside it. Without the recheck, two threads
	 * caching the first alarms of one MO could each put a fresh map, and one alarm would be lost.
	 */
	private static void cache(Alarm a) {
		alarmsById.put(a.getId(), a);
		Map<String, Alarm> map = alarmsByMo.get(a.getMoId());
		if (map == null) {
			synchronized (alarmsByMo) {
				map = alarmsByMo.get(a.getMoId());
				if (map == null) {
					map = new ConcurrentHashMap<String, Alarm>();
					alarmsByMo.put(a.getMoId(), map);
				}
			}
		}
		map.put(a.getId(), a);
	}

	/**
	 * The MO's inner map stays in place even when it becomes empty.
	 */
	public static void removeAlarmFromCache(Alarm a) {
		alarmsById.remove(a.getId());
		Map<String, Alarm> map = alarmsByMo.get(a.getMoId());
		if (map != null) {
			map.remove(a.getId());
		}
	}

	public static void newAlarm(Alarm a) {
		// The insert runs first and its exception is not caught, so a failed insert leaves the
		// cache unchanged.
		DBUtils.getJdbcTemplate().update("insert into tf_avmon_alarm_data(" + COLUMNS.substring(9)
				+ ",alarm_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", values(a));
		cache(a);
	}

	/**
	 * Writes the alarm's fields; an alarm with status 9 is closed.
	 */
	public static void updateAlarm(Alarm a) {
		if (a.getStatus() == 9) {
			closeAlarm(a);
			return;
		}
		// write logs failures instead of throwing, so the cache is refreshed even when the row was
		// not updated.
		write(a);
		removeAlarmFromCache(a);
		cache(a);
	}

	public static void closeAlarm(Alarm a) {
		a.setStatus(9);
		write(a);
		removeAlarmFromCache(a);
	}

	private static void write(Alarm a) {
		try {
			// replaceAll turns each comma into "=?,", and "=?" is appended after the last column,
			// giving "mo_id=?,title=?,...,close_time=? where alarm_id=?".
			DBUtils.getJdbcTemplate().update("update tf_avmon_alarm_data set " + COLUMNS.substring(9).replaceAll(",", "=?,")
					+ "=? where alarm_id=?", values(a));
		} catch (Exception e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
	}

	/**
	 * A current alarm, from the cache or else from the table; null when there is none.
	 */
	public static Alarm getAlarmById(String alarmId) {
		Alarm a = alarmsById.get(alarmId);
		if (a == null) {
			// A miss in the cache, for example an alarm another process inserted, is looked up in
			// the table, and a non-closed row found there is cached.
			List<Alarm> list = query("where alarm_id=? and status<>9", alarmId);
			if (list.isEmpty()) {
				return null;
			}
			a = list.get(0);
			cache(a);
		}
		return a;
	}

	public static void addAlarmComments(String alarmId, String userId, String content, String contentType) {
		try {
			DBUtils.getJdbcTemplate().update(
					"insert into tf_avmon_alarm_comments(alarm_id,user_id,content,content_type) values(?,?,?,?)",
					alarmId, userId, content, contentType);
		} catch (Exception e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
	}

	/**
	 * Ids of the alarms first seen after d.
	 */
	public static List<String> queryNewAlarmIdList(Date d) {
		// Status is not filtered, so closed alarms count too; the comparison is strict, so an
		// alarm first seen exactly at d is left out.
		return DBUtils.getJdbcTemplate().queryForList(
				"select alarm_id from tf_avmon_alarm_data where first_occur_time > ? order by first_occur_time", String.class, d);
	}

	public static List<Alarm> getActiveAlarmList(String moId) {
		Map<String, Alarm> map = alarmsByMo.get(moId);
		// The list is new, but its elements are the cached alarms, so changing one changes the
		// cache.
		return map == null ? new LinkedList<Alarm>() : new LinkedList<Alarm>(map.values());
	}

	/**
	 * The current alarms of the MOs whose grade is at least minGrade.
	 */
	public static List<Alarm> getActiveAlarmList(Set<String> moIds, int minGrade) {
		List<Alarm> list = new LinkedList<Alarm>();
		for (String moId : moIds) {
			for (Alarm a : getActiveAlarmList(moId)) {
				if (a.getGrade() >= minGrade) {
					list.add(a);
				}
			}
		}
		return list;
	}

	/**
	 * The current alarms of the MOs first seen from beginTime to endTime; a null bound is open.
	 */
	public static List<Alarm> getActiveAlarmList(Set<String> moIds, Date beginTime, Date endTime) {
		List<Alarm> list = new LinkedList<Alarm>();
		for (String moId : moIds) {
			for (Alarm a : getActiveAlarmList(moId)) {
				Date t = a.getFirstOccurTime();
				// Both bounds are inclusive: with beginTime 10:00, an alarm first seen at 10:00:00
				// is kept.
				if ((beginTime == null || !t.before(beginTime)) && (endTime == null || !t.after(endTime))) {
					list.add(a);
				}
			}
		}
		return list;
	}

	public static int getActiveAlarmCount(String moId) {
		return getActiveAlarmList(moId).size();
	}

	/**
	 * The number of current alarms of the MO for each grade, keyed "1" to "5".
	 */
	public static Map<String, Integer> getActiveAlarmCountByLevel(String moId) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Grades 1 to 5 always appear, with 0 when there are none; an alarm graded outside that
		// range adds its own key, starting at 1.
		for (int grade = 1; grade <= 5; grade++) {
			map.put(String.valueOf(grade), 0);
		}
		for (Alarm a : getActiveAlarmList(moId)) {
			String grade = String.valueOf(a.getGrade());
			map.put(grade, map.containsKey(grade) ? map.get(grade) + 1 : 1);
		}
		return map;
	}

	public static Alarm copy(Alarm alarm) {
		Alarm a = new Alarm();
		try {
			// When the copy fails, the error is logged and the partly filled alarm is still
			// returned.
			PropertyUtils.copyProperties(a, alarm);
		} catch (Exception e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
		return a;
	}

	private static boolean olderThan(Alarm a, Date limit) {
		// The last occurrence wins, falling back to the first; an alarm with neither time is never
		// counted as old.
		Date t = a.getLastOccurTime() != null ? a.getLastOccurTime() : a.getFirstOccurTime();
		return t != null && t.before(limit);
	}

	/**
	 * Cached alarms last seen more than hours ago.
	 */
	public static List<Alarm> getActiveAlarmListForAutoCloseFromCache(int hours) {
		// The L literal makes the product a long: 1000 hours is 3,600,000,000 ms, which would
		// overflow an int.
		Date limit = new Date(System.currentTimeMillis() - hours * 3600000L);
		List<Alarm> list = new LinkedList<Alarm>();
		for (Alarm a : alarmsById.values()) {
			if (olderThan(a, limit)) {
				list.add(a);
			}
		}
		return list;
	}

	/**
	 * Stored alarms that are not closed and were last seen more than hours ago; cached ones are
	 * returned as the cached object.
	 */
	public static List<Alarm> getActiveAlarmListForAutoCloseFromDB(int hours) {
		Date limit = new Date(System.currentTimeMillis() - hours * 3600000L);
		List<Alarm> list = new LinkedList<Alarm>();
		// coalesce applies the same last-or-first rule as olderThan, and returning the cached
		// object lets later changes reach the cache.
		for (Alarm a : query("where status<>9 and coalesce(last_occur_time,first_occur_time) < ?", limit)) {
			Alarm cached = alarmsById.get(a.getId());
			list.add(cached != null ? cached : a);
		}
		return list;
	}
}
