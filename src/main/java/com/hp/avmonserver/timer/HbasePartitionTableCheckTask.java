/*
 * Keeps date-suffixed HBase tables rolling for three table families: KPI values, alarms and alarm
 * logs. For each family, tables for today and the next four days exist, and tables older than a
 * configurable number of days are removed. A shared static Configuration, filled from Global once
 * when the class loads, is passed to a new HBaseAdmin for every admin operation. runTask does
 * nothing unless Global.useHbase() is true; otherwise it runs each family's createTables and then
 * its dropTables. Each inner class reads its own keep-days field from the enclosing task, so a
 * setter changes the cutoff used on the next run.
 */
package com.hp.avmonserver.timer;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.timer.base.BaseTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class HbasePartitionTableCheckTask extends BaseTask {

	/**
	 * Built at class load and shared by every instance and inner class; the static block below
	 * sets the ZooKeeper port, quorum and master from Global before any HBaseAdmin is created from
	 * it.
	 */
	public static Configuration configuration = HBaseConfiguration
			.create();

	/**
	 * Number of days of avmon_kpi_value_ tables to keep, counted back from the current time;
	 * KpiDataPartition.isOvertime reads it on every call.
	 */
	private int kpiDataKeepDays = 3;

	/**
	 * The same kind of cutoff for avmon_alarm_ tables, read by AlarmPartition.
	 */
	private int alarmKeepDays = 1;

	/**
	 * The same kind of cutoff for avmon_alarm_log_ tables, read by AlarmLogPartition.
	 */
	private int alarmLogKeepDays = 1;

	static {
		configuration
				.set("hbase.zookeeper.property.clientPort", String.valueOf(Global.getHbaseClientPort()));
		configuration.set("hbase.zookeeper.quorum",
				Global.getHbaseZookeeperQuorum());
		configuration.set("hbase.master", Global.getHbaseMaster());
	}

	public int getKpiDataKeepDays() {
		return kpiDataKeepDays;
	}
	public int getAlarmKeepDays() {
		return alarmKeepDays;
	}
	public void setAlarmKeepDays(int alarmKeepDays) {
		this.alarmKeepDays = alarmKeepDays;
	}
	public int getAlarmLogKeepDays() {
		return alarmLogKeepDays;
	}
	public void setAlarmLogKeepDays(int alarmLogKeepDays) {
		this.alarmLogKeepDays = alarmLogKeepDays;
	}
	public void setKpiDataKeepDays(int kpiDataKeepDays) {
		this.kpiDataKeepDays = kpiDataKeepDays;
	}
	
	/**
	 * A non-static inner class, so it reads the enclosing task's kpiDataKeepDays and uses the
	 * shared static configuration.
	 */
	class KpiDataPartition {
		/**
		 * Lists every table and drops each avmon_kpi_value_ table whose date suffix is older than
		 * the cutoff. The whole loop sits inside one try, so an exception on one table is logged
		 * and the remaining tables are left until the next run.
		 */
		private void dropTables() {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				HTableDescriptor[] tables = hBaseAdmin.listTables();
				for (HTableDescriptor table : tables) {
					String tableName = table.getNameAsString();
					if (tableName.startsWith("avmon_kpi_value_")
							&& this.isOvertime(tableName)) {
						logger.debug("drop table {}", tableName);
						// HBase requires a table to be disabled before it can be deleted.
						hBaseAdmin.disableTable(tableName);
						hBaseAdmin.deleteTable(tableName);
					}
				}
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}

		/**
		 * 判断表是否过期
		 */
		private boolean isOvertime(String tableName) {
			// The cutoff is the current time minus kpiDataKeepDays, not midnight, while the parsed
			// table date is midnight of its day. With 3 days at 14:00, the table from three days
			// back (midnight, earlier than 14:00 three days back) is dropped, and the one from two
			// days back is kept.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DAY_OF_MONTH, -kpiDataKeepDays);
			Date overdueTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// Skips the 16 characters of "avmon_kpi_value_" so that only the yyyyMMdd suffix
				// is parsed.
				Date d = sdf.parse(tableName.substring(16));
				if (d.before(overdueTime))
					return true;
				else
					return false;
			} catch (ParseException e) {
				// A suffix that does not parse as a date keeps the table; it is never dropped.
				return false;
			}
		}

		private void createTables() {
			// 创建今天及之后四天的表
			List<Date> dateList = new ArrayList<Date>();
			Calendar cal = Calendar.getInstance();
			// Builds six dates, today through today plus five, but the loop below uses only the
			// first five as table dates.
			for (int i = 0; i < 6; i++) {
				cal.setTime(new Date());
				cal.add(Calendar.DAY_OF_MONTH, i);
				dateList.add(cal.getTime());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			for (int i = 0; i < 5; i++) {
				Date start = dateList.get(i);
				Date end = dateList.get(i + 1);
				// Table names use each date's local yyyyMMdd, the same format that isOvertime
				// parses back.
				String tableName = "avmon_kpi_value_" + sdf.format(start);
				this.createTable(tableName);
			}
		}

		/**
		 * Creates the table with the single column family kpi only when it does not exist yet, so
		 * repeated runs leave existing tables alone. Connection and I/O failures are logged, and
		 * createTables goes on to the next date.
		 */
		private void createTable(String tableName) {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				// 判断表是否存在
				if (!hBaseAdmin.tableExists(tableName)) {
					logger.debug("start create table {} ......", tableName);
					HTableDescriptor tableDescriptor = new HTableDescriptor(
							tableName);
					tableDescriptor.addFamily(new HColumnDescriptor("kpi"));
					hBaseAdmin.createTable(tableDescriptor);
					logger.debug("end create table {} ......", tableName);
				}
			} catch (MasterNotRunningException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (ZooKeeperConnectionException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (IOException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	/**
	 * Same create-then-drop cycle as KpiDataPartition, applied to avmon_alarm_ tables, using
	 * alarmKeepDays and the alarm column family.
	 */
	class AlarmPartition {
		private void dropTables() {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				HTableDescriptor[] tables = hBaseAdmin.listTables();
				for (HTableDescriptor table : tables) {
					String tableName = table.getNameAsString();
					// This prefix also matches avmon_alarm_log_ tables. For those, isOvertime sees
					// "log_" followed by the date, which fails to parse, so they are left for
					// AlarmLogPartition to handle.
					if (tableName.startsWith("avmon_alarm_")
							&& this.isOvertime(tableName)) {
						logger.debug("drop table {}", tableName);
						hBaseAdmin.disableTable(tableName);
						hBaseAdmin.deleteTable(tableName);
					}
				}
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}

		/**
		 * 判断表是否过期
		 */
		private boolean isOvertime(String tableName) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DAY_OF_MONTH, -alarmKeepDays);
			Date overdueTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// 12 is the length of "avmon_alarm_".
				Date d = sdf.parse(tableName.substring(12));
				if (d.before(overdueTime))
					return true;
				else
					return false;
			} catch (ParseException e) {
				return false;
			}
		}

		private void createTables() {
			// 创建今天及之后四天的表
			List<Date> dateList = new ArrayList<Date>();
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < 6; i++) {
				cal.setTime(new Date());
				cal.add(Calendar.DAY_OF_MONTH, i);
				dateList.add(cal.getTime());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			for (int i = 0; i < 5; i++) {
				Date start = dateList.get(i);
				Date end = dateList.get(i + 1);
				String tableName = "avmon_alarm_" + sdf.format(start);
				this.createTable(tableName);
			}
		}

		private void createTable(String tableName) {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				// 判断表是否存在
				if (!hBaseAdmin.tableExists(tableName)) {
					logger.debug("start create table {} ......", tableName);
					HTableDescriptor tableDescriptor = new HTableDescriptor(
							tableName);
					tableDescriptor.addFamily(new HColumnDescriptor("alarm"));
					hBaseAdmin.createTable(tableDescriptor);
					logger.debug("end create table {} ......", tableName);
				}
			} catch (MasterNotRunningException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (ZooKeeperConnectionException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (IOException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	/**
	 * Same create-then-drop cycle for avmon_alarm_log_ tables, using alarmLogKeepDays; these
	 * tables also get the alarm column family.
	 */
	class AlarmLogPartition {
		private void dropTables() {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				HTableDescriptor[] tables = hBaseAdmin.listTables();
				for (HTableDescriptor table : tables) {
					String tableName = table.getNameAsString();
					if (tableName.startsWith("avmon_alarm_log_")
							&& this.isOvertime(tableName)) {
						logger.debug("drop table {}", tableName);
						hBaseAdmin.disableTable(tableName);
						hBaseAdmin.deleteTable(tableName);
					}
				}
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}

		/**
		 * 判断表是否过期
		 */
		private boolean isOvertime(String tableName) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DAY_OF_MONTH, -alarmLogKeepDays);
			Date overdueTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			try {
				// 16 is the length of "avmon_alarm_log_".
				Date d = sdf.parse(tableName.substring(16));
				if (d.before(overdueTime))
					return true;
				else
					return false;
			} catch (ParseException e) {
				return false;
			}
		}

		private void createTables() {
			// 创建今天及之后四天的表
			List<Date> dateList = new ArrayList<Date>();
			Calendar cal = Calendar.getInstance();
			for (int i = 0; i < 6; i++) {
				cal.setTime(new Date());
				cal.add(Calendar.DAY_OF_MONTH, i);
				dateList.add(cal.getTime());
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			for (int i = 0; i < 5; i++) {
				Date start = dateList.get(i);
				Date end = dateList.get(i + 1);
				String tableName = "avmon_alarm_log_" + sdf.format(start);
				this.createTable(tableName);
			}
		}

		private void createTable(String tableName) {
			try (HBaseAdmin hBaseAdmin = new HBaseAdmin(configuration)) {
				// 判断表是否存在
				if (!hBaseAdmin.tableExists(tableName)) {
					logger.debug("start create table {} ......", tableName);
					HTableDescriptor tableDescriptor = new HTableDescriptor(
							tableName);
					tableDescriptor.addFamily(new HColumnDescriptor("alarm"));
					hBaseAdmin.createTable(tableDescriptor);
					logger.debug("end create table {} ......", tableName);
				}
			} catch (MasterNotRunningException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (ZooKeeperConnectionException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			} catch (IOException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	@Override
	public void runTask() {
		// Each family creates its tables before it drops any. With a keep-days value of 0, the
		// cutoff is the current time, so today's table (dated midnight) is dropped right after it
		// is created.
		if (Global.useHbase()) {
			logger.debug("check hbase partition tables...");
			KpiDataPartition p = new KpiDataPartition();
			p.createTables();
			p.dropTables();

			AlarmPartition a = new AlarmPartition();
			a.createTables();
			a.dropTables();

			AlarmLogPartition al = new AlarmLogPartition();
			al.createTables();
			al.dropTables();
		}
	}
}
