package com.hp.avmonserver.event.handler.alarm;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.avmonserver.AgentClient;
import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.timer.AutoCloseAlarmTask;
import com.hp.avmonserver.timer.UipHeartBeatTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AlarmJobsTest {
	/**
	 * The MO every alarm here is for; its ip and hostName attributes let an alarm name it either
	 * way.
	 */
	private static final String MO = "mo-alarm";
	private static JdbcTemplate jdbc;
	private static AgentClient agent;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		// Rule, notify and trap tables are emptied fully. Alarm and MO rows are deleted only for
		// this MO, or for the rmi- and st- ids that the RMI and store tests create, so a rerun
		// does not find their rows.
		for (String table : new String[] { "td_avmon_filter_rule", "td_avmon_translate_rule", "td_avmon_upgrade_rule",
				"td_avmon_merge_rule", "td_avmon_notify_rule", "portal_users", "stg_avmon_alarm_view_mo_map", "tf_avmon_notify",
				"td_avmon_snmp_trap", "tf_avmon_alarm_comments" }) {
			jdbc.update("delete from " + table);
		}
		jdbc.update("delete from tf_avmon_alarm_original where mo_id=?", MO);
		jdbc.update("delete from tf_avmon_alarm_data where mo_id=?", MO);
		jdbc.update("delete from tf_avmon_alarm_data where alarm_id like 'rmi-%' or alarm_id like 'st-%'");
		jdbc.update("delete from td_avmon_mo_info where mo_id=?", MO);
		jdbc.update("delete from td_avmon_mo_info_attribute where mo_id=?", MO);
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values(?,'HOST','al01')", MO);
		jdbc.update("insert into td_avmon_mo_info_attribute values(?,'ip','10.2.0.5'),(?,'hostName','alhost')", MO, MO);
		// Rule 1 drops any content matching .*drop me.*; the rules that carry a kpi apply only to
		// K-ONLY, so the keep me, bounce and fan speed alarms sent here are not touched by them.
		jdbc.update("insert into td_avmon_filter_rule(id,content) values(1,'.*drop me.*')");
		jdbc.update("insert into td_avmon_filter_rule(id,kpi,content) values(2,'K-ONLY','.*keep me.*')");
		jdbc.update("insert into td_avmon_upgrade_rule(id,kpi,content,alarm_count,alarm_count_duration,new_grade) values(2,'K-ONLY','.*bounce.*',1,10,'5')");
		jdbc.update("insert into td_avmon_merge_rule(id,kpi,content,merge_time_window) values(2,'K-ONLY','.*fan speed.*',15)");
		// Translate rule for any MO: the (1) in both texts carries the matched part over, so "Link
		// eth0 down" is stored as "Port eth0 failed".
		jdbc.update("insert into td_avmon_translate_rule(id,mo,content,translated_content) values(1,'*','Link (1) down','Port (1) failed')");
		// Two matching alarms within the duration raise the grade to 5; the test sends "port flap
		// 1" and "port flap 2" for this.
		jdbc.update("insert into td_avmon_upgrade_rule(id,content,alarm_count,alarm_count_duration,new_grade) values(1,'.*flap.*',2,10,'5')");
		// Merge rule for any content, with a window of 15; the merge test expects a repeat of the
		// same content to update one row.
		jdbc.update("insert into td_avmon_merge_rule(id,content,merge_time_window) values(1,'*',15)");
		jdbc.update("insert into portal_users values('1','u1','13800000000','u1@example.com')");
		jdbc.update("insert into stg_avmon_alarm_view_mo_map values('v1',?)", MO);
		// Notify rule for user u1 on view v1, which maps to this MO; the notify test expects it to
		// queue one SMS and one mail per alarm.
		jdbc.update("insert into td_avmon_notify_rule values(1,'u1','v1',0,0,0,1,0,1,1,0,1,1)");
		// Loaded after the inserts so the MO cache and the alarm store see them; serverUpdateCache
		// then reloads the rules of each named handler and must answer 00:success.
		MoCache.init();
		AlarmStore.init();
		AvmonServer server = new AvmonServer();
		server.init("rmi://127.0.0.1:9998/AvmonServer");
		assertEquals("00:success", server.serverUpdateCache("FilterHandler,TranslateHandler,UpgradeHandler,MergeHandler,NotifyHandler"));
		agent = new AgentClient("AL-AGENT");
	}

	/** Sends one alarm line and waits until its content is stored, if it is to be. */
	private static void alarm(String nodeKey, String priority, String text) throws Exception {
		// The time is written to the second, yyyyMMddHHmmss; the text is encoded as GBK and then
		// as Base64, so backslashes and non-ASCII characters travel inside one pipe-separated
		// field.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// nodeKey is the field the server resolves to an MO by id, ip or host name, as the first
		// test shows.
		agent.send(2, "2|1.0|AGENT|a|" + nodeKey + "|" + now + "|1|0|" + priority + "|title|"
				+ Base64.getEncoder().encodeToString(text.getBytes("GBK")) + "|C1|amp");
	}

	/**
	 * Rows of this MO with exactly this stored content, which for translated alarms is the text
	 * after translation.
	 */
	private static List<Map<String, Object>> rows(String content) {
		return jdbc.queryForList("select * from tf_avmon_alarm_data where mo_id=? and content=?", MO, content);
	}

	private static void waitStored(String content) throws Exception {
		// Fails with the content as the message if no row appears before waitFor gives up.
		assertTrue(content, waitFor(() -> rows(content).size() > 0));
	}

	@Test
	public void newAlarmIsStoredForAnMoFoundByIdIpOrHostName() throws Exception {
		alarm(MO, "Major", "by id");
		alarm("10.2.0.5", "Major", "by ip");
		alarm("alhost", "Major", "by host name");
		// An address that belongs to no MO; after the others are stored and a pause, it must have
		// no row anywhere.
		alarm("10.2.9.9", "Major", "unknown mo");
		waitStored("by id");
		waitStored("by ip");
		waitStored("by host name");
		// The received alarm is also kept in the original table, under the resolved MO id even
		// though it named the ip.
		assertEquals(1, jdbc.queryForList("select 1 from tf_avmon_alarm_original where mo_id=? and content='by ip'", MO).size());
		Thread.sleep(500);
		assertEquals(0, jdbc.queryForList("select 1 from tf_avmon_alarm_data where content='unknown mo'").size());
	}

	@Test
	public void filterTranslateAndUpgradeRules() throws Exception {
		// Sent first, so by the time the later alarm is stored the dropped one has had time to be
		// handled.
		alarm(MO, "Minor", "please drop me");
		alarm(MO, "Minor", "Link eth0 down");
		waitStored("Port eth0 failed");
		// ORIGINAL_CONTENT keeps the text as received, before translation.
		assertEquals("Link eth0 down", rows("Port eth0 failed").get(0).get("ORIGINAL_CONTENT"));
		assertEquals(0, rows("please drop me").size());
		alarm(MO, "Minor", "port flap 1");
		waitStored("port flap 1");
		alarm(MO, "Minor", "port flap 2");
		waitStored("port flap 2");
		// count 2 within 10 minutes: the second one is raised to grade 5
		assertEquals(5, rows("port flap 2").get(0).get("CURRENT_GRADE"));
		// rules for one KPI leave the alarms of others alone
		alarm(MO, "Minor", "please keep me");
		waitStored("please keep me");
		alarm(MO, "Minor", "link bounce");
		waitStored("link bounce");
		// 3 is the grade a Minor alarm keeps when no rule changes it, because the K-ONLY upgrade
		// rule with count 1 does not apply to this KPI.
		assertEquals(3, rows("link bounce").get(0).get("CURRENT_GRADE"));
	}

	@Test
	public void repeatWithinTheWindowIsMerged() throws Exception {
		alarm(MO, "Major", "fan failed");
		waitStored("fan failed");
		// A pause of more than a second, since alarm times are sent to the second, so the repeat
		// has a later time than the first.
		Date first = (Date) rows("fan failed").get(0).get("LAST_OCCUR_TIME");
		Thread.sleep(1100);
		alarm(MO, "Critical", "fan failed");
		// The repeat increments OCCUR_TIMES instead of adding a row; the merged row takes grade 5
		// from the Critical repeat and the newer last occur time, and both originals point to it
		// through merged_alarm_id.
		assertTrue(waitFor(() -> (Integer) rows("fan failed").get(0).get("OCCUR_TIMES") == 2));
		Map<String, Object> row = rows("fan failed").get(0);
		assertEquals(1, rows("fan failed").size());
		assertEquals(5, row.get("CURRENT_GRADE"));
		assertTrue(((Date) row.get("LAST_OCCUR_TIME")).after(first));
		assertEquals(2, jdbc.queryForList("select 1 from tf_avmon_alarm_original where merged_alarm_id=?", row.get("ALARM_ID")).size());
		// a rule for one KPI does not merge the alarms of others
		alarm(MO, "Major", "fan speed low");
		waitStored("fan speed low");
		alarm(MO, "Major", "fan speed high");
		waitStored("fan speed high");
		// The two fan speed alarms differ in content, and neither rule joins them, so the first
		// keeps a count of one.
		assertEquals(1, rows("fan speed low").get(0).get("OCCUR_TIMES"));
	}

	@Test
	public void notifyRuleQueuesSmsAndMailWithinTheDailyLimit() throws Exception {
		// what the other tests' alarms queued today is not counted here
		jdbc.update("delete from tf_avmon_notify");
		alarm(MO, "Major", "power lost at C:\\ups");
		// Two rows per alarm: message_type 0 is the SMS to the user's phone and 1 is the mail.
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_notify where content like '%power lost%'").size() == 2));
		Map<String, Object> sms = jdbc.queryForMap("select * from tf_avmon_notify where message_type=0 and content like '%power lost%'");
		assertEquals("13800000000", sms.get("PHONE_NO"));
		// The SMS text starts with the MO's host name and ip and then gives the content, with the
		// backslash kept.
		assertTrue(((String) sms.get("CONTENT")).startsWith("Device:alhost(10.2.0.5),power lost at C:\\ups"));
		String mail = jdbc.queryForObject("select content from tf_avmon_notify where message_type=1 and content like '%power lost%'", String.class);
		assertTrue(mail, mail.contains("Grade: 4") && mail.contains("power lost at C:\\ups"));
		// two queued today, not sent yet, are past the limit of one: only the mail is queued
		alarm(MO, "Major", "power cut");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_notify where content like '%power cut%'").size() == 2));
		// This alarm must queue only the mail; the pause gives a late SMS time to show up before
		// the row count and type are checked again.
		alarm(MO, "Major", "power lost again");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_notify where content like '%power lost again%'").size() == 1));
		Thread.sleep(300);
		assertEquals(1, jdbc.queryForList("select message_type from tf_avmon_notify where content like '%power lost again%'").size());
		assertEquals(1, jdbc.queryForObject("select message_type from tf_avmon_notify where content like '%power lost again%'", Integer.class).intValue());
		// a rule query that fails keeps the rules loaded before
		jdbc.execute("alter table portal_users rename to portal_users_off");
		try {
			NotifyHandler.initRuleList();
			fail("rules loaded without portal_users");
		} catch (Exception expected) {
		} finally {
			jdbc.execute("alter table portal_users_off rename to portal_users");
		}
		alarm(MO, "Major", "ups on battery");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_notify where message_type=1 and content like '%ups on battery%'").size() == 1));
	}

	@Test
	public void subscriberGetsAlarmsAndHeartbeatsAndAcknowledgesAndCloses() throws Exception {
		String disk = "disk slow on D:\\data";
		// Port 9989 is the subscriber socket; reads time out after 5 seconds, so a line that never
		// arrives fails the test instead of blocking it.
		Socket s = new Socket("127.0.0.1", 9989);
		s.setSoTimeout(5000);
		OutputStream out = s.getOutputStream();
		// Read as GBK, the charset the alarm text was sent in, so the backslash path comes back
		// unchanged.
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "GBK"));
		// The subscription is one JSON line naming the alarm template and the heartbeat template;
		// the sleep lets the server register it before the alarm is sent.
		out.write("{\"template-file\":\"alarm-subscribe.template\",\"heartbeat-file\":\"alarm-heartbeat.template\"}\n".getBytes());
		out.flush();
		Thread.sleep(300);
		alarm(MO, "Major", disk);
		// Skips lines of other alarms until this content arrives; the template must give the MO's
		// ip and host name and level 4 for a Major alarm.
		String line = in.readLine();
		while (!line.contains(disk)) {
			line = in.readLine();
		}
		assertTrue(line, line.contains("<ip>10.2.0.5</ip><hostName>alhost</hostName>") && line.contains("<level>4</level>"));
		// a subscriber naming a heartbeat template that is not there gets a notice in the same round
		Socket s2 = new Socket("127.0.0.1", 9989);
		s2.setSoTimeout(5000);
		s2.getOutputStream().write("{\"template-file\":\"alarm-subscribe.template\",\"heartbeat-file\":\"no-such.template\"}\n".getBytes());
		Thread.sleep(300);
		// Built here and run by hand with heartBeatSeconds 0, so no timer is waited for.
		UipHeartBeatTask heartbeat = new UipHeartBeatTask();
		heartbeat.setHeartBeatSeconds(0);
		// sent when no alarm went out for more than heartBeatSeconds, so not in the same millisecond
		Thread.sleep(100);
		heartbeat.runTask();
		line = in.readLine();
		// Skips blank lines and alarm lines still queued until the heartbeat, which must be the
		// first one, with counter 1.
		while (line.length() == 0 || line.contains("<alarm>")) {
			line = in.readLine();
		}
		assertEquals("<heartbeat><counter>1</counter></heartbeat>", line);
		// The second subscriber reads the missing-template notice as a plain line.
		assertEquals("file not found! filename=no-such.template", new BufferedReader(new InputStreamReader(s2.getInputStream())).readLine());
		s2.close();

		// The id from the stored row lets the subscriber acknowledge the alarm: status 1 with
		// handler and comment sets STATUS, AKNOWLEDGE_BY and a comment row.
		String id = (String) rows(disk).get(0).get("ALARM_ID");
		out.write(("{\"alarmid\":\"" + id + "\",\"status\":\"1\",\"handler\":\"op1\",\"comment\":\"seen\"}\n").getBytes());
		out.flush();
		assertTrue(waitFor(() -> (Integer) rows(disk).get(0).get("STATUS") == 1));
		assertEquals("op1", rows(disk).get(0).get("AKNOWLEDGE_BY"));
		assertEquals("seen", jdbc.queryForObject("select content from tf_avmon_alarm_comments where alarm_id=?", String.class, id));
		// Status 9 closes the alarm and sets CLOSE_BY; a close for an unknown id follows in the
		// same flush, and only the real close is checked.
		out.write(("{\"alarmid\":\"" + id + "\",\"status\":\"9\",\"handler\":\"op1\",\"comment\":\"fixed\"}\n").getBytes());
		out.write("{\"alarmid\":\"no-such-alarm\",\"status\":\"9\",\"handler\":\"op1\",\"comment\":\"x\"}\n".getBytes());
		out.flush();
		assertTrue(waitFor(() -> (Integer) rows(disk).get(0).get("STATUS") == 9));
		assertEquals("op1", rows(disk).get(0).get("CLOSE_BY"));
		// the close came from this subscriber, so it is not pushed back
		s.setSoTimeout(1000);
		try {
			line = in.readLine();
			assertFalse(line, line.contains(id));
		} catch (SocketTimeoutException expected) {
		}
		s.close();
	}

	@Test
	public void alarmIsForwardedAsOneDatagramUnlessItsLevelIsIgnored() throws Exception {
		DatagramSocket udp = new DatagramSocket(5514, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(5000);
		alarm(MO, "Info", "forward info");
		alarm(MO, "Critical", "forward critical");
		byte[] buf = new byte[4096];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		String text;
		// Reads datagrams until the critical one; none read on the way may carry the Info alarm,
		// whose level is not forwarded.
		do {
			udp.receive(p);
			text = new String(p.getData(), 0, p.getLength(), "UTF-8");
			assertFalse(text.contains("forward info"));
		} while (!text.contains("forward critical"));
		// One datagram holds the whole alarm: the source ip, level 6 for Critical, and the content
		// prefixed with the MO caption twice in parentheses.
		assertTrue(text, text.contains("SIP:10.2.0.5|&|") && text.contains("|&|LEVEL:6|&|") && text.contains("(al01,al01)forward critical"));
		udp.close();
	}

	@Test
	public void snmpTrapKeyIsCounted() throws Exception {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// Key=value pairs joined by && and Base64 encoded; td_avmon_snmp_trap counts by the first
		// key.
		String text = Base64.getEncoder().encodeToString("1.3.6.1.2.1.1.3.0=291 days&&1.3.6.1.6.3.1.1.4.1.0=1.3.6.1.4.1.9.0.1&&".getBytes());
		// Each of the two sends must leave exactly one row for that key, with alarm_count 1 and
		// then 2.
		for (int i = 1; i <= 2; i++) {
			agent.send(2, "2|1.0|SNMP|t|" + MO + "|" + now + "|1|1|Minor|trap|" + text + "|T1|snmp");
			final int count = i;
			assertTrue(waitFor(() -> jdbc.queryForList("select 1 from td_avmon_snmp_trap where trap_key='1.3.6.1.2.1.1.3.0' and alarm_count=?", count).size() == 1));
		}
		// queryForObject needs the single row left after setUp emptied the table; its source is
		// this MO.
		assertEquals(MO, jdbc.queryForObject("select trap_source from td_avmon_snmp_trap", String.class));
	}

	@Test
	public void rmiAlarmCalls() throws Exception {
		IRemoteService rmi = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
		// Waits over a second so that alarms from earlier tests, timed to the second, fall before
		// start and stay out of the two-alarm window checked below.
		Thread.sleep(1100);
		Date start = new Date(System.currentTimeMillis() - 1);
		Alarm a = new Alarm();
		a.setId("rmi-1");
		a.setMoId(MO);
		a.setGrade(2);
		a.setContent("rmi alarm");
		assertTrue(rmi.newAlarm(a));
		Alarm b = new Alarm();
		b.setId("rmi-2");
		b.setMoId(MO);
		b.setGrade(5);
		b.setContent("rmi alarm 2");
		assertTrue(rmi.newAlarm(b));
		// Both ids are newer than start, and a time taken after both excludes them.
		assertTrue(rmi.queryNewAlarmIdList(start).containsAll(Arrays.asList("rmi-1", "rmi-2")));
		assertFalse(rmi.queryNewAlarmIdList(new Date()).contains("rmi-1"));
		Alarm got = rmi.getAlarmById("rmi-1");
		assertEquals("rmi alarm", got.getContent());
		assertNull(rmi.getAlarmById("no-such-alarm"));
		got.setStatus(1);
		got.setContent("rmi alarm seen");
		assertEquals("00:success", rmi.updateAlarm(got));
		assertEquals("rmi alarm seen", rmi.getAlarmById(got.getId()).getContent());
		assertEquals("00:success", rmi.addAlarmComments(got.getId(), "u1", "note", "2"));
		assertEquals("note", jdbc.queryForObject("select content from tf_avmon_alarm_comments where alarm_id=?", String.class, got.getId()));

		// The CI is found by host name and "nobody" matches none; the list must start with an
		// alarm whose MO id is the name given, alhost, and run from high grade to low.
		List<Alarm> high = rmi.getHighAlertByCi(Arrays.asList("alhost", "nobody"), "CI001");
		assertEquals("alhost", high.get(0).getMoId());
		for (int i = 1; i < high.size(); i++) {
			assertTrue(high.get(i - 1).getGrade() >= high.get(i).getGrade());
		}
		List<Alarm> window = rmi.getAlertByCi("alhost", "CI001", start, new Date());
		// Exactly rmi-1 and rmi-2 fall in the window, with rmi alarm 2 first.
		assertEquals(2, window.size());
		assertEquals("rmi alarm 2", window.get(0).getContent());
		// With 1 as the last argument, one alarm is returned.
		assertEquals(1, rmi.getAlertByCi("alhost", "CI001", 1).size());
		int count = rmi.getAlertCountByCi("alhost", "CI001");
		// The count must equal the active alarms AlarmStore holds for the MO, and the per-level
		// counts must add up to it; an unknown CI gives 0 and a null map.
		assertEquals(AlarmStore.getActiveAlarmCount(MO), count);
		assertEquals(0, rmi.getAlertCountByCi("nobody", "CI001"));
		Map<String, Integer> levels = rmi.getAlertLevelCountByCi("alhost", "CI001");
		int sum = 0;
		for (int n : levels.values()) {
			sum += n;
		}
		assertEquals(count, sum);
		assertNull(rmi.getAlertLevelCountByCi("nobody", "CI001"));

		// Closing removes the alarm from the store, so getAlarmById gives null, while the database
		// row stays with status 9.
		assertEquals("00:success", rmi.closeAlarm(got));
		assertNull(rmi.getAlarmById(got.getId()));
		assertEquals(9, jdbc.queryForObject("select status from tf_avmon_alarm_data where alarm_id=?", Integer.class, got.getId()).intValue());
	}

	@Test
	public void autoCloseClosesOldAlarms() throws Exception {
		IRemoteService rmi = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
		Alarm old = new Alarm();
		old.setMoId(MO);
		old.setGrade(3);
		old.setContent("old alarm");
		// First and last occur time 100 hours back, beyond the 72-hour keep-alive set below.
		old.setFirstOccurTime(new Date(System.currentTimeMillis() - 100 * 3600000L));
		old.setLastOccurTime(old.getFirstOccurTime());
		rmi.newAlarm(old);
		waitStored("old alarm");
		AutoCloseAlarmTask task = new AutoCloseAlarmTask();
		task.setAlarmKeepAliveHours(72);
		// Run by hand; the old alarm must be closed by system with a solution naming the hours,
		// while this run's newer alarms, such as "by id", stay open.
		task.runTask();
		Map<String, Object> row = rows("old alarm").get(0);
		assertEquals(9, row.get("STATUS"));
		assertEquals("system", row.get("CLOSE_BY"));
		assertEquals("Closed automatically after 72 hours", row.get("SOLUTION"));
		assertEquals(0, jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id=? and status=9 and content='by id'", MO).size());
	}

	@Test
	public void storeLoadsTheOpenAlarmsAtStart() throws Exception {
		// One open row and one closed row go straight into the database; init must reload the
		// store from it, with only the open one listed as active.
		jdbc.update("insert into tf_avmon_alarm_data(alarm_id,mo_id,content,current_grade,status,first_occur_time) values"
				+ "('st-open',?,'still open',3,1,now()),('st-closed',?,'closed',3,9,now())", MO, MO);
		AlarmStore.init();
		assertNotNull(AlarmStore.getAlarmById("st-open"));
		boolean open = false, closed = false;
		for (Alarm a : AlarmStore.getActiveAlarmList(MO)) {
			open |= a.getId().equals("st-open");
			closed |= a.getId().equals("st-closed");
		}
		assertTrue(open);
		assertFalse(closed);
	}
}
