/*
 * Checks the server's management surfaces: the text console on port 9999, the JMX HTML adaptor on
 * port 9997, and the BatchSql statement queue. The console helpers write a command and collect its
 * answer until the socket is quiet for 500 ms. The HTTP helpers build requests with or without a
 * basic login. Each test sets up its own rows, so the tests are independent.
 */
package com.hp.avmonserver.minaserver;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.event.handler.kpi.CheckThresholdHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConsoleJmxTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
	}

	/** Sends a console command and returns all it answers until the line stays quiet. */
	private static String command(Socket s, String command) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write((command + "\n").getBytes());
		out.flush();
		return read(s);
	}

	/**
	 * Collects output until the socket is quiet for 500 ms, is closed, or reaches end of stream,
	 * and decodes it as GBK. A timeout or reset here just ends the answer.
	 */
	private static String read(Socket s) throws Exception {
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[8192];
		s.setSoTimeout(500);
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				sb.append(new String(buf, 0, n, "GBK"));
			}
		} catch (SocketTimeoutException quiet) {
		} catch (SocketException closed) {
		}
		return sb.toString();
	}

	/**
	 * Uses reflection to set a static field to null; it fails for instance fields, because no
	 * object is passed.
	 */
	private static void forget(Class<?> cls, String field) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void consoleAnswersEveryCommand() throws Exception {
		ServerFixture.jdbc().update("delete from td_avmon_agent where agent_id='CON-AGENT'");
		ServerFixture.jdbc().update("insert into td_avmon_agent(agent_id,ip,agent_status) values('CON-AGENT','10.4.0.1',1)");
		// as on a server no agent or KPI has reached yet
		forget(AgentCache.class, "agentCache");
		forget(CheckThresholdHandler.class, "ruleList");
		Socket s = new Socket("127.0.0.1", 9999);
		assertTrue(read(s).contains("[AvmonConsole] input your command:"));
		String aa = command(s, "aa");
		assertTrue(aa, aa.contains("CON-AGENT\t10.4.0.1") && aa.contains("Total="));
		assertTrue(command(s, "tl").contains("Threshold Rules List:"));
		assertTrue(command(s, "ss").contains("Active Thread:"));
		assertTrue(command(s, "as").contains("td_avmon_server"));
		assertTrue(command(s, "bs").contains("BatchSql-Status Total="));
		assertTrue(command(s, "agent CON-AGENT").contains("Agent [agentId=CON-AGENT, "));
		assertTrue(command(s, "agent NOPE").contains("agent not found!"));
		assertTrue(command(s, "missmo").contains("Mismatch MO List"));
		assertTrue(command(s, "misskpi").contains("Mismatch Kpi List"));
		assertTrue(command(s, "cl").contains("Gateway/Agent Connection List:"));
		assertTrue(command(s, "help").contains("Command: [as|ss|bs|aa|agent xx|missmo|misskpi|help]"));
		assertTrue(command(s, "xyz").contains("unknown command xyz"));
		assertEquals("Good-Bye!\n", command(s, "quit"));
		s.close();
		// it asks for no login, so it is not reached through the host's other addresses
		InetAddress outside = null;
		// Keeps the last non-loopback IPv4 address found on any interface.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(n.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
					outside = a;
				}
			}
		}
		// With no such address the test is marked skipped, even though the console checks above
		// have passed.
		Assume.assumeNotNull(outside);
		try {
			// The connection must be refused, so the console listens on loopback only.
			new Socket(outside, 9999).close();
			fail("console reached through " + outside);
		} catch (ConnectException refused) {
		}
	}

	/**
	 * Opens a connection to the adaptor; with a null login no Authorization header is sent.
	 */
	private static HttpURLConnection get(String path, String login) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9997" + path).openConnection();
		if (login != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes("UTF-8")));
		}
		return c;
	}

	private static String http(String path) throws Exception {
		// Sends the valid login and reads the whole body as one token, because the \A delimiter
		// never matches after the start.
		Scanner sc = new Scanner(get(path, "avmon:avmon").getInputStream(), "UTF-8").useDelimiter("\\A");
		return sc.next();
	}

	@Test
	public void jmxHtmlAdaptorShowsTheBeansAndRunsTheirOperations() throws Exception {
		// Requests without a login, or with a wrong password, get 401.
		assertEquals(401, get("/", null).getResponseCode());
		assertEquals(401, get("/", "avmon:wrong").getResponseCode());
		String index = http("/");
		for (String bean : new String[] { "AvmonServerStatus", "AlarmProcess", "KpiProcess", "TaskProcess" }) {
			assertTrue(bean, index.contains("name=" + bean));
		}
		assertTrue(http("/ViewObjectRes//AvmonServer%3Aname%3DAvmonServerStatus").contains("127.0.0.1.9988"));
		assertTrue(http("/InvokeAction//AvmonServer%3Aname%3DAvmonServerStatus/action=checkDatabaseStatus?action=checkDatabaseStatus").contains("true"));
		assertTrue(http("/ViewObjectRes//AvmonServer%3Aname%3DAlarmProcess").contains("alarm.MergeHandler"));
		// Operation arguments are sent as param0 and param1 with their types; the pattern Disk.*
		// is checked against "Disk full".
		assertTrue(http("/InvokeAction//AvmonServer%3Aname%3DAlarmProcess/action=checkRuleMatch?action=checkRuleMatch"
				+ "&param0%2Bjava.lang.String=Disk.*&param1%2Bjava.lang.String=Disk%20full").contains("true"));
		assertTrue(http("/ViewObjectRes//AvmonServer%3Aname%3DKpiProcess").contains("kpi.SaveKpiToDBHandler"));
		assertTrue(http("/ViewObjectRes//AvmonServer%3Aname%3DTaskProcess").contains("timer.UpdateCacheTask-|60|false"));
	}

	@Test
	public void batchSqlRunsQueuedStatementsAndCountsThem() throws Exception {
		ServerFixture.jdbc().update("delete from td_avmon_agent where agent_id='BS-AGENT'");
		ServerFixture.jdbc().update("insert into td_avmon_agent(agent_id,agent_status) values('BS-AGENT',0)");
		// One good statement and one that fails on a missing table; the failure must not stop the
		// good one.
		BatchSql.addSql("update td_avmon_agent set agent_status=1 where agent_id='BS-AGENT'");
		BatchSql.addSql("update no_such_table set x=1");
		assertTrue(waitFor(() -> ServerFixture.jdbc().queryForObject("select agent_status from td_avmon_agent where agent_id='BS-AGENT'", Integer.class) == 1));
		// The dump must show nothing in process, an empty queue and at least one error; (?s) lets
		// the pattern span lines.
		assertTrue(waitFor(() -> BatchSql.dump().matches("(?s).*Process=0,Quene=0/\\d+,Error=[1-9].*")));
	}
}
