package com.hp.avmonserver;

import com.hp.avmonserver.utils.DBUtils;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the server once per test run, as Start does, on the test database of
 * src/test/resources/jdbc.properties.
 */
public class ServerFixture {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (!started) {
			Start.main(new String[0]);
			started = true;
		}
	}

	public static JdbcTemplate jdbc() {
		return DBUtils.getJdbcTemplate();
	}
}
