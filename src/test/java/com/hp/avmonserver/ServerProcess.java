package com.hp.avmonserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Another server of the program in a process of its own, on the test database, with its own roles
 * and ports (prefix 97 gives agent port 9788, RMI 9798 and so on) and further server settings
 * ("key=value") from a conf folder of its own.
 */
public class ServerProcess {
	public final String id;
	public final String rmi;
	public final int agentPort;
	private final Process process;
	private final File conf;

	public ServerProcess(String roles, int prefix, String... settings) throws Exception {
		agentPort = prefix * 100 + 88;
		id = "127.0.0.1." + agentPort;
		rmi = "rmi://127.0.0.1:" + (prefix * 100 + 98) + "/AvmonServer";
		conf = new File("target/server-" + prefix).getAbsoluteFile();
		conf.mkdirs();
		Properties p = new Properties();
		p.load(ServerProcess.class.getResourceAsStream("/server.properties"));
		p.setProperty("avmon.server.roles", roles);
		p.setProperty("avmon.server.port", String.valueOf(agentPort));
		p.setProperty("avmon.server.console.port", String.valueOf(prefix * 100 + 99));
		p.setProperty("avmon.server.alarmsubscribe.port", String.valueOf(prefix * 100 + 89));
		p.setProperty("avmon.server.rmi.port", String.valueOf(prefix * 100 + 98));
		p.setProperty("avmon.jmx.port", String.valueOf(prefix * 100 + 97));
		for (String setting : settings) {
			p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		p.store(Files.newOutputStream(Paths.get(conf.getPath(), "server.properties")), null);
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				conf.getPath() + File.pathSeparator + System.getProperty("java.class.path"), "com.hp.avmonserver.Start")
				.redirectErrorStream(true).redirectOutput(new File(conf, "server.log")).start();
		// started once its JMX port, opened last, answers
		boolean started = false;
		for (int i = 0; i < 4 && !started && process.isAlive(); i++) {
			started = AgentClient.waitForPort(prefix * 100 + 97);
		}
		if (!started) {
			throw new IllegalStateException("server " + id + " did not start, see " + conf + "/server.log");
		}
	}

	/** What the server logged, for failure messages. */
	public String log() throws IOException {
		return new String(Files.readAllBytes(Paths.get(conf.getPath(), "server.log")), "UTF-8");
	}

	public void stop() throws Exception {
		process.destroyForcibly().waitFor();
	}
}
