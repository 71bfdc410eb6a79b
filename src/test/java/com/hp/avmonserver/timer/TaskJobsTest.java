/*
 * Runs single timer tasks directly in the test JVM against the fixture database and checks the
 * rows they leave behind. The tasks covered are the self-check, the SQL and external command
 * tasks, the availability summary and the sim-server check, plus the rules by which
 * BaseTask.canRun decides on schedule, roles, database and interval. setUp clears the tk- and sql-
 * rows, inserts four MOs that the tests use and reloads MoCache. Checks on alarms poll with
 * waitFor.
 */
package com.hp.avmonserver.timer;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.event.manager.dataserver.DataManager;
import com.hp.avmonserver.timer.base.BaseTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class TaskJobsTest {
	private static final File ROOT = new File("target/task-test").getAbsoluteFile();
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		jdbc.update("delete from td_avmon_mo_info where mo_id like 'tk-%'");
		jdbc.update("delete from tf_avmon_alarm_data where mo_id like 'tk-%'");
		jdbc.update("delete from td_avmon_agent where agent_id like 'tk-%'");
		jdbc.update("delete from td_avmon_discovery where mo_id like 'sql-%'");
		// Each of these MOs belongs to one test: the two agents and tk-nodata to the self-check,
		// and tk-sim to the summary and sim tests.
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('tk-agent-old','HOST','a'),('tk-agent-new','HOST','b'),"
				+ "('tk-nodata','HOST','c'),('tk-sim','HOST','d')");
		MoCache.reloadData();
	}

	private static List<Map<String, Object>> alarms(String moId) {
		return jdbc.queryForList("select * from tf_avmon_alarm_data where mo_id=?", moId);
	}

	@Test
	public void selfCheckRaisesAlarmsAndDropsDeadServers() throws Exception {
		// One heartbeat is 20 minutes old and one is current. Only the old agent is expected to
		// get an alarm.
		jdbc.update("insert into td_avmon_agent(agent_id,agent_status,last_heartbeat_time) values"
				+ "('tk-agent-old',1,now()-interval '20 minute'),('tk-agent-new',1,now())");
		jdbc.update("delete from td_avmon_server where server_id like '10.99.%'");
		// The test expects the row whose RMI address is on port 1 to be dropped. The row at 9998,
		// where the fixture's service is looked up, should stay.
		jdbc.update("insert into td_avmon_server(server_id,server_roles,server_rmi) values"
				+ "('10.99.0.1.9988','kpi','rmi://127.0.0.1:1/AvmonServer'),('10.99.0.2.9988','kpi','rmi://127.0.0.1:9998/AvmonServer')");
		// tk-nodata is passed to DataManager.canProcess before the check. It is the MO expected to
		// get the no-data alarm.
		DataManager.canProcess("tk-nodata");
		new AvmonSelfCheckTask().runTask();
		assertTrue(waitFor(() -> alarms("tk-agent-old").size() == 1));
		Map<String, Object> a = alarms("tk-agent-old").get(0);
		assertEquals("Agent heartbeat timeout", a.get("TITLE"));
		assertEquals(3, a.get("CURRENT_GRADE"));
		assertTrue(((String) a.get("CONTENT")).startsWith("Agent heartbeat timeout, last heartbeat at "));
		assertEquals(0, alarms("tk-agent-new").size());
		assertEquals("No monitoring data received for 30 minutes", alarms("tk-nodata").get(0).get("TITLE"));
		List<String> servers = jdbc.queryForList("select server_id from td_avmon_server", String.class);
		assertFalse(servers.contains("10.99.0.1.9988"));
		assertTrue(servers.contains("10.99.0.2.9988"));
		// The fixture server's own row survives the check.
		assertTrue(servers.contains("127.0.0.1.9988"));
		jdbc.update("delete from td_avmon_server where server_id like '10.99.%'");
	}

	@Test
	public void sqlTaskAndCommandTaskReplaceTheirPlaceholders() throws Exception {
		new File(ROOT, "bin").mkdirs();
		// task.sql is written in ROOT, one level above this user.dir, and the test expects the
		// task to find it there.
		System.setProperty("user.dir", new File(ROOT, "bin").getPath());
		Files.write(new File(ROOT, "task.sql").toPath(),
				"insert into td_avmon_discovery(mo_id,type_id) values('sql-file','CURRENT_MONTH')".getBytes("UTF-8"));
		ExecuteSqlTask sql = new ExecuteSqlTask();
		sql.setJdbcTemplate(jdbc);
		sql.setSqlFile("task.sql");
		// On 20141124, CURRENT_DAY, CURRENT_MONTH, LAST_DAY and LAST_MONTH become 20141124,
		// 201411, 20141123 and 201410.
		sql.setSql("insert into td_avmon_discovery(mo_id,type_id,caption,ip) values('sql-CURRENT_DAY','CURRENT_MONTH','LAST_DAY','LAST_MONTH')");
		sql.runTask();
		Calendar cal = Calendar.getInstance();
		String day = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		String month = new SimpleDateFormat("yyyyMM").format(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String lastDay = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		// The calendar is reset first, so the last month is counted back from today and not from
		// yesterday.
		cal.setTime(new Date());
		cal.add(Calendar.MONTH, -1);
		String lastMonth = new SimpleDateFormat("yyyyMM").format(cal.getTime());
		Map<String, Object> row = jdbc.queryForMap("select * from td_avmon_discovery where mo_id=?", "sql-" + day);
		assertEquals(month, row.get("TYPE_ID"));
		assertEquals(lastDay, row.get("CAPTION"));
		assertEquals(lastMonth, row.get("IP"));
		assertEquals(month, jdbc.queryForObject("select type_id from td_avmon_discovery where mo_id='sql-file'", String.class));
		// a missing file is only logged, and the sql still runs
		jdbc.update("delete from td_avmon_discovery where mo_id like 'sql-%'");
		sql.setSqlFile("no-such.sql");
		sql.runTask();
		// The single row comes from the inline SQL.
		assertEquals(1, jdbc.queryForList("select 1 from td_avmon_discovery where mo_id like 'sql-%'").size());

		File touched = new File(ROOT, "touched");
		// The file is deleted first, so finding it proves this run of the command.
		touched.delete();
		ExecuteExternalCmdTask cmd = new ExecuteExternalCmdTask();
		// The check on ROOT/touched shows AVMON_SERVER_ROOT is expected to become ROOT, the parent
		// of user.dir.
		cmd.setCommand("touch AVMON_SERVER_ROOT/touched");
		cmd.runTask();
		assertTrue(waitFor(touched::exists));
	}

	@Test
	public void availabilitySummaryFollowsTheMos() throws Exception {
		jdbc.update("delete from stg_avmon_available_summary");
		// tk-gone is not an MO, and tk-sim has the wrong pid.
		jdbc.update("insert into stg_avmon_available_summary(id,pid) values('tk-gone','HOST'),('tk-sim','OLD')");
		PerformanceSummaryTask task = new PerformanceSummaryTask();
		task.setJdbcTemplate(jdbc);
		task.runTask();
		// After the run the summary holds exactly one row per MO.
		assertEquals(jdbc.queryForObject("select count(*) from td_avmon_mo_info", Integer.class),
				jdbc.queryForObject("select count(*) from stg_avmon_available_summary", Integer.class));
		assertEquals("HOST", jdbc.queryForObject("select pid from stg_avmon_available_summary where id='tk-sim'", String.class));
		assertEquals(0, jdbc.queryForList("select 1 from stg_avmon_available_summary where id='tk-gone'").size());
	}

	@Test
	public void simServerAlarmIsRaisedOncePerWindow() throws Exception {
		SimServerCheckTask task = new SimServerCheckTask();
		task.setSimServerAddress("tk-sim");
		task.setTimeWindowMinutes(60);
		task.runTask();
		// no self-check alarm yet: nothing to judge
		assertEquals(0, alarms("tk-sim").size());
		jdbc.update("insert into tf_avmon_alarm_data(alarm_id,mo_id,title,status,first_occur_time) values"
				+ "('tk-sim-old','tk-sim','sim服务器(tk-sim)自身检测，状态异常！',0,now()-interval '2 hour')");
		task.runTask();
		assertTrue(waitFor(() -> alarms("tk-sim").size() == 2));
		// The third run falls within the window of the alarm just raised and must add nothing. The
		// sleep gives a late write time to appear.
		task.runTask();
		Thread.sleep(300);
		assertEquals(2, alarms("tk-sim").size());
	}

	private static BaseTask task(String schedule, String roles, String database) {
		BaseTask task = new PerformanceSummaryTask();
		task.setSchedule(schedule);
		task.setAllowServerRoles(roles);
		task.setDatabase(database);
		return task;
	}

	@Test
	public void scheduleRolesAndDatabaseDecideWhetherATaskRuns() throws Exception {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE), hour = now.get(Calendar.HOUR_OF_DAY);
		// Calendar numbers Sunday 1 to Saturday 7. This maps Monday to 1 through Sunday to 7, so
		// Monday (2) becomes 1 and Sunday becomes 7.
		int weekDay = now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : now.get(Calendar.DAY_OF_WEEK) - 1;
		// The fields are minute, hour, day, month and weekday. Calendar.MONTH counts from 0, so it
		// gets +1.
		String thisMinute = minute + " " + hour + " " + now.get(Calendar.DAY_OF_MONTH) + " " + (now.get(Calendar.MONTH) + 1) + " " + weekDay;
		assertTrue(task(thisMinute, "", "").canRun());
		// A list matches if any entry is the current minute. The % 60 turns minute 59 into 0 for
		// the other entry.
		assertTrue(task(((minute + 1) % 60) + "," + minute + " * * * *", "", "").canRun());
		assertFalse(task(((minute + 1) % 60) + " * * * *", "", "").canRun());
		// weekDay % 7 + 1 is tomorrow, so Sunday's 7 becomes 1.
		assertFalse(task("* * * * " + (weekDay % 7 + 1), "", "").canRun());
		// With an empty schedule, only the roles and the database decide: kpi with pgsql runs,
		// while sim, or oracle, does not.
		assertTrue(task("", "kpi", "pgsql").canRun());
		assertFalse(task("", "sim", "").canRun());
		assertFalse(task("", "main", "oracle").canRun());
		// an interval task waits its seconds before it runs again
		BaseTask interval = task("", "", "");
		interval.setSeconds(3600);
		assertTrue(interval.canRun());
		// This call comes well within 3600 seconds of the first.
		assertFalse(interval.canRun());
	}
}
