/*
 * Runs three servers against one database and checks how they split the work: the in-process
 * server is the main one, and two child processes take the kpi and alarm roles. setUp seeds two
 * MOs and a KPI, clears every server row except the main one, and gets RMI stubs for the main and
 * kpi servers. The tests share the static fields and run in name order, and each relies on what
 * the one before it left behind. Test a makes the kpi server own both MOs, b to d use that
 * ownership, and e stops the kpi server last, since no later test needs it.
 */
package com.hp.avmonserver.event.manager;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.AgentClient;
import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.ServerProcess;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.timer.AvmonSelfCheckTask;

import java.net.URL;
import java.net.URLConnection;
import java.rmi.Naming;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.jdbc.core.JdbcTemplate;

/** The in-process server is the main one; a kpi server and an alarm server run as processes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiServerTest {
	/**
	 * Shared by every test and by tearDown; set once in setUp.
	 */
	private static JdbcTemplate jdbc;
	private static ServerProcess kpiServer, alarmServer;
	private static IRemoteService main, kpi;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		// Clears rows left by an earlier run so the inserts below don't collide.
		jdbc.update("delete from td_avmon_mo_info where mo_id like 'ms-%'");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code='MS-K'");
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,datatype) values('MS-K',1)");
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('ms-1','HOST','m1'),('ms-2','HOST','m2')");
		// Leaves only the main server's row, so the two child processes register as fresh servers
		// and the server counts checked in test d hold.
		jdbc.update("delete from td_avmon_server where server_id<>'127.0.0.1.9988'");
		// The rows were written straight to the database, so the main server's cache is reloaded
		// before any agent reports on these MOs.
		MoCache.reloadData();
		kpiServer = new ServerProcess("kpi", 97);
		alarmServer = new ServerProcess("alarm", 96);
		// The main server's stub answers ownership and KPI queries through the same remote
		// interface the children expose.
		main = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
		kpi = (IRemoteService) Naming.lookup(kpiServer.rmi);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		kpiServer.stop();
		alarmServer.stop();
		// Removes the child servers' rows again, so later test classes see a single server.
		jdbc.update("delete from td_avmon_server where server_id<>'127.0.0.1.9988'");
	}

	/**
	 * Sends one KPI line for kpi code MS-K as package type 4 through a short-lived agent
	 * connection to the given server port. The fields follow the ten-item layout ParserTest
	 * checks, with instance "i" and the current time.
	 */
	private static void kpi(int port, String mo, String value) throws Exception {
		AgentClient agent = new AgentClient("MS-AGENT", port);
		agent.send(4, "4|1.0|AGENT|MS-K|" + mo + "|" + value + "|i|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "|g|a");
		agent.close();
	}

	/**
	 * Reads the MO-to-server map from the main server; returns null when no server owns the MO.
	 */
	private static String ownerOf(String mo) throws Exception {
		AvmonServerConfig owner = main.getMoServerMap().get(mo);
		return owner == null ? null : owner.getServerId();
	}

	@Test
	public void a_firstServerToReportAnMoOwnsIt() throws Exception {
		kpi(kpiServer.agentPort, "ms-1", "k1");
		kpi(kpiServer.agentPort, "ms-2", "k2");
		// The failure message carries the map and the kpi server's log, because a timeout here
		// usually means the child failed to register.
		assertTrue(main.getMoServerMap() + kpiServer.log(), waitFor(() -> kpiServer.id.equals(ownerOf("ms-1")) && kpiServer.id.equals(ownerOf("ms-2"))));
		// The "#main" entry maps to the main server's own id.
		assertEquals("127.0.0.1.9988", main.getMoServerMap().get("#main").getServerId());
		// the kpi server learns the map from the main server
		assertTrue(waitFor(() -> {
			URLConnection c = new URL("http://127.0.0.1:9797/InvokeAction//AvmonServer%3Aname%3DAvmonServerStatus"
					+ "/action=queryMoServerMaping?action=queryMoServerMaping").openConnection();
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("avmon:avmon".getBytes()));
			String sets = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			// The dump must show the main server under OtherMo and both MOs, which proves the map
			// reached the kpi server.
			return sets.contains("OtherMo=[#main]") && sets.contains("ms-1") && sets.contains("ms-2");
		}));
	}

	@Test
	public void b_eventsForAnotherServersMoReachItsOwner() throws Exception {
		// ms-1 is sent to the alarm server, which does not own it, so the event has to be
		// forwarded to its owner.
		kpi(alarmServer.agentPort, "ms-1", "via alarm server");
		assertTrue(waitFor(() -> {
			// A KPI value is found by joining the list row to the current row through value_key.
			List<Map<String, Object>> rows = jdbc.queryForList("select c.value from tf_avmon_kpi_value_list l join tf_avmon_kpi_value_current c"
					+ " using(value_key) where l.mo_id='ms-1' and l.kpi_code='MS-K'");
			// Exactly one row must exist, holding the forwarded value; the column key is read in
			// upper case as the rows carry it.
			return rows.size() == 1 && "via alarm server".equals(rows.get(0).get("VALUE"));
		}));
		// Forwarding must not move ownership away from the first server to report.
		assertEquals(kpiServer.id, ownerOf("ms-1"));
		assertEquals("via alarm server", kpi.getKpiEvent("ms-1", "MS-K", "i").getValue());
	}

	@Test
	public void c_mainServerReadsKpisFromTheOwnersCache() throws Exception {
		// The main server keeps no value of its own for ms-2 and must fetch it from the owner's
		// cache, so this waits until the lookup answers.
		assertTrue(waitFor(() -> main.getKpiEvent("ms-2", "MS-K", "i") != null));
		assertEquals("k2", main.getKpiEvent("ms-2", "MS-K", "i").getValue());
		// One event matches the kpi code, and one exists for the MO as a whole, since only MS-K
		// was sent.
		assertEquals(1, main.getKpiEventList("ms-2", "MS-K").size());
		assertEquals(1, main.getKpiEventList("ms-2").size());
	}

	@Test
	public void d_serversWithoutTheAlarmRoleHandAlarmsToTheAlarmServer() throws Exception {
		Alarm alarm = new Alarm();
		alarm.setId("ms-alarm");
		alarm.setMoId("ms-2");
		alarm.setGrade(3);
		alarm.setContent("to update");
		// Deleted first so that storing the alarm below starts from a clean row on reruns.
		jdbc.update("delete from tf_avmon_alarm_data where alarm_id='ms-alarm'");
		AlarmStore.newAlarm(alarm);
		alarm.setContent("updated on the alarm server");
		// The kpi server lacks the alarm role, so the update it is given is carried out by the
		// alarm server; the database row shows the result.
		assertEquals("00:success", kpi.updateAlarm(alarm));
		assertEquals("updated on the alarm server", jdbc.queryForObject("select content from tf_avmon_alarm_data where alarm_id='ms-alarm'", String.class));
		assertEquals("00:success", kpi.closeAlarm(alarm));
		// A closed alarm has status 9.
		assertEquals(9, jdbc.queryForObject("select status from tf_avmon_alarm_data where alarm_id='ms-alarm'", Integer.class).intValue());
		AvmonServerConfig alarmServerConfig = kpi.queryAlarmServer();
		assertNotNull(alarmServerConfig);
		assertTrue(alarmServerConfig.getServerRoles().contains("alarm"));
		List<AvmonServerConfig> others = main.getAvmonServerList();
		// The list leaves out the main server and holds the two children, none of them with the
		// main role.
		assertEquals(2, others.size());
		for (AvmonServerConfig c : others) {
			assertFalse(c.getServerRoles().contains("main"));
		}
	}

	@Test
	public void e_serverThatStopsAnsweringIsRemovedWithItsMos() throws Exception {
		// The kpi server is stopped first; the self-check is then run directly rather than waiting
		// for its timer.
		kpiServer.stop();
		new AvmonSelfCheckTask().runTask();
		// The silent server's row is gone, its MOs have no owner, and the alarm server, still
		// answering, keeps its row.
		assertEquals(0, jdbc.queryForList("select 1 from td_avmon_server where server_id=?", kpiServer.id).size());
		assertNull(ownerOf("ms-1"));
		assertNull(ownerOf("ms-2"));
		assertEquals(1, jdbc.queryForList("select 1 from td_avmon_server where server_id=?", alarmServer.id).size());
	}
}
