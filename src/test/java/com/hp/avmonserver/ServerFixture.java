package com.hp.avmonserver;

import com.hp.avmonserver.utils.DBUtils;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the server once per test run, as Start does, on the test database of
 * src/test/resources/jdbc.properties, after clearing the agents and alarms of earlier runs.
 */
public class ServerFixture {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (!started) {
			// what earlier runs left must not reach the caches the server loads
			for (String table : new String[] { "td_avmon_agent", "tf_avmon_alarm_data", "td_avmon_merge_rule" }) {
				jdbc().update("delete from " + table);
			}
			// the MO type of the test MOs, whose hostName attribute a KPI CI001 fills
			jdbc().update("delete from td_avmon_mo_type where type_id='HOST'");
			jdbc().update("insert into td_avmon_mo_type values('HOST','Host')");
			jdbc().update("delete from td_avmon_mo_type_attribute");
			jdbc().update("insert into td_avmon_mo_type_attribute values('HOST','hostName','CI001')");
			Start.main(new String[0]);
			// the JMX adaptor opens its port, the last one, on a thread of its own after Start returns
			AgentClient.waitForPort(9997);
			started = true;
		}
	}

	public static JdbcTemplate jdbc() {
		return DBUtils.getJdbcTemplate();
	}
}
