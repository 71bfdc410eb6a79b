/*
 * Starts the shared server and checks that it wrote its row to td_avmon_server with its roles and
 * RMI address and accepts connections on each of its five ports. A second test checks that
 * Global.getPath finds the folder of the jar a class was loaded from when that folder's name
 * contains a space.
 */
package com.hp.avmonserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.common.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class StartTest {

	@Test
	public void serverRegistersAndListens() throws Exception {
		ServerFixture.start();
		// The server id is the local address followed by the agent port.
		Map<String, Object> row = ServerFixture.jdbc().queryForMap("select * from td_avmon_server where server_id='127.0.0.1.9988'");
		assertEquals("main,kpi,alarm", row.get("SERVER_ROLES"));
		assertEquals("rmi://127.0.0.1:9998/AvmonServer", row.get("SERVER_RMI"));
		for (int port : new int[] { 9988, 9999, 9989, 9998, 9997 }) {
			Socket s = new Socket("127.0.0.1", port);
			assertTrue(s.isConnected());
			s.close();
		}
	}

	@Test
	public void installFolderIsFoundWhenItsNameHasASpace() throws Exception {
		// The space in the folder name is the case under test.
		File lib = new File("target/avmon install/lib").getAbsoluteFile();
		lib.mkdirs();
		String entry = "com/hp/avmonserver/Stop.class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "avmon.jar")))) {
			jar.putNextEntry(new JarEntry(entry));
			jar.write(Files.readAllBytes(Paths.get("target/classes", entry)));
		}
		// A null parent keeps the test classpath out, so Stop comes from this jar; initialize is
		// false, so none of its code runs.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { new File(lib, "avmon.jar").toURI().toURL() }, null)) {
			assertEquals(lib.getPath(), Global.getPath(Class.forName("com.hp.avmonserver.Stop", false, loader)));
		}
	}
}
