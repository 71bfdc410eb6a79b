package com.hp.avmonserver.minaserver;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.AgentClient;
import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.cache.ResultCache;
import com.hp.avmonserver.entity.Agent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class AgentPortTest {
	private static JdbcTemplate jdbc;
	/**
	 * Fixed once when the class loads, so every line sent carries the same time in yyyyMMddHHmmss
	 * form.
	 */
	private static final String NOW = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		// Removes what earlier runs left behind for these agents and this MO.
		jdbc.update("delete from td_avmon_agent where agent_id like 'AP%'");
		jdbc.update("delete from td_avmon_mo_info where mo_id='10.1.0.5'");
		jdbc.update("delete from td_avmon_mo_info_attribute where mo_id='10.1.0.5'");
		jdbc.update("delete from tf_avmon_alarm_data where mo_id='10.1.0.5'");
		// Current values go before list rows because the subquery finds them through the list
		// rows.
		jdbc.update("delete from tf_avmon_kpi_value_current where value_key in (select value_key from tf_avmon_kpi_value_list where mo_id='10.1.0.5')");
		jdbc.update("delete from tf_avmon_kpi_value_list where mo_id='10.1.0.5'");
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('10.1.0.5','HOST','ap01')");
		jdbc.update("insert into td_avmon_mo_info_attribute values('10.1.0.5','ip','10.1.0.5'),('10.1.0.5','hostName','ap01')");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code='1001001001'");
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,kpi_name,caption,calcmethod,datatype,precision,unit) values('1001001001','cpu','CPU usage','',0,2,'%')");
		jdbc.update("insert into td_avmon_agent(agent_id,os,agent_status) values('AP-KNOWN','Linux',0),('AP-SEEN','Linux',0)");
		// The caches are reloaded after the inserts; otherwise the server would drop lines for an
		// MO or KPI it does not know.
		MoCache.init();
		AmpCache.init();
		AgentCache.reloadCache();
	}

	/**
	 * Builds a ten-item KPI line for kpi 1001001001 with group grp1 and amp instance amp_os_01.
	 */
	private String kpi(String mo, String value, String instance) {
		return "4|1.0|AGENT|1001001001|" + mo + "|" + value + "|" + instance + "|" + NOW + "|grp1|amp_os_01";
	}

	private String currentValue(String instance) {
		return jdbc.queryForList("select c.value from tf_avmon_kpi_value_list l join tf_avmon_kpi_value_current c using(value_key)"
				+ " where l.mo_id='10.1.0.5' and l.instance=?", String.class, instance).stream().findFirst().orElse(null);
	}

	@Test
	public void keepAliveIsAnsweredAndPackagesUpdateAgentPresence() throws Exception {
		AgentClient agent = new AgentClient("AP-SEEN");
		byte[] reply = agent.keepAlive();
		// The keep-alive reply starts with 'H' and is 45 bytes long.
		assertEquals('H', reply[0]);
		assertEquals(45, reply.length);
		// a heartbeat of a known agent: presence in the cache, status row written once
		agent.send(3, "1.0|AP-SEEN|" + NOW + "|1|127.0.0.1|127.0.0.1");
		assertTrue(waitFor(() -> jdbc.queryForObject("select last_heartbeat_time from td_avmon_agent where agent_id='AP-SEEN'", Date.class) != null));
		Agent cached = AgentCache.getAgent("AP-SEEN");
		assertEquals("127.0.0.1", cached.getGatewayIp());
		assertEquals(1, cached.getAgentStatus());
		// The heartbeat sets status 1 in both the cache and the table.
		assertEquals(1, (int) jdbc.queryForObject("select agent_status from td_avmon_agent where agent_id='AP-SEEN'", Integer.class));
		Date saved = jdbc.queryForObject("select last_heartbeat_time from td_avmon_agent where agent_id='AP-SEEN'", Date.class);
		// within the minute the next package only updates the cache
		Thread.sleep(1100);
		agent.send(3, "1.0|AP-SEEN|" + NOW + "|1|127.0.0.1|127.0.0.1");
		assertTrue(waitFor(() -> AgentCache.getAgent("AP-SEEN").getLastHeartbeatTime().getTime() - saved.getTime() >= 1000));
		// Gives the server time to write the row if it were going to, so the unchanged value
		// proves it skipped the write.
		Thread.sleep(500);
		assertEquals(saved, jdbc.queryForObject("select last_heartbeat_time from td_avmon_agent where agent_id='AP-SEEN'", Date.class));
		agent.close();
	}

	@Test
	public void handshakeCreatesAnAgentAndRefreshesAKnownOne() throws Exception {
		AgentClient agent = new AgentClient("AP-NEW");
		// Package type 1 is the handshake; the first one creates the agent row and its cache
		// entry.
		agent.send(1, "1.0|Linux|2.6.32|host01|2.1.0|10.1.0.9|10.1.0.1");
		assertTrue(waitFor(() -> jdbc.queryForList("select os from td_avmon_agent where agent_id='AP-NEW'").size() == 1));
		assertEquals("host01", AgentCache.getAgent("AP-NEW").getHostName());
		// A second handshake from the same agent overwrites os, host name, IP and version in
		// place.
		agent.send(1, "1.0|Windows|2012|host02|2.2.0|10.1.0.10|10.1.0.1");
		assertTrue(waitFor(() -> "Windows".equals(jdbc.queryForObject("select os from td_avmon_agent where agent_id='AP-NEW'", String.class))));
		assertEquals("host02", jdbc.queryForObject("select host_name from td_avmon_agent where agent_id='AP-NEW'", String.class));
		assertEquals("10.1.0.10", jdbc.queryForObject("select ip from td_avmon_agent where agent_id='AP-NEW'", String.class));
		assertEquals("2.2.0", jdbc.queryForObject("select agent_version from td_avmon_agent where agent_id='AP-NEW'", String.class));
		agent.close();
	}

	@Test
	public void heartbeatOfAnUnknownAgentCreatesIt() throws Exception {
		AgentClient agent = new AgentClient("AP-HEART");
		// A heartbeat from an unknown agent carries ten items, enough to create the agent from it.
		agent.send(3, "1.0|AP-HEART|" + NOW + "|Linux|2.6.32|hb01|2.1.0|1|10.1.0.11|10.1.0.1");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from td_avmon_agent where agent_id='AP-HEART'").size() == 1));
		assertEquals("hb01", AgentCache.getAgent("AP-HEART").getHostName());
		assertEquals("Linux", AgentCache.getAgent("AP-HEART").getOs());
		agent.close();
	}

	@Test
	public void kpiMessagesOfOnePackageReachTheCurrentTable() throws Exception {
		AgentClient agent = new AgentClient("AP-KNOWN");
		// a message of a version no parser takes leaves the others of the package
		agent.send(4, kpi("10.1.0.5", "23.5", "cpu0") + "$#&" + kpi("10.1.0.5", "42.25", "cpu1") + "$#&" + kpi("10.1.0.5", "1", "cpu5").replace("|1.0|", "|9.9|"));
		// Both good lines were sent in one package, so once cpu1 is present cpu0 is checked
		// without a separate wait.
		assertTrue(waitFor(() -> currentValue("cpu1") != null));
		assertEquals("23.5", currentValue("cpu0"));
		assertEquals("42.25", currentValue("cpu1"));
		agent.close();
	}

	@Test
	public void alarmIsStored() throws Exception {
		AgentClient agent = new AgentClient("AP-KNOWN");
		// Package type 2 holds an alarm line laid out as in ParserTest.
		agent.send(2, "2|1.0|AGENT|a-0001|10.1.0.5|" + NOW + "|1|0|Major|Disk alarm|RGlzayAvZGF0YSBpcyA5NSUgZnVsbA==|D001|amp_os_01");
		assertTrue(waitFor(() -> jdbc.queryForList("select 1 from tf_avmon_alarm_data where mo_id='10.1.0.5'").size() == 1));
		assertEquals("Disk /data is 95% full", jdbc.queryForObject("select content from tf_avmon_alarm_data where mo_id='10.1.0.5'", String.class));
		agent.close();
	}

	@Test
	public void resultsCompleteTheWaitOfTheirOperation() throws Exception {
		AgentClient agent = new AgentClient("AP-KNOWN");
		String operId = UUID.randomUUID().toString();
		// The operation id is registered before the package is sent, so the result has a waiting
		// entry to complete.
		ResultCache.addResultMessage(operId);
		agent.send(5, "5|1.0|AGENT|" + operId + "|SUCCESS|policy applied|amp_os_01");
		// A SUCCESS result comes back as "00:" plus its message.
		assertEquals("00:policy applied", ResultCache.getResult(operId, 5000));
		String cmdId = UUID.randomUUID().toString();
		ResultCache.addResultMessage(cmdId);
		agent.send(10, "10|1.0|AGENT|" + cmdId + "|AGENT_SHUTDOWN|ALL|FAILED|no such command|ALL");
		// A FAILED command result comes back as "99:" plus its message.
		assertEquals("99:no such command", ResultCache.getResult(cmdId, 5000));
		agent.close();
	}

	@Test
	public void pagesOfAMultiPagePackageAreJoined() throws Exception {
		AgentClient agent = new AgentClient("AP-KNOWN");
		String body = kpi("10.1.0.5", "77", "cpu2");
		// The send takes a package id and a page number. Pages 1 and 2 come first, and page 0 is
		// sent last with the rest of the body; the body only counts once it has been joined.
		agent.send(10, 42, 1, body.substring(0, 20));
		agent.send(10, 42, 2, body.substring(20, 40));
		agent.send(10, 42, 0, body.substring(40));
		assertTrue(waitFor(() -> currentValue("cpu2") != null));
		assertEquals("77", currentValue("cpu2"));
		agent.close();
	}

	@Test
	public void unknownMoAndMalformedLinesAreDroppedAndTheConnectionStaysUsable() throws Exception {
		AgentClient agent = new AgentClient("AP-KNOWN");
		// In order: an unknown MO, a line with too few items, a line five items long, and finally
		// a valid line.
		agent.send(4, kpi("10.9.9.9", "1", "cpu0"));
		agent.send(4, "garbage|line");
		agent.send(4, "4|1.0|AGENT|1001001001|10.1.0.5");
		agent.send(4, kpi("10.1.0.5", "5", "cpu3"));
		// The valid line arriving after the bad ones shows the connection kept working.
		assertTrue(waitFor(() -> currentValue("cpu3") != null));
		assertEquals(0, jdbc.queryForList("select 1 from tf_avmon_kpi_value_list where mo_id='10.9.9.9'").size());
		assertNotNull(AgentCache.getAgent("AP-KNOWN"));
		agent.close();
	}
}
