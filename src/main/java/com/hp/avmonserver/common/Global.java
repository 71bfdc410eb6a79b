/*
 * Holds process-wide settings that PropUtil reads from the "server" and "jdbc" property sets, each
 * with a default, and exposes them through static getters. The role checks test the configured
 * role list. It also finds where the classes were loaded from, either a class folder or the folder
 * of a jar, and builds configuration folder paths beside that location.
 */
package com.hp.avmonserver.common;

import com.hp.avmonserver.utils.PropUtil;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class Global {
	/**
	 * Every field here is read once when the class loads, so later changes to the properties are
	 * not picked up by these fields.
	 */
	private static String avmonServerRoles = PropUtil.getString("server", "avmon.server.roles", "main,kpi,alarm");

	private static int consolePort = PropUtil.getInt("server", "avmon.server.console.port", 9999);
	private static int avmonServerPort = PropUtil.getInt("server", "avmon.server.port", 9988);
	private static String avmonServerIp = PropUtil.getString("server", "avmon.server.ip", "127.0.0.1");
	/**
	 * Built from the two values above, so the defaults give "127.0.0.1.9988".
	 */
	private static String avmonServerId = avmonServerIp + "." + avmonServerPort;
	private static String avmonServerRmi = String.format("rmi://%s:%d/%s", avmonServerIp, PropUtil.getInt("server", "avmon.server.rmi.port", 9998),
			PropUtil.getString("server", "avmon.server.rmi.name", "AvmonServer"));
	
	private static boolean useHbase = PropUtil.getBoolean("server", "avmon.usehbase", false);
	private static int hbaseClientPort = PropUtil.getInt("server", "hbase.zookeeper.property.clientPort", 2181);
	private static String hbaseZookeeperQuorum = PropUtil.getString("server", "hbase.zookeeper.quorum", "hbase-server");
	private static String hbaseMaster = PropUtil.getString("server", "hbase.master", "hbase-server:9000");
	
	private static String jdbcDriver = PropUtil.getString("jdbc", "connection.driver_class", "org.postgresql.Driver");
	
	public static int getHbaseClientPort() {
		return hbaseClientPort;
	}
	public static String getHbaseZookeeperQuorum() {
		return hbaseZookeeperQuorum;
	}
	public static String getHbaseMaster() {
		return hbaseMaster;
	}
	public static String getJdbcDriver() {
		return jdbcDriver;
	}
	public static boolean useHbase() {
		return useHbase;
	}
	/**
	 * This is a plain substring test on the comma list, so the default "main,kpi,alarm" makes this
	 * check and the two below all true.
	 */
	public static boolean isMainServer() {
		if (avmonServerRoles.indexOf("main") >= 0)
			return true;
		return false;
	}
	public static boolean isAlarmServer() {
		if (avmonServerRoles.indexOf("alarm") >= 0)
			return true;
		return false;
	}
	public static boolean isKpiServer() {
		if (avmonServerRoles.indexOf("kpi") >= 0)
			return true;
		return false;
	}
	public static int getConsolePort() {
		return consolePort;
	}
	public static int getAvmonServerPort() {
		return avmonServerPort;
	}
	public static String getAvmonServerIp() {
		return avmonServerIp;
	}
	public static String getAvmonServerId() {
		return avmonServerId;
	}

	public static String getAvmonServerRmi() {
		return avmonServerRmi;
	}
	
	public static String getAvmonServerRoles() {
		return avmonServerRoles;
	}
	
	/**
	 * Returns the folder holding the class file, or the folder of the jar it came from. It asks
	 * the class's own loader for the class's resource and cuts the resource path off the end, so
	 * cls needs a class loader.
	 */
	public static String getPath(Class cls) {
		ClassLoader loader = cls.getClassLoader();
		String clsName = cls.getName() + ".class";
		Package pack = cls.getPackage();
		String path = "";
		if (pack != null) {
			String packName = pack.getName();

			// Remove package name from class name
			clsName = clsName.substring(packName.length() + 1);

			// Convert the dotted package name into a resource path
			if (packName.indexOf(".") >= 0) {
				// Adds one path segment per dot, so "com.hp.avmonserver.common" becomes
				// "com/hp/avmonserver/common/", matching the resource name layout.
				int start = 0, end = 0;
				end = packName.indexOf(".");
				while (end != -1) {
					path = path + packName.substring(start, end) + "/";
					start = end + 1;
					end = packName.indexOf(".", start);
				}
				path = path + packName.substring(start) + "/";
			} else {
				path = packName + "/";
			}
		}

		// Trace for a class folder: ".../classes/com/hp/avmonserver/common/Global.class" is later
		// cut to ".../classes".
		URL url = loader.getResource(path + clsName);
		// the path comes escaped, e.g. a space as %20, so it is decoded to a file name
		String realPath = URI.create(url.getPath()).getPath();
		// Drops any text up to and including "file:" that is still left in the path.
		int pos = realPath.indexOf("file:");
		if (pos > -1) {
			realPath = realPath.substring(pos + 5);
		}
		pos = realPath.indexOf(path + clsName);
		// Dropping 5 more chars removes "jar!/" from a jar path. For example
		// "/opt/avmon/lib/x.jar!/com/..." becomes "/opt/avmon/lib/x.", and the check below trims
		// that to "/opt/avmon/lib". A class folder only loses its trailing "/".
		realPath = realPath.substring(0, pos - (realPath.endsWith("!/" + path + clsName) ? 5 : 1));
		if (realPath.endsWith("."))
			realPath = realPath.substring(0, realPath.lastIndexOf("/"));
		return realPath;
	}

	/**
	 * A location ending in "lib" has those three letters replaced, so "/opt/avmon/lib" with "conf"
	 * gives "/opt/avmon/" followed by a separator, "conf" and a trailing separator. Any other
	 * location gets subFolder appended below it.
	 */
	public static String getConfPath(String subFolder) {
		String confPath = getPath(Global.class);
		if (confPath.endsWith("lib")) {
			confPath = confPath.substring(0, confPath.length() - 3) + File.separator + subFolder + File.separator;
		} else {
			confPath = confPath + File.separator + subFolder + File.separator;
		}

		if (confPath.startsWith("/")) {
			confPath.substring(2);
		}
		return confPath;
	}
}
