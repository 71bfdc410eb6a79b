/*
 * Keeps one shared connection to the alarm server, whose address comes from the first
 * td_avmon_server row with server_role=3, and reuses the inherited connect and send logic.
 */
package com.hp.avmonserver.event.manager;

import com.hp.avmonserver.utils.DBUtils;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class AlarmServerConnector extends AvmonServerConnector {
	private static AlarmServerConnector instance = null;
	private static long lastTryConnectTime = 0;
	private static final int DETECT_CONFIG_CHANGE_TIMEWINDOW = 10;

	public static synchronized AlarmServerConnector getInstance() {
		if (instance == null || instance.isconnected() == false) {
			// A rebuild is tried at most once per ten-minute window (10 * 60 * 1000 = 600000 ms).
			// Inside the window, a missing or disconnected instance is returned as it is, so it
			// may be null and callers must check.
			if (System.currentTimeMillis() - lastTryConnectTime > DETECT_CONFIG_CHANGE_TIMEWINDOW * 60 * 1000) {
				lastTryConnectTime = System.currentTimeMillis();
				// Released and cleared before the lookup so that with no server_role=3 row the
				// method returns null.
				if (instance != null) {
					instance.disconnect();
				}
				instance = null;
				JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
				String sql = "select * from td_avmon_server where server_role=3";
				List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
				// Only the first matching row is used, and any further role-3 rows are ignored.
				if (list.size() > 0) {
					Map map = list.get(0);
					String ip = (String) map.get("SERVER_IP");
					int port = DBUtils.toInt(map.get("SERVER_PORT"));
					instance = new AlarmServerConnector();
					// init connects synchronously. If that fails, the instance is still kept and
					// stays disconnected until the next window allows a rebuild.
					instance.init(ip, port);
				}

			}
		}
		return instance;
	}
}
