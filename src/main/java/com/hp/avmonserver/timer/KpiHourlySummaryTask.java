/*
 * Rolls raw rows of tf_avmon_kpi_value up into one row per key and hour. updateKpiValue finds the
 * hours after the newest row in TF_AVMON_KPI_VALUE_HOURLY, up to the end of the previous hour by
 * database time. The Oracle path writes them into tf_avmon_kpi_value_hourly. The Postgres path
 * writes them into per-month tables suffixed yyyyMM and splits any range that crosses a month
 * boundary.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.DBUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 每小时汇总，统计上一小时
 */
public class KpiHourlySummaryTask extends BaseTask {

	@Override
	public void runTask() {
		logger.debug("Summary Hourly kpi data ...");
		this.updateKpiValue();
		logger.debug("Summary Hourly kpi data Done.");
	}

	private void updateKpiValue() {
		// 取当前最新记录时间
		Date lastKpiTime = null;
		String sql = "select max(kpi_time) as KPI_TIME from TF_AVMON_KPI_VALUE_HOURLY";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
		if (list.size() > 0) {
			lastKpiTime = (Date) list.get(0).get("KPI_TIME");
		}
		// On a first run, minutes, seconds and milliseconds are cleared but the hour is kept, so
		// summarizing starts at the same hour yesterday.
		if (lastKpiTime == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// 始终取一天前
			cal.add(Calendar.DAY_OF_MONTH, -1);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			lastKpiTime = cal.getTime();
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastKpiTime);
			// Hourly rows are stamped at the start of their hour, so one hour later is the first
			// hour still to be summarized.
			cal.add(Calendar.HOUR_OF_DAY, 1);
			lastKpiTime = cal.getTime();
		}
		Date startTime = lastKpiTime;
		// 查询数据库时间作为基准时间
		Calendar cal = Calendar.getInstance();
		sql = "select sysdate as KPI_TIME from dual";
		list = jdbcTemplate.queryForList(sql);
		if (list.size() > 0) {
			cal.setTime((Date) list.get(0).get("KPI_TIME"));
		} else {
			cal.setTime(new Date());
		}
		// 结束时间为本时间取一小时
		cal.add(Calendar.HOUR_OF_DAY, -1);
		// 结束时间设为该小时的59:59
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		Date endTime = cal.getTime();
		// When the previous hour is already done, start is the current hour, which is after end,
		// so nothing is inserted.
		if (startTime.before(endTime)) {
			if(DBUtils.isPostgres()){
				summaryPgsql(startTime, endTime);
			}
			if(DBUtils.isOracle()){
				summaryOracle(startTime, endTime);
			}
		}
	}

	/**
	 * Writes the whole range to the single tf_avmon_kpi_value_hourly table, with no split by
	 * month.
	 */
	private void summaryOracle(Date startTime, Date endTime) {
		String partTableName = "tf_avmon_kpi_value_hourly";
		String insertSql = String.format(
				"insert into %s(agent_id, amp_inst_id, mo_id, kpi_code, instance, kpi_time, max_value, min_value, avg_value, max_str_value, min_str_value, create_time)"
						+ "select agent_id,amp_inst_id,mo_id,kpi_code,instance, trunc(kpi_time,'HH'),round(max(num_value),4),round(min(num_value),4),round(avg(num_value),4),max(str_value),min(str_value),sysdate "
						+ " from tf_avmon_kpi_value where kpi_time between ? and ? "
						+ " group by agent_id,amp_inst_id,mo_id,kpi_code,instance, trunc(kpi_time,'HH') ",
				partTableName);
		logger.debug("hourly-summary-sql: {}", insertSql);
		jdbcTemplate.update(insertSql, new Object[] { startTime, endTime });

	}
	private void summaryPgsql(Date startTime, Date endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// Postgres rows go to a monthly table named by endTime's yyyyMM. The hours of a run that
		// fall in earlier months go to their own month's table first.
		if (!sdf.format(startTime).equals(sdf.format(endTime))) {
			// The boundary is the first millisecond of endTime's month. The recursive call covers
			// start up to 1 ms before that boundary, and splits again if that part also crosses a
			// month. Because BETWEEN includes both ends, the 1 ms gap keeps the boundary instant
			// out of the earlier month. Example: with start at 23:00 on a month's last day and end
			// at 01:59:59 the next day, hour 23 goes to the earlier month's table and hours 00 and
			// 01 go to the new one.
			Calendar cal = Calendar.getInstance();
			cal.setTime(endTime);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			summaryPgsql(startTime, new Date(cal.getTimeInMillis() - 1));
			startTime = cal.getTime();
		}
		String partTableName = "tf_avmon_kpi_value_hourly_" + sdf.format(endTime);
		String insertSql = String.format(
				"insert into %s(agent_id, amp_inst_id, mo_id, kpi_code, instance, kpi_time, max_value, min_value, avg_value, max_str_value, min_str_value, create_time)" 
						+ "select agent_id,amp_inst_id,mo_id,kpi_code,instance, date_trunc('hour',kpi_time),round(max(num_value),4),round(min(num_value),4),round(avg(num_value),4),max(str_value),min(str_value),now() "
						+ " from tf_avmon_kpi_value where kpi_time between ? and ? "
						+ " group by agent_id,amp_inst_id,mo_id,kpi_code,instance, date_trunc('hour',kpi_time) ",
				partTableName);
		logger.debug("hourly-summary-sql: {}", insertSql);
		// After any split, startTime and endTime fall in the same month, which matches the month
		// in partTableName.
		jdbcTemplate.update(insertSql, new Object[] { startTime, endTime });
		
	}

}
