/*
 * Integration tests that drive AvmonServer's deploy and control calls against a seeded database
 * and two StubAgent instances, both directly and through the server's RMI binding. Each test sends
 * a command or a file, then checks two things: the returned status string, and either the lines
 * the agents logged or the bytes saved under ROOT/agent-files/<agentId>. setUp must run first
 * because every test shares the state it builds: it starts the fixture, points user.dir at a bin
 * folder and rewrites the tables. It then reloads AgentCache, and only after that creates the
 * agents and binds the server. Two tests run command-line tools in a separate JVM.
 */
package com.hp.avmonserver.deploy;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.StubAgent;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.timer.DeployScheduleTask;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DeployJobsTest {
	/**
	 * Resolved once, when the class loads, which is before setUp changes user.dir, so every test
	 * writes under the same folder.
	 */
	private static final File ROOT = new File("target/deploy-test").getAbsoluteFile();
	/**
	 * Folder where the tests expect the agents to save what they pull or are sent, one subfolder
	 * per agent id, as the assertions on GOT/DA-1 and GOT/DA-2 show.
	 */
	private static final File GOT = new File(ROOT, "agent-files");
	private static StubAgent agent1, agent2;
	private static AvmonServer server;
	private static IRemoteService rmi;

	/**
	 * Writes size random bytes to ROOT/path, creating parent folders, and returns them for a
	 * byte-for-byte compare; because the content is random, a copy left by an earlier run cannot
	 * match by chance.
	 */
	private static byte[] file(String path, int size) throws Exception {
		byte[] bytes = new byte[size];
		new Random().nextBytes(bytes);
		File f = new File(ROOT, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return bytes;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		// the server finds ../amps and ../agents from its bin folder
		new File(ROOT, "bin").mkdirs();
		// Set before AvmonServer is created, so ../amps and ../agents resolve to ROOT/amps and
		// ROOT/agents, the folders file() writes packages into.
		System.setProperty("user.dir", new File(ROOT, "bin").getPath());
		JdbcTemplate jdbc = ServerFixture.jdbc();
		// The AMP tables are emptied so each run starts from only the rows inserted here; agents
		// are deleted only by their DA prefix.
		for (String table : new String[] { "td_avmon_amp", "td_avmon_amp_inst", "td_avmon_amp_policy", "td_avmon_agent_upgrade_files",
				"td_avmon_amp_inst_attr" }) {
			jdbc.update("delete from " + table);
		}
		jdbc.update("delete from td_avmon_agent where agent_id like 'DA%'");
		// DA-OFF is registered, but no agent is started for it; the control test gives it an
		// unknown gateway to get the 01 answer.
		jdbc.update("insert into td_avmon_agent(agent_id,os,os_version,agent_status) values('DA-1','Linux','1.0',1),('DA-2','Linux','1.0',1),('DA-OFF','Linux','1.0',1)");
		// AMP nopkg has a null package file, which deployAmpPackage answers with code 02 for
		// instance np_1.
		jdbc.update("insert into td_avmon_amp(amp_id,type,package_file) values('os','OS','os.zip'),('nopkg','OS',null)");
		jdbc.update("insert into td_avmon_amp_inst(agent_id,amp_inst_id,amp_id) values('DA-1','os_1','os'),('DA-2','os_2','os'),('DA-1','np_1','nopkg')");
		// Two policies of os_1; the schedule test expects the NA in the third column to appear as
		// the agent id DA-1 in the sent line, while n2 is sent as it is.
		jdbc.update("insert into td_avmon_amp_policy values('DA-1','os_1','NA','g1','K1','0 * * * * *'),('DA-1','os_1','n2','g2','K2','30 * * * * *')");
		// The two attributes the config test expects as param elements in DA-1's config.xml.
		jdbc.update("insert into td_avmon_amp_inst_attr values('DA-1','os_1','disk','/data'),('DA-1','os_1','interval','60')");
		jdbc.update("insert into td_avmon_agent_upgrade_files values('Linux','1.0','agent.tar')");
		jdbc.update("delete from td_avmon_amp_vm_host");
		jdbc.update("delete from td_avmon_amp_kpi where amp_id='vc'");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code='5109001'");
		// A VM-type AMP on DA-2 with one KPI and two hosts, one VirtualMachine and one Datastore;
		// config.xml must list only the VirtualMachine host.
		jdbc.update("insert into td_avmon_amp(amp_id,type) values('vc','VM')");
		jdbc.update("insert into td_avmon_amp_inst(agent_id,amp_inst_id,amp_id) values('DA-2','vc_1','vc')");
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,kpi_name) values('5109001','vm cpu')");
		jdbc.update("insert into td_avmon_amp_kpi values('vc','5109001','0 * * * * *','g1')");
		jdbc.update("insert into td_avmon_amp_vm_host values('DA-2','vc_1','vm-a','vm-1','VirtualMachine',1),('DA-2','vc_1','ds-a','ds-1','Datastore',1)");
		// Reloaded after the inserts so the cache holds the DA agents before the agents connect
		// and the server starts.
		AgentCache.reloadCache();
		agent1 = new StubAgent("DA-1", GOT);
		agent2 = new StubAgent("DA-2", GOT);
		server = new AvmonServer();
		server.init("rmi://127.0.0.1:9998/AvmonServer");
		// The same server looked up through the registry it bound, so tests cover both the direct
		// and the remote path.
		rmi = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
	}

	@AfterClass
	public static void tearDown() {
		agent1.stop();
		agent2.stop();
	}

	/** Both stand-ins connect from 127.0.0.1, the gateway of both agents, so either may get a package. */
	private static boolean received(String agentId, String text) throws Exception {
		// Polls through waitFor until a line from either agent starts with "received: A ", has
		// agentId between spaces and contains text; the result is false if waitFor gives up.
		return waitFor(() -> Stream.concat(agent1.lines.stream(), agent2.lines.stream())
				.anyMatch(l -> l.startsWith("received: A ") && l.contains(" " + agentId + " ") && l.contains(text)));
	}

	@Test
	public void agentAndAmpControlReachTheAgentAndReturnItsResult() throws Exception {
		// Every answer starts with a two-digit code: 00 on success, 02 for an unknown agent id,
		// and 01 when no agent is connected from the agent's gateway.
		assertEquals("00:START ALL ", server.startAgent("DA-1"));
		assertEquals("00:STOP ALL ", server.stopAgent("DA-2"));
		assertTrue(received("DA-2", "|STOP||ALL||ALL|ALL"));
		assertEquals("00:START ALL ", rmi.startAmp("DA-1", "os_1"));
		assertEquals("00:STOP ALL ", rmi.stopAmp("DA-1", "os_1"));
		assertEquals("00:CLRHASH ALL ", server.operAgentByStatus("DA-2", "ALL", "CLRHASH"));
		assertEquals("00:AGENT_SHUTDOWN done", server.sendCmdToAgent("DA-1", "ALL", "AGENT_SHUTDOWN"));
		assertEquals("QUERY_VM_LIST done", rmi.queryVMHostList("DA-2", "os_2"));
		assertEquals("02:Agent NOPE not found!", server.startAgent("NOPE"));
		// known, but nothing connected from its gateway
		AgentCache.getAgent("DA-OFF").setGatewayIp("10.9.9.9");
		assertTrue(server.startAgent("DA-OFF").startsWith("01:Gateway (10.9.9.9) not found!"));
	}

	@Test
	public void overlappingControlCallsEachGetTheirOwnAnswer() throws Exception {
		// Sixty rounds, each submitting a start and then a stop, alternate between DA-1 and DA-2
		// on 20 threads. Futures are kept in submission order, so even indexes must hold START
		// answers and odd ones STOP, and each call must get its own reply rather than one from a
		// parallel call.
		ExecutorService pool = Executors.newFixedThreadPool(20);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 60; i++) {
			String agentId = i % 2 == 0 ? "DA-1" : "DA-2";
			answers.add(pool.submit(() -> server.startAgent(agentId)));
			answers.add(pool.submit(() -> server.stopAgent(agentId)));
		}
		for (int i = 0; i < answers.size(); i++) {
			assertEquals(i % 2 == 0 ? "00:START ALL " : "00:STOP ALL ", answers.get(i).get());
		}
		pool.shutdown();
	}

	@Test
	public void ampPackageIsPulledByTheAgent() throws Exception {
		// 25000 random bytes at ROOT/amps/os/os.zip; both agents pull the same file and must save
		// identical copies.
		byte[] pkg = file("amps/os/os.zip", 25000);
		assertEquals("00:INSTALL os.zip 25000 bytes", server.deployAmpPackage("DA-1", "os_1"));
		assertEquals("00:INSTALL os.zip 25000 bytes", server.deployAmpPackage("DA-2", "os_2"));
		assertArrayEquals(pkg, Files.readAllBytes(new File(GOT, "DA-1/os.zip").toPath()));
		assertArrayEquals(pkg, Files.readAllBytes(new File(GOT, "DA-2/os.zip").toPath()));
		// An instance whose AMP has no package gets 02, and an unknown instance gets 01.
		assertEquals("02:AMP NOT SET PACKAGE FILE.", server.deployAmpPackage("DA-1", "np_1"));
		assertEquals("01:AMP NOT FOUND!", server.deployAmpPackage("DA-1", "no_such_instance"));
	}

	@Test
	public void schedulesAreDeletedThenSentNew() throws Exception {
		// The two-argument form sends the instance's stored policies; the six-argument form sends
		// only the one schedule given.
		assertEquals("00:success", server.deployAmpSchedule("DA-1", "os_1"));
		assertTrue(received("DA-1", "|os_1.K1.ALL|DEL|0 * * * * *|DA-1|ALL|K1|os_1"));
		assertTrue(received("DA-1", "|os_1.K2.ALL|NEW|30 * * * * *|n2|ALL|K2|os_1"));
		assertEquals("00:success", server.deployAmpSchedule("DA-2", "os_2", "NA", "K9", "NA", "15 * * * * *"));
		assertTrue(received("DA-2", "|os_2.K9.NA|NEW|15 * * * * *|DA-2|NA|K9|os_2"));
		assertEquals("01:AMP Schedule NOT FOUND!", server.deployAmpSchedule("DA-1", "np_1"));
	}

	@Test
	public void configOfTheInstanceReachesTheAgent() throws Exception {
		assertTrue(rmi.deployAmpConfig("DA-1", "os_1").startsWith("00:PUT config.xml"));
		String config = new String(Files.readAllBytes(new File(GOT, "DA-1/config.xml").toPath()), "UTF-8");
		assertTrue(config, config.contains("<param name=\"disk\" value=\"/data\"/>") && config.contains("<param name=\"interval\" value=\"60\"/>"));
		// a VM instance lists its hosts and the KPIs of its AMP
		assertTrue(rmi.deployAmpConfig("DA-2", "vc_1").startsWith("00:PUT config.xml"));
		config = new String(Files.readAllBytes(new File(GOT, "DA-2/config.xml").toPath()), "UTF-8");
		assertTrue(config, config.contains("<node key=\"vm-a\"  objectid=\"vm-1\"/>") && !config.contains("ds-a")
				&& config.contains("<kpi code=\"5109001\" name=\"vm cpu\" path=\"vm cpu\" group=\"g1\"/>"));
	}

	/** Runs a command-line tool, which must end within a minute, and answers what it printed. */
	private static String tool(String... args) throws Exception {
		// A new JVM from this JVM's java.home with the same class path, so the tool loads the same
		// classes and configuration.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		File out = new File(ROOT, "tool.out");
		// Standard error is merged into tool.out, so the returned text holds both streams.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// Waits at most 60 seconds, then kills the process either way; the assertion after reading
		// the output fails with that output as the message if the tool had not ended.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(printed, ended);
		return printed;
	}

	@Test
	public void publishAllPolicyEndsWhenItsWorkIsDone() throws Exception {
		// The tool must exit on its own after publishing; the line checked is its result for
		// DA-1's os_1.
		String printed = tool("com.hp.avmonserver.deploy.PublishAllPolicy");
		assertTrue(printed, printed.contains("AgentId=DA-1 AmpInstId=os_1 ...   00:success."));
	}

	@Test
	public void batchDeployAmpAsksForTheKpiCodeOfASchedule() throws Exception {
		// A schedule deploy given only an instance lacks the KPI code, so the tool must print this
		// message first and exit.
		String printed = tool("com.hp.avmonserver.deploy.BatchDeployAmp", "schedule", "os_1");
		assertTrue(printed, printed.startsWith("Parameter not enough."));
	}

	@Test
	public void allPoliciesOfAnAgentGoAsScheduleTasks() throws Exception {
		// The test expects DA-1 to receive a line containing 11|1.0|07| and the NEW line for K2.
		assertEquals("00:success", rmi.deployScheduleTask("DA-1"));
		assertTrue(received("DA-1", "11|1.0|07|") && received("DA-1", "|NEW|30 * * * * *|n2|ALL|K2|os_1"));
		// A new DA-2 policy inserted after the earlier deploy; runTask is expected to send it as
		// MOD.
		ServerFixture.jdbc().update("insert into td_avmon_amp_policy values('DA-2','os_2','NA','g1','K3','5 * * * * *')");
		// a cache reload in between keeps the agents' status
		AgentCache.reloadCache();
		new DeployScheduleTask().runTask();
		assertTrue(received("DA-2", "|MOD|5 * * * * *|"));
	}

	@Test
	public void agentUpgradeFileReachesTheAgent() throws Exception {
		// 12000 bytes at ROOT/agents/agent.tar, the file named by the Linux 1.0 upgrade row.
		byte[] tar = file("agents/agent.tar", 12000);
		assertEquals("00:AGENTUPDATE agent.tar 12000 bytes", server.upgradeAgent("DA-2"));
		assertArrayEquals(tar, Files.readAllBytes(new File(GOT, "DA-2/agent.tar").toPath()));
	}

	@Test
	public void serverFileIsSentUnderTheGivenName() throws Exception {
		byte[] src = file("push/source.txt", 300);
		// execute takes an action name and a parameter map and returns a map whose result key
		// holds the answer; the agent saves the file under destFile, not under the source name.
		Map<String, String> params = new HashMap<String, String>();
		params.put("agentId", "DA-1");
		params.put("sourceFile", new File(ROOT, "push/source.txt").getPath());
		params.put("destFile", "pushed.txt");
		assertEquals("00:FILEPUT pushed.txt 300 bytes", server.execute("send-agent-file", params).get("result"));
		assertArrayEquals(src, Files.readAllBytes(new File(GOT, "DA-1/pushed.txt").toPath()));
	}
}
