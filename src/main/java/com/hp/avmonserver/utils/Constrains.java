/*
 * Shared constants for message parsing, package framing and protocol settings; the protocol values
 * are read from PropUtil's "config" group when this class first loads, which also triggers
 * PropUtil's own loading.
 */
package com.hp.avmonserver.utils;

public class Constrains {
	/**
	 * Regex form for String.split: the backslashes make $, # and & literal, so it splits on the
	 * sequence "$#&".
	 */
	public static String MESSAGE_SPLIT = "\\$\\#\\&";
	/**
	 * Regex-escaped pipe for splitting items; MESSAGE_STRING_SPLIT is the same pipe unescaped, for
	 * joining.
	 */
	public static String MESSAGE_ITEM_SPLIT = "\\|";
	public static String MESSAGE_STRING_SPLIT = "|";
	public static String PACKAGE_HEADER = "A";
	public static int MAX_PACKAGE_LENGTH = 5000;
	/**
	 * Resolved once, from the working directory at class load.
	 */
	public static String dataCacheFilePath = System.getProperty("user.dir")+"/datacache/cache.dat";
	
	public static int KPI_DATA_TYPE_NUMBER = 0;
	public static int KPI_DATA_TYPE_STRING = 1;
	
	/**
	 * Each protocol value is null when its key is absent from config.properties or the group
	 * failed to load.
	 */
	public static String PROTOCOL_INSTALL_TYPE = PropUtil.getString("config",
			"avmon.protocol.package.ampinstall.type");
	public static String PROTOCOL_INSTALL_VERSION = PropUtil.getString(
			"config", "avmon.protocol.package.ampinstall.version");

	public static String PROTOCOL_SCHEDULE_TYPE = PropUtil.getString("config",
			"avmon.protocol.package.schedule.type");
	public static String PROTOCOL_SCHEDULE_VERSION = PropUtil.getString(
			"config", "avmon.protocol.package.schedule.version");
	public static String PROTOCOL_SCHEDULE_ITEMCOUNT = PropUtil.getString(
			"config", "avmon.protocol.package.schedule.packageBodyItemCount");

	public static String PROTOCOL_SCHEDULE_TASK_TYPE = PropUtil.getString(
			"config", "avmon.protocol.package.schedule.task.type");
	public static String PROTOCOL_SCHEDULE_TASK_VERSION = PropUtil.getString(
			"config", "avmon.protocol.package.schedule.task.version");
	public static String PROTOCOL_SCHEDULE_TASK_ITEMCOUNT = PropUtil
			.getString("config",
					"avmon.protocol.package.schedule.task.packageBodyItemCount");

	public static String PROTOCOL_COMMAND_TYPE = PropUtil.getString("config",
			"avmon.protocol.package.command.type");
	public static String PROTOCOL_COMMAND_VERSION = PropUtil.getString(
			"config", "avmon.protocol.package.command.version");
	public static String PROTOCOL_COMMAND_ITEMCOUNT = PropUtil.getString(
			"config", "avmon.protocol.package.command.packageBodyItemCount");

	public static String PROTOCOL_GA_TYPE = PropUtil.getString("config",
			"avmon.protocol.package.gatewayagent.type");
	public static String PROTOCOL_GA_VERSION = PropUtil.getString("config",
			"avmon.protocol.package.gatewayagent.version");
}
