/*
 * Keeps the td_avmon_server table of servers and their roles and turns its rows into
 * AvmonServerConfig objects. The local server registers itself from the values held in Global.
 * Other code reads the table back by role (main, alarm, or everything else) or by id. Role
 * matching is a substring LIKE test on server_roles.
 */
package com.hp.avmonserver.store;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class AvmonServerStore {
	private static Logger log = LoggerFactory.getLogger(AvmonServerStore.class);

	public static void removeAvmonServer(String serverId) {
		JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
		String sql = "delete from td_avmon_server where server_id=?";
		jdbcTemplate.update(sql, new Object[] { serverId });
	}

	/**
	 * Upserts the local server row, and first clears any other main row when this server is main.
	 */
	public static void registerLocalServer() throws DataAccessException {
		log.debug("Register server id={},roles={}",
				Global.getAvmonServerId(), Global.getAvmonServerRoles());
		JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
		if (Global.isMainServer()) {
			// In a LIKE pattern '%%' is two wildcards, so this matches any role string containing
			// main.
			String sqlDel = "delete from td_avmon_server where server_roles like '%%main%%' and server_id<>?";
			jdbcTemplate
					.update(sqlDel, new Object[] { Global.getAvmonServerId() });
		}

		String sqlUpdate = "update td_avmon_server set server_roles=?,server_ip=?,server_port=?,server_rmi=?,last_update_time=?"
				+ " where server_id=?";
		int nRowAffected = jdbcTemplate.update(sqlUpdate, new Object[] {
				Global.getAvmonServerRoles(), Global.getAvmonServerIp(),
				Global.getAvmonServerPort(), Global.getAvmonServerRmi(),
				new Date(), Global.getAvmonServerId() });

		// Zero updated rows means this server is not yet registered, and more than one means
		// duplicate rows. In both cases all rows for the id are deleted and a single fresh row is
		// inserted.
		if (nRowAffected != 1) {
			String sqlDel = "delete from td_avmon_server where server_id=?";
			jdbcTemplate.update(sqlDel,
					new Object[] { Global.getAvmonServerId() });

			String sqlInsert = "insert into td_avmon_server(server_id,server_roles,"
					+ "server_ip,server_port,server_rmi,last_update_time) values (?,?,?,?,?,?)";
			jdbcTemplate.update(sqlInsert, new Object[] {
					Global.getAvmonServerId(), Global.getAvmonServerRoles(),
					Global.getAvmonServerIp(), Global.getAvmonServerPort(),
					Global.getAvmonServerRmi(), new Date() });
		}
	}

	public static List<AvmonServerConfig> getAvmonServerList() {
		JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
		// Rows whose roles contain main are left out, and so are rows with a null server_roles,
		// because NOT LIKE on null is not true in SQL.
		String sql = "select * from td_avmon_server where not server_roles like '%main%'";
		List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
		List listResult = new LinkedList<AvmonServerConfig>();
		for (Map map : list) {
			listResult.add(convertMapToAvmonServerInstance(map));
		}
		return listResult;
	}

	/**
	 * Copies the upper-case column values into a new config, with the port converted to int
	 * through DBUtils.toInt.
	 */
	private static AvmonServerConfig convertMapToAvmonServerInstance(Map map) {
		AvmonServerConfig server = new AvmonServerConfig();
		server.setServerPort(DBUtils.toInt(map.get("SERVER_PORT")));
		server.setServerRmi((String) map.get("SERVER_RMI"));
		server.setServerRoles((String) map.get("SERVER_ROLES"));
		server.setServerIp((String) map.get("SERVER_IP"));
		server.setServerId((String) map.get("SERVER_ID"));
		return server;
	}

	/**
	 * Takes the first row whose roles contain alarm. Any exception is logged and the method
	 * returns null, so null means either no match or a failed query.
	 */
	public static AvmonServerConfig getAlarmServer() {
		try {	
			JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
			String sql = "select * from td_avmon_server where server_roles like '%alarm%'";
			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);
			if (list.size() <= 0) {
				return null;
			}
			Map map = list.get(0);
			return convertMapToAvmonServerInstance(map);
		} catch (Exception e) {
			log.error(AvmonUtils.fullErrorMessage(e));
		}
		return null;
	}

	/**
	 * Same as getAlarmServer, but matches main roles.
	 */
	public static AvmonServerConfig getMainServer() {
		try {
			JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
			String sql = "select * from td_avmon_server where server_roles like '%main%'";
			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql);

			if (list.size() <= 0) {
				return null;
			}
			Map map = list.get(0);
			return convertMapToAvmonServerInstance(map);
		} catch (Exception e) {
			log.error(AvmonUtils.fullErrorMessage(e));
		}
		return null;
	}

	/**
	 * Looks up one server by id and returns null when there is no row or when the query fails.
	 */
	public static AvmonServerConfig getAvmonServerInstance(String serverId) {
		try {
			JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
			String sql = "select * from td_avmon_server where SERVER_ID=?";
			List<Map<String, Object>> list = jdbcTemplate.queryForList(sql,
					new Object[] { serverId });
			if (list.size() <= 0) {
				return null;
			}
			Map map = list.get(0);
			return convertMapToAvmonServerInstance(map);
		} catch (Exception e) {
			log.error(AvmonUtils.fullErrorMessage(e));
		}
		return null;
	}
}
