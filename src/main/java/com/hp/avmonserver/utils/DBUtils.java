package com.hp.avmonserver.utils;

import com.hp.avmonserver.common.Global;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The shared JdbcTemplate and the SQL that differs between Oracle and PostgreSQL. The database is
 * told by the JDBC driver class in jdbc.properties.
 */
public class DBUtils {
	private static JdbcTemplate jdbcTemplate;
	private static final boolean postgres = Global.getJdbcDriver().toLowerCase().contains("postgresql");
	private static final boolean oracle = Global.getJdbcDriver().toLowerCase().contains("oracle");

	private DBUtils() {
	}

	/**
	 * Looked up on first use, so that no bean reaches it while the Spring context is built.
	 */
	public static JdbcTemplate getJdbcTemplate() {
		if (jdbcTemplate == null) {
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		return jdbcTemplate;
	}

	public static boolean isPostgres() {
		return postgres;
	}

	public static boolean isOracle() {
		return oracle;
	}

	/**
	 * A column value as an int: null and text that is no number give 0.
	 */
	public static int toInt(Object v) {
		if (v == null) {
			return 0;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getDBCurrentDateFunction() {
		return postgres ? "now()" : "sysdate";
	}

	public static String getDBToDateFunction() {
		return postgres ? "to_timestamp" : "to_date";
	}

	/**
	 * A quoted SQL string literal, or null.
	 */
	public static String formatStr(Object v) {
		if (v == null) {
			return "null";
		}
		return "'" + v.toString().replaceAll("'", "''") + "'";
	}

	/**
	 * A SQL timestamp expression, or null.
	 */
	public static String formatDate(Date d) {
		if (d == null) {
			return "null";
		}
		return getDBToDateFunction() + "('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d)
				+ "','yyyy-MM-dd HH24:mi:ss')";
	}
}
