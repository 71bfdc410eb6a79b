package com.hp.avmonserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.Map;

import org.junit.Test;

public class StartTest {

	@Test
	public void serverRegistersAndListens() throws Exception {
		ServerFixture.start();
		Map<String, Object> row = ServerFixture.jdbc().queryForMap("select * from td_avmon_server where server_id='127.0.0.1.9988'");
		assertEquals("main,kpi,alarm", row.get("SERVER_ROLES"));
		assertEquals("rmi://127.0.0.1:9998/AvmonServer", row.get("SERVER_RMI"));
		for (int port : new int[] { 9988, 9999, 9989, 9998, 9997 }) {
			Socket s = new Socket("127.0.0.1", port);
			assertTrue(s.isConnected());
			s.close();
		}
	}
}
