/*
 * Rolls hourly KPI rows up into one row per agent_id, amp_inst_id, mo_id, kpi_code, instance and
 * day in tf_avmon_kpi_value_daily. updateKpiValue works out the range of whole days not yet
 * summarized: from the day after the newest daily row to the end of yesterday by database time. It
 * passes that range to the Postgres or the Oracle insert, depending on DBUtils. Nothing is written
 * when the range is empty.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 每日汇总
 */
public class KpiDailySummaryTask extends BaseTask {

	@Override
	public void runTask() {
		logger.debug("Summary Daily kpi data ...");
		this.updateKpiValue();
		logger.debug("Summary Daily kpi data Done.");
	}

	private void updateKpiValue() {
		// 取当前最新记录时间
		Date lastKpiTime = null;
		String sql = "select max(kpi_time) as KPI_TIME from TF_AVMON_KPI_VALUE_DAILY";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
		// With no daily rows the max is null, so the first branch below applies.
		if (list.size() > 0) {
			lastKpiTime = (Date) list.get(0).get("KPI_TIME");
		}
		// On a first run the range starts at midnight yesterday, so only yesterday is summarized
		// rather than the whole hourly history.
		if (lastKpiTime == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// 始终取一天前
			cal.add(Calendar.DAY_OF_MONTH, -1);
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND,0);
			lastKpiTime = cal.getTime();
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastKpiTime);
			// Daily rows are stored at midnight of their day, so adding one day gives the first
			// day not yet summarized. Example: with the newest row at midnight of day D and a run
			// at 01:00 on D+3, start is midnight D+1, end is 23:59:59 on D+2, and days D+1 and D+2
			// are inserted.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			lastKpiTime = cal.getTime();
		}
		Date startTime = lastKpiTime;
		// 查询数据库时间作为基准时间
		Calendar cal = Calendar.getInstance();
		sql = "select sysdate as KPI_TIME from dual";
		list = jdbcTemplate.queryForList(sql);
		// The local clock is used instead when the query returns no row.
		if (list.size() > 0) {
			cal.setTime((Date) list.get(0).get("KPI_TIME"));
		} else {
			cal.setTime(new Date());
		}
		// 结束时间为上一天
		cal.add(Calendar.DAY_OF_MONTH, -1);
		// 结束时间设为23:59:59
		cal.set(Calendar.HOUR_OF_DAY,23);
		cal.set(Calendar.MINUTE,59);
		cal.set(Calendar.SECOND,59);
		Date endTime = cal.getTime();
		// If yesterday is already summarized, start is midnight today, which is after end, so
		// nothing runs.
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
	 * BETWEEN includes both bounds. Each group becomes one row stamped at the start of its day,
	 * holding the max, min and average of the hourly values rounded to 4 places.
	 */
	private void summaryPgsql(Date startTime, Date endTime) {
        String insertSql = "insert into tf_avmon_kpi_value_daily(agent_id, amp_inst_id, mo_id, kpi_code, instance, kpi_time, max_value, min_value, avg_value, max_str_value, min_str_value, create_time)"
        		+ "select agent_id,amp_inst_id,mo_id,kpi_code,instance, date_trunc('day',kpi_time),round(max(max_value),4),round(min(min_value),4),round(avg(avg_value),4),max(max_str_value),min(min_str_value),now() " 
        		+ " from tf_avmon_kpi_value_hourly where kpi_time between ? and ? " 
        		+ " group by agent_id,amp_inst_id,mo_id,kpi_code,instance, date_trunc('day',kpi_time) ";
        logger.debug("daily-summary-sql: {}", insertSql);
        jdbcTemplate.update(insertSql, 
        		new Object[] { startTime, endTime });
	}
    private void summaryOracle(Date startTime, Date endTime){
        String insertSql = "insert into tf_avmon_kpi_value_daily(agent_id, amp_inst_id, mo_id, kpi_code, instance, kpi_time, max_value, min_value, avg_value, max_str_value, min_str_value, create_time)"
        		+ "select agent_id,amp_inst_id,mo_id,kpi_code,instance, trunc(kpi_time,'dd'),round(max(max_value),4),round(min(min_value),4),round(avg(avg_value),4),max(max_str_value),min(min_str_value),sysdate " 
        		+ " from tf_avmon_kpi_value_hourly where kpi_time between ? and ? " 
        		+ " group by agent_id,amp_inst_id,mo_id,kpi_code,instance, trunc(kpi_time,'dd') ";
        logger.debug("daily-summary-sql: {}", insertSql);
        jdbcTemplate.update(insertSql, 
        		new Object[] { startTime, endTime });
	}

	
}
