/*
 * Keeps rolling sets of PostgreSQL child tables, which inherit tf_avmon_kpi_value (one per day)
 * and tf_avmon_kpi_value_hourly (one per month). Each run creates missing upcoming partitions and
 * then drops those older than the retention setting. Both inner classes find tables through
 * pg_class and read the date from the table name's suffix. They run SQL through the outer task's
 * jdbcTemplate and logger and read its retention fields.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.timer.base.BaseTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PostgresqlPartitionTableCheckTask extends BaseTask {

	/**
	 * Retention for daily partitions, measured back from the current time when the task runs.
	 */
	private int kpiDataKeepDays = 30; // 默认值是30天

	/**
	 * Retention for monthly (hourly-data) partitions, in calendar months.
	 */
	private int hourlyKpiDataKeepMonths = 36; // 默认值是36个月

	public int getHourlyKpiDataKeepMonths() {
		return hourlyKpiDataKeepMonths;
	}

	public void setHourlyKpiDataKeepMonths(int hourlyKpiDataKeepMonths) {
		this.hourlyKpiDataKeepMonths = hourlyKpiDataKeepMonths;
	}

	public int getKpiDataKeepDays() {
		return kpiDataKeepDays;
	}

	public void setKpiDataKeepDays(int kpiDataKeepDays) {
		this.kpiDataKeepDays = kpiDataKeepDays;
	}

	/**
	 * Non-static so that it can use the outer jdbcTemplate, logger and kpiDataKeepDays.
	 */
	class KpiDataPartition {

		private void dropTables() {
			// Each underscore in LIKE matches exactly one character, so only 27-character names
			// match: the 19-character prefix plus an 8-digit day. The 32-character hourly tables
			// are not matched.
			String sql = "select relname from pg_class where relname like  'tf_avmon_kpi_value_________'";

			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
			for (Map<String, Object> map : list) {
				String tableName = (String) map.get("relname");
				if (isOvertime(tableName)) {
					dropTable(tableName);
				}
			}
		}

		private void dropTable(String tableName) {
			String sql = "drop table " + tableName;
			logger.warn("Drop kpi partition table " + tableName);
			jdbcTemplate.execute(sql);
		}

		/**
		 * The cutoff is now minus kpiDataKeepDays, including the time of day, while the parsed
		 * suffix is midnight of its day. With 30 days, the table for the day exactly 30 days ago
		 * falls before the cutoff and is dropped, so about the last 29 full days are kept.
		 */
		private boolean isOvertime(String tableName) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new java.util.Date());
			cal.add(Calendar.DAY_OF_MONTH, -kpiDataKeepDays);
			java.util.Date overdueTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// Offset 19 is the length of "tf_avmon_kpi_value_", so the parsed text is the
				// yyyyMMdd suffix.
				java.util.Date time = sdf.parse(tableName.substring(19));
				if (time.before(overdueTime))
					return true;
				else
					return false;
			} catch (ParseException e) {
				// Tables whose suffix is not a date are kept.
				return false;
			}
		}

		/**
		 * Builds six consecutive days starting today and pairs each day with the next, giving five
		 * partitions: today through today plus 4.
		 */
		private void createTables() {
			List<java.util.Date> dateList = new ArrayList<java.util.Date>();
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < 6; i++) {
				cal.setTime(new java.util.Date());
				cal.add(Calendar.DATE, i);
				dateList.add(cal.getTime());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			for (int i = 0; i < 5; i++) {
				java.util.Date start = dateList.get(i);
				java.util.Date end = dateList.get(i + 1);

				String tableName = "tf_avmon_kpi_value_" + sdf.format(start);
				// Existing tables are skipped, so repeated runs create only the day that has newly
				// entered the five-day window.
				if (!checkTable(tableName)) {
					createTable(start, end);
				}
			}
		}

		private void createTable(java.util.Date start, java.util.Date end) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			// The CHECK bounds are written as plain dates, so each child holds kpi_time in the
			// half-open range from its day's midnight to the next day's midnight.
			String sql = String
					.format("create table tf_avmon_kpi_value_%s ( check ( kpi_time >= DATE '%s' AND kpi_time < DATE '%s' )  ) INHERITS (tf_avmon_kpi_value);",
							sdf.format(start), dateFormat.format(start),
							dateFormat.format(end));
			logger.debug(
					"create kpi partition table tf_avmon_kpi_value_{} ({})",
					sdf.format(start), sql);
			jdbcTemplate.execute(sql);
		}

		/**
		 * Looks for an exact relname match, returning true for any count above zero.
		 */
		private boolean checkTable(String tableName) {

			String sql = "select count(*) from pg_class where relname = '" + tableName + "'";

			int count = jdbcTemplate.queryForInt(sql);
			if (count > 0)
				return true;
			else
				return false;

		}
	}

	class HourlyKpiDataPartition {
		private void dropTables() {
			// The pattern is 32 characters long: the 26-character hourly prefix plus a 6-digit
			// yyyyMM month.
			String sql = "select relname from pg_class where relname like  'tf_avmon_kpi_value_hourly_______'";

			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
			for (Map<String, Object> map : list) {
				String tableName = (String) map.get("relname");
				if (isOvertime(tableName)) {
					dropTable(tableName);
				}
			}
		}

		private void dropTable(String tableName) {
			String sql = "drop table " + tableName;
			logger.warn("Drop kpi partition table " + tableName);
			jdbcTemplate.execute(sql);
		}

		/**
		 * The month suffix parses to the first day of that month. With 36 months, a partition is
		 * dropped once its first day is earlier than the same day-of-month and time 36 months
		 * back.
		 */
		private boolean isOvertime(String tableName) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new java.util.Date());
			cal.add(Calendar.MONTH, -hourlyKpiDataKeepMonths);
			java.util.Date overdueTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
			try {
				// Offset 26 skips "tf_avmon_kpi_value_hourly_".
				java.util.Date time = sdf.parse(tableName.substring(26));
				if (time.before(overdueTime))
					return true;
				else
					return false;
			} catch (ParseException e) {
				return false;
			}
		}

		/**
		 * Takes this month and the next two. The first two become partitions and the third serves
		 * only as the last upper bound, so the current and next month are created.
		 */
		private void createTables() {
			List<java.util.Date> dateList = new ArrayList<java.util.Date>();
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < 3; i++) {
				cal.setTime(new java.util.Date());
				cal.add(Calendar.MONTH, i);
				dateList.add(cal.getTime());
			}
			SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
			SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
			for (int i = 0; i < 2; i++) {
				java.util.Date start = dateList.get(i);
				java.util.Date end = dateList.get(i + 1);
				try {
					// Formatting to yyyyMM and appending "01" resets each date to midnight on the
					// first of its month, which aligns the CHECK range to whole months.
					start = dayFormat.parse(monthFormat.format(start) + "01");
					end = dayFormat.parse(monthFormat.format(end) + "01");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				String tableName = "tf_avmon_kpi_value_hourly_" + monthFormat.format(start);
				if (!checkTable(tableName)) {
					createTable(start, end);
				}
			}
		}

		private void createTable(java.util.Date start, java.util.Date end) {
			SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			String sql = String
					.format("create table tf_avmon_kpi_value_hourly_%s ( check ( kpi_time >= DATE '%s' AND kpi_time < DATE '%s' )  ) INHERITS (tf_avmon_kpi_value_hourly);",
							monthFormat.format(start),
							dateFormat.format(start), dateFormat.format(end));
			logger.debug(
					"create kpi partition table tf_avmon_kpi_value_hourly_{} ({})",
					monthFormat.format(start), sql);
			jdbcTemplate.execute(sql);
		}

		private boolean checkTable(String tableName) {

			String sql = "select count(*) from pg_class where relname = '" + tableName + "'";

			int count = jdbcTemplate.queryForInt(sql);
			if (count > 0)
				return true;
			else
				return false;

		}

	}

	/**
	 * Partitions are created before old ones are dropped, in each family.
	 */
	public void runTask() {
		KpiDataPartition kpiPartition = new KpiDataPartition();
		kpiPartition.createTables();
		kpiPartition.dropTables();

		HourlyKpiDataPartition hourlyKpiPartition = new HourlyKpiDataPartition();
		hourlyKpiPartition.createTables();
		hourlyKpiPartition.dropTables();
	}

}
