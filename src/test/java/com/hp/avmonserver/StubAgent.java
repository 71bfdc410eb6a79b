package com.hp.avmonserver;

import com.hp.avmonserver.cache.AgentCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent stand-in of stubs/agent, run as its own process against the started server; what it
 * prints is kept in lines.
 */
public class StubAgent {
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	private final Process process;

	public StubAgent(String agentId, File dir) throws Exception {
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "stubs/agent/AgentStub.java", "agent=" + agentId, "heartbeat=0",
				"dir=" + dir.getPath()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} catch (Exception e) {
				lines.add(e.toString());
			}
		});
		reader.setDaemon(true);
		reader.start();
		// connected once its handshake has set the agent's gateway
		if (!AgentClient.waitFor(() -> AgentCache.getAgent(agentId) != null && AgentCache.getAgent(agentId).getGatewayIp() != null)) {
			throw new IllegalStateException("agent stand-in did not connect: " + lines);
		}
	}

	public void stop() {
		process.destroy();
	}
}
