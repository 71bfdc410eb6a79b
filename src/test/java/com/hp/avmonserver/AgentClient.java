package com.hp.avmonserver;

import com.hp.avmonserver.minaserver.codec.DataPackageSendInfo;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * An agent's connection to the started server: frames are built by the server's own
 * DataPackageSendInfo.
 */
public class AgentClient {
	private final Socket socket;
	private final String agentId;

	public AgentClient(String agentId) throws IOException {
		this(agentId, 9988);
	}

	public AgentClient(String agentId, int port) throws IOException {
		this.agentId = agentId;
		this.socket = new Socket("127.0.0.1", port);
		this.socket.setSoTimeout(5000);
	}

	public void send(int type, int packageId, int packageNo, String body) throws IOException {
		DataPackageSendInfo info = new DataPackageSendInfo("A");
		info.setPackageType((short) type);
		info.setPackageId(packageId);
		info.setPackageNo((short) packageNo);
		info.setAgentId(agentId);
		info.setPackageBody(body.getBytes("GBK"));
		socket.getOutputStream().write(info.toBytes());
		socket.getOutputStream().flush();
	}

	public void send(int type, String body) throws IOException {
		send(type, 0, 0, body);
	}

	public byte[] keepAlive() throws IOException {
		socket.getOutputStream().write(new DataPackageSendInfo("H").toBytes());
		byte[] reply = new byte[45];
		new DataInputStream(socket.getInputStream()).readFully(reply);
		return reply;
	}

	public void close() throws IOException {
		socket.close();
	}

	/** Polls a condition for up to ten seconds: the server works on other threads. */
	public static boolean waitFor(Check check) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (check.ok()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Polls until the port accepts a connection, for up to ten seconds. */
	public static boolean waitForPort(int port) throws Exception {
		return waitFor(() -> {
			try {
				new Socket("127.0.0.1", port).close();
				return true;
			} catch (IOException notYet) {
				return false;
			}
		});
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
