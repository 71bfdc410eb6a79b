/*
 * Integration tests of the KPI path. An AgentClient sends KPI lines; the server resolves the MO by
 * id, ip or host name and formats the value by the KPI's definition. It stores the latest value in
 * the current tables and every value in a per-day history table, then checks thresholds and raises
 * alarms. Other tests run the partition, hourly and daily summary tasks directly, and cover the
 * RMI KPI calls, the self-monitoring track and the KPI cache file. setUp seeds MO mo-kpi, five KPI
 * definitions, three threshold rules and agent KPI-AGENT before reloading the caches, and tests
 * keep apart by using distinct instance names.
 */
package com.hp.avmonserver.event.handler.kpi;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.AgentClient;
import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.timer.KpiDailySummaryTask;
import com.hp.avmonserver.timer.KpiHourlySummaryTask;
import com.hp.avmonserver.timer.PostgresqlPartitionTableCheckTask;

import java.io.File;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class KpiJobsTest {
	private static final String MO = "mo-kpi";
	private static JdbcTemplate jdbc;
	private static AgentClient agent;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		// Old rows of this MO and KPI-AGENT are removed; current values go before the list rows,
		// since they are found through those rows' value_key.
		jdbc.update("delete from td_avmon_mo_info where mo_id in (?,'KPI-AGENT')", MO);
		jdbc.update("delete from td_avmon_mo_info_attribute where mo_id in (?,'KPI-AGENT')", MO);
		jdbc.update("delete from tf_avmon_kpi_value_current where value_key in (select value_key from tf_avmon_kpi_value_list where mo_id in (?,'KPI-AGENT'))", MO);
		jdbc.update("delete from tf_avmon_kpi_value_list where mo_id in (?,'KPI-AGENT')", MO);
		jdbc.update("delete from tf_avmon_kpi_value where mo_id like 'kpi-%' or mo_id=?", MO);
		jdbc.update("delete from td_avmon_kpi_threshold");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code in ('K-NUM','K-STR','K-PCT','CI001','SELFMON')");
		jdbc.update("delete from selfmon_track");
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values(?,'HOST','kpi01'),('KPI-AGENT','HOST','agent host')", MO);
		jdbc.update("insert into td_avmon_mo_info_attribute values(?,'ip','10.3.0.5'),(?,'hostName','kpihost')", MO, MO);
		// K-NUM has precision 2 and unit " ms", K-PCT uses calcmethod PERCENT with unit "%", and
		// K-STR, CI001 and SELFMON share the other datatype; the first test shows how each is
		// formatted.
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,kpi_name,caption,calcmethod,datatype,precision,unit) values"
				+ "('K-NUM','load','Load','',0,2,' ms'),('K-STR','state','State','',1,0,''),('K-PCT','mem','Memory','PERCENT',0,0,'%'),"
				+ "('CI001','ci','CI','',1,0,''),('SELFMON','selfmon','Self','',1,0,'')");
		// Rules 1 and 3 match K-NUM on instances matching th.*, at 50 with count 2 and at 1000
		// with count 1; rule 2 matches K-STR "down" on MO kpi01 at level 5, with its own content
		// template.
		jdbc.update("insert into td_avmon_kpi_threshold(id,mo,kpi,amp_instance,threshold,check_optr,accumulate_count,alarm_level,content) values"
				+ "(1,'*','K-NUM','th.*','50',0,2,4,null),(2,'kpi01','K-STR','*','down',2,1,5,'{NODENAME} is {VALUE}'),"
				+ "(3,'*','K-NUM','th.*','1000',0,1,4,null)");
		jdbc.update("insert into selfmon_track(track_id) values('TRACK-1'),('TRACK-2')");
		jdbc.update("insert into td_avmon_agent(agent_id,ip,host_name,agent_status) values('KPI-AGENT','10.3.0.9','agenthost',1)");
		AgentCache.reloadCache();
		AvmonServer server = new AvmonServer();
		server.init("rmi://127.0.0.1:9998/AvmonServer");
		// Reloads the MO and AMP caches and the threshold rules so the server sees the rows
		// inserted above.
		server.serverUpdateCache("MoCache,AmpCache,CheckThresholdHandler");
		agent = new AgentClient("KPI-AGENT");
	}

	private static void kpi(String mo, String code, String value, String instance) throws Exception {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// Pipe-separated fields: code, MO key, value, instance, the current time to the second,
		// group and AMP.
		agent.send(4, "4|1.0|AGENT|" + code + "|" + mo + "|" + value + "|" + instance + "|" + now + "|grp|amp1");
	}

	private static Map<String, Object> current(String mo, String code, String instance) {
		// The list table has one row per MO, KPI and instance, joined to its current value through
		// value_key; the result is null when nothing was stored.
		List<Map<String, Object>> rows = jdbc.queryForList("select c.* from tf_avmon_kpi_value_list l join tf_avmon_kpi_value_current c"
				+ " using(value_key) where l.mo_id=? and l.kpi_code=? and l.instance=?", mo, code, instance);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static Map<String, Object> waitCurrent(String code, String instance, String value) throws Exception {
		// Waits until the current value equals value, so a test never reads the row left by an
		// earlier send to the same instance.
		assertTrue(code + " " + value, waitFor(() -> current(MO, code, instance) != null && value.equals(current(MO, code, instance).get("VALUE"))));
		return current(MO, code, instance);
	}

	@Test
	public void numbersAreScaledRoundedAndFormattedAndUnknownsAreListed() throws Exception {
		// Expected results: 12.345678 gives "12.35 ms" and a NUM_VALUE near 12.3457, PERCENT turns
		// 0.1234 into 12.34 and "12%", and the ip resolves K-STR to this MO; the unknown ip and
		// the unknown code are not stored.
		kpi(MO, "K-NUM", "12.345678", "n1");
		kpi(MO, "K-PCT", "0.1234", "p1");
		kpi("10.3.0.5", "K-STR", "running", "s1");
		kpi("10.3.9.9", "K-NUM", "1", "x");
		kpi(MO, "K-NOPE", "1", "x");
		Map<String, Object> n = waitCurrent("K-NUM", "n1", "12.345678");
		assertEquals("12.35 ms", n.get("STR_VALUE"));
		assertEquals(12.3457, ((Number) n.get("NUM_VALUE")).doubleValue(), 0.0001);
		Map<String, Object> p = waitCurrent("K-PCT", "p1", "0.1234");
		assertEquals("12%", p.get("STR_VALUE"));
		assertEquals(12.34, ((Number) p.get("NUM_VALUE")).doubleValue(), 0.0001);
		assertEquals("running", waitCurrent("K-STR", "s1", "running").get("STR_VALUE"));
		// List 0 holds the unknown MO key and list 2 the unknown KPI code.
		assertTrue(PrepareHandler.dumpIgnoredList(0).contains("10.3.9.9"));
		assertTrue(PrepareHandler.dumpIgnoredList(2).contains("K-NOPE"));
		assertNull(current(MO, "K-NOPE", "x"));
		// a locale that writes a decimal comma changes nothing
		Locale locale = Locale.getDefault();
		// Parsing must not follow the default locale; finally restores the locale so later tests
		// are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try {
			kpi(MO, "K-NUM", "12.345678", "n2");
			assertEquals(12.3457, ((Number) waitCurrent("K-NUM", "n2", "12.345678").get("NUM_VALUE")).doubleValue(), 0.0001);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void thresholdRaisesAnAlarmAfterTheAccumulateCount() throws Exception {
		// an instance such as a path goes into the content as it is; rule 3, at the same level, is not exceeded
		String instance = "th\\data";
		// Trace for rule 1 (above 50, count 2): 60 is the first hit, 10 starts the count over, 70
		// is the first hit again, and 80 is the second hit, which raises the alarm.
		kpi(MO, "K-NUM", "60", instance);
		waitCurrent("K-NUM", instance, "60");
		kpi(MO, "K-NUM", "10", instance);
		waitCurrent("K-NUM", instance, "10");
		kpi(MO, "K-NUM", "70", instance);
		waitCurrent("K-NUM", instance, "70");
		// the normal value reset the count, so one hit is not enough yet
		assertEquals(0, jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id=? and kpi_code='K-NUM'", MO).size());
		kpi(MO, "K-NUM", "80", instance);
		Map<String, Object> c = waitCurrent("K-NUM", instance, "80");
		// The current row records the level and the threshold passed; the alarm content joins
		// caption, ip, KPI name, instance in brackets, the value at precision 2 with its unit, and
		// the threshold.
		assertEquals(4, c.get("THRESHOLD_LEVEL"));
		assertEquals("Exceeds threshold 50", c.get("DESCRIPTION"));
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id=? and kpi_code='K-NUM'", MO).size() == 1));
		Map<String, Object> alarm = jdbc.queryForMap("select * from tf_avmon_alarm_data where mo_id=? and kpi_code='K-NUM'", MO);
		assertEquals(4, alarm.get("CURRENT_GRADE"));
		assertEquals("Load", alarm.get("TITLE"));
		assertEquals("kpi01(10.3.0.5) load [th\\data] = 80.00 ms, threshold 50", alarm.get("CONTENT"));
		// the rule's own content, and the storm limit of one alarm an hour
		int storm = CheckThresholdHandler.alarmStormThresholdPerHour;
		// Set to one for this block and restored in finally: the first K-STR "down" raises an
		// alarm with content "kpi01 is down" from the rule's template, and the second is stored as
		// current but adds no alarm.
		CheckThresholdHandler.alarmStormThresholdPerHour = 1;
		try {
			kpi(MO, "K-STR", "down", "st1");
			assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id=? and content='kpi01 is down'", MO).size() == 1));
			kpi(MO, "K-STR", "down", "st2");
			waitCurrent("K-STR", "st2", "down");
			// The pause gives a late second alarm time to appear before the count.
			Thread.sleep(300);
			assertEquals(1, jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id=? and kpi_code='K-STR'", MO).size());
		} finally {
			CheckThresholdHandler.alarmStormThresholdPerHour = storm;
		}
	}

	@Test
	public void currentTablesHoldTheLatestValueAndHistoryEveryValue() throws Exception {
		kpi(MO, "K-NUM", "1", "h1");
		waitCurrent("K-NUM", "h1", "1");
		kpi(MO, "K-NUM", "2", "h1");
		waitCurrent("K-NUM", "h1", "2");
		// Two values for one instance leave one list row, while the day table, named by yyyyMMdd,
		// receives both.
		assertEquals(1, jdbc.queryForList("select 1 from tf_avmon_kpi_value_list where mo_id=? and kpi_code='K-NUM' and instance='h1'", MO).size());
		String day = "tf_avmon_kpi_value_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertTrue(waitFor(() -> jdbc.queryForList("select value from " + day + " where mo_id=? and instance='h1'", String.class, MO).size() == 2));
	}

	@Test
	public void partitionTaskCreatesDaysAheadAndDropsOldOnes() throws Exception {
		// A day table from 2000, made a child of tf_avmon_kpi_value like the real ones, which the
		// task must drop.
		jdbc.execute("create table if not exists tf_avmon_kpi_value_20000101 () inherits (tf_avmon_kpi_value)");
		PostgresqlPartitionTableCheckTask task = new PostgresqlPartitionTableCheckTask();
		task.setJdbcTemplate(jdbc);
		// Run once by hand; afterwards the day table four days ahead and this month's hourly table
		// must exist in pg_class.
		task.runTask();
		String ahead = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 4 * 86400000L));
		assertEquals(1, jdbc.queryForObject("select count(*) from pg_class where relname=?", Integer.class, "tf_avmon_kpi_value_" + ahead).intValue());
		String month = new SimpleDateFormat("yyyyMM").format(new Date());
		assertEquals(1, jdbc.queryForObject("select count(*) from pg_class where relname=?", Integer.class, "tf_avmon_kpi_value_hourly_" + month).intValue());
		assertEquals(0, jdbc.queryForObject("select count(*) from pg_class where relname='tf_avmon_kpi_value_20000101'", Integer.class).intValue());
	}

	@Test
	public void kpiTiedToAnAttributeUpdatesTheMoAndAgentKpisFillIpAndHostName() throws Exception {
		// The CI001 value is written into the MO's hostName attribute.
		kpi(MO, "CI001", "kpihost2", "ci");
		assertTrue(waitFor(() -> "kpihost2".equals(jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id=? and name='hostName'", String.class, MO))));
		// A KPI for the agent's own MO fills its ip and hostName from td_avmon_agent, both in the
		// table and in MoCache.
		kpi("KPI-AGENT", "K-STR", "up", "a1");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from td_avmon_mo_info_attribute where mo_id='KPI-AGENT'").size() == 2));
		assertEquals("10.3.0.9", jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id='KPI-AGENT' and name='ip'", String.class));
		assertEquals("agenthost", MoCache.getMoById("KPI-AGENT").getAttr("hostName"));
	}

	@Test
	public void selfmonKpiCompletesItsTrack() throws Exception {
		// A SELFMON value names a track: only that track gets a result and a complete time, and no
		// current KPI row is written.
		kpi(MO, "SELFMON", "TRACK-1", "All");
		assertTrue(waitFor(() -> jdbc.queryForObject("select process_result from selfmon_track where track_id='TRACK-1'", Integer.class) != null));
		assertNotNull(jdbc.queryForObject("select complete_time from selfmon_track where track_id='TRACK-1'", Date.class));
		assertNull(jdbc.queryForObject("select complete_time from selfmon_track where track_id='TRACK-2'", Date.class));
		assertNull(current(MO, "SELFMON", "All"));
	}

	@Test
	public void hourlyAndDailySummaries() throws Exception {
		// Both summary tables are emptied so queryForMap finds exactly one row per MO.
		jdbc.update("delete from tf_avmon_kpi_value_hourly");
		jdbc.update("delete from tf_avmon_kpi_value_daily");
		// Values 10 and 30 within one hour two hours back; the hourly row must hold max 30, min 10
		// and avg 20.
		jdbc.update("insert into tf_avmon_kpi_value(mo_id,kpi_code,instance,kpi_time,num_value,str_value) values"
				+ "('kpi-hour','K-NUM','i',date_trunc('hour',localtimestamp)-interval '2 hour'+interval '10 minute',10,'10'),"
				+ "('kpi-hour','K-NUM','i',date_trunc('hour',localtimestamp)-interval '2 hour'+interval '20 minute',30,'30')");
		// a run catching up from the last hour of the previous month writes that hour to its month's table
		Calendar month = Calendar.getInstance();
		// Gives the first day of this month, then the yyyyMM of the previous month, whose hourly
		// table is created with a check on its date range.
		month.set(Calendar.DAY_OF_MONTH, 1);
		String thisMonth = new SimpleDateFormat("yyyy-MM-dd").format(month.getTime());
		month.add(Calendar.MONTH, -1);
		String prev = new SimpleDateFormat("yyyyMM").format(month.getTime());
		jdbc.execute("create table if not exists tf_avmon_kpi_value_hourly_" + prev + " (check (kpi_time >= date '"
				+ new SimpleDateFormat("yyyy-MM-dd").format(month.getTime()) + "' and kpi_time < date '" + thisMonth + "')) inherits (tf_avmon_kpi_value_hourly)");
		// A row already in the previous month's table two hours before this month, then a raw
		// value of 7 fifty minutes before it; the run must write max 7 into that month's table.
		jdbc.update("insert into tf_avmon_kpi_value_hourly_" + prev + "(mo_id,kpi_code,instance,kpi_time) values('kpi-prev','K-NUM','i',date '" + thisMonth + "'-interval '2 hour')");
		jdbc.update("insert into tf_avmon_kpi_value(mo_id,kpi_code,instance,kpi_time,num_value,str_value) values('kpi-prev','K-NUM','i',date '" + thisMonth + "'-interval '50 minute',7,'7')");
		KpiHourlySummaryTask hourly = new KpiHourlySummaryTask();
		hourly.setJdbcTemplate(jdbc);
		hourly.runTask();
		Map<String, Object> h = jdbc.queryForMap("select * from tf_avmon_kpi_value_hourly where mo_id='kpi-hour'");
		assertEquals(30, ((Number) h.get("MAX_VALUE")).intValue());
		assertEquals(10, ((Number) h.get("MIN_VALUE")).intValue());
		assertEquals(20, ((Number) h.get("AVG_VALUE")).intValue());
		assertEquals(7, jdbc.queryForObject("select max_value from tf_avmon_kpi_value_hourly_" + prev + " where mo_id='kpi-prev' and max_value is not null", Integer.class).intValue());

		// Two hourly rows from yesterday, with max 50 and 40, min 5 and 1, and avg 20 and 30; the
		// daily row must hold 50, 1 and 25, the mean of the two averages.
		jdbc.update("insert into tf_avmon_kpi_value_hourly(mo_id,kpi_code,instance,kpi_time,max_value,min_value,avg_value) values"
				+ "('kpi-day','K-NUM','i',date_trunc('day',localtimestamp)-interval '1 day'+interval '10 hour',50,5,20),"
				+ "('kpi-day','K-NUM','i',date_trunc('day',localtimestamp)-interval '1 day'+interval '11 hour',40,1,30)");
		KpiDailySummaryTask daily = new KpiDailySummaryTask();
		daily.setJdbcTemplate(jdbc);
		daily.runTask();
		Map<String, Object> d = jdbc.queryForMap("select * from tf_avmon_kpi_value_daily where mo_id='kpi-day'");
		assertEquals(50, ((Number) d.get("MAX_VALUE")).intValue());
		assertEquals(1, ((Number) d.get("MIN_VALUE")).intValue());
		assertEquals(25, ((Number) d.get("AVG_VALUE")).intValue());
	}

	@Test
	public void rmiKpiCalls() throws Exception {
		// Waiting on r2 and r1 ensures both K-STR values are current before the RMI calls.
		kpi(MO, "K-STR", "ok", "r1");
		kpi(MO, "K-STR", "ok2", "r2");
		kpi(MO, "K-NUM", "3", "r3");
		waitCurrent("K-STR", "r2", "ok2");
		waitCurrent("K-STR", "r1", "ok");
		IRemoteService rmi = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
		assertTrue(rmi.getKpiDefine().stream().anyMatch(k -> k.getCode().equals("K-PCT")));
		// the CI is the MO whose hostName (the attribute KPI CI001 fills) is the name given
		String ci = jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id=? and name='hostName'", String.class, MO);
		// The MO is found through the CI name, and a current K-STR event of it is returned; an
		// unknown CI gives null.
		KpiEvent cur = rmi.getCurKpi(ci, "CI001", "K-STR");
		assertNotNull(cur);
		assertEquals(MO, cur.getMoId());
		assertNull(rmi.getCurKpi("no-such-ci", "CI001", "K-STR"));
		assertTrue(rmi.getCurInstanceKpi(ci, "CI001", "K-STR").size() >= 2);
		assertEquals("ok2", rmi.getKpiEvent(MO, "K-STR", "r2").getValue());
		assertTrue(rmi.getKpiEventList(MO, "K-STR").size() >= 2);
		assertTrue(rmi.getKpiEventList(MO).size() >= 2);
		// History rows are written apart from the current ones, so the test waits for r2 and r3
		// before reading the last hour.
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_kpi_value where mo_id=? and instance in ('r2','r3')", MO).size() == 2));
		List<KpiEvent> his = rmi.getHisKpi(ci, "CI001", "K-STR", new Date(System.currentTimeMillis() - 3600000), new Date());
		assertTrue(his.stream().anyMatch(e -> "ok2".equals(e.getValue())));
		assertTrue(his.stream().allMatch(e -> "K-STR".equals(e.getKpiCode())));
	}

	@Test
	public void kpiCacheIsSavedAndReadBack() throws Exception {
		kpi(MO, "K-STR", "cached", "c1");
		waitCurrent("K-STR", "c1", "cached");
		// The tmp folder under the configuration path is created first, so saveToCacheFile has its
		// folder.
		new File(Global.getConfPath("tmp")).mkdirs();
		KpiDataCache.saveToCacheFile();
		kpi(MO, "K-STR", "later", "c1");
		waitCurrent("K-STR", "c1", "later");
		// init reads the saved file back, so the cache holds "cached", the value at save time, not
		// "later".
		KpiDataCache.init();
		assertEquals("cached", KpiDataCache.getKpiEvent(MO, "K-STR", "c1").getValue());
		assertFalse(KpiDataCache.getKpiEventList(MO).isEmpty());
	}
}
