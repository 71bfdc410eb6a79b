/*
 * Loads property groups once in a static block, keyed "config", "server", "jdbc" and "string", and
 * serves typed lookups by group name and key. The language file is chosen by the server group's
 * avmon.language, so server must load first. An IOException stops loading at that point, leaving
 * earlier groups in place; later groups are then absent from the map.
 */
package com.hp.avmonserver.utils;

import com.hp.avmon.utils.AvmonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropUtil {
	private static final Logger logger = LoggerFactory.getLogger(PropUtil.class);
	
	private static final String config = "/config.properties";
	
	private static final String configServer = "/server.properties";
	private static final String jdbcConfig = "/jdbc.properties";
	private static Map<String,Properties> propertiesMap = new HashMap<String,Properties>();
	
	static{
		//load config
		Properties p = new Properties();
		try {
			//load common properties
			p.load(PropUtil.class.getResourceAsStream(config));
			propertiesMap.put("config", p);
			
			//load server properties
			Properties serverProps = new Properties();
			serverProps.load(PropUtil.class.getResourceAsStream(configServer));
			propertiesMap.put("server", serverProps);
			
			//load jdbc properties
			Properties jdbcProps = new Properties();
			jdbcProps.load(PropUtil.class.getResourceAsStream(jdbcConfig));
			propertiesMap.put("jdbc", jdbcProps);
			
			String language=getString("server", "avmon.language");
			logger.warn("Language is {}",language);
			
			//load language properties
			p=new Properties();
			// E.g. avmon.language=en loads /string-en.properties.
			p.load(PropUtil.class.getResourceAsStream("/string-"+language+".properties"));
			propertiesMap.put("string", p);
		} catch (IOException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
	}
	
	/**
	 * Returns defaultValue when either the group or the key is missing.
	 */
	public static String getString(String cls,String key, String defaultValue) {
		Properties p = propertiesMap.get(cls);
		if (p != null) {
			return p.getProperty(key) == null ? defaultValue : p.getProperty(key);
		}
		return defaultValue;
	}
	
	/**
	 * Returns null when either the group or the key is missing.
	 */
	public static String getString(String cls,String key){
		Properties p = propertiesMap.get(cls);
		if (p != null) {
			return p.getProperty(key);
		}
		return null;
	}
	
	
	
	public static byte getByte(String cls,String key, byte defaultValue) {
		Properties p = propertiesMap.get(cls);
		if (p != null && !"".equals(p)) {
			return p.getProperty(key) == null ? defaultValue : Byte.parseByte(p.getProperty(key));
		}
		return defaultValue;
	}
	
	/**
	 * Unlike the getString variants, this and the following getters dereference the group
	 * directly, so it must have loaded; a non-numeric value throws NumberFormatException.
	 */
	public static int getInt(String cls,String key, int defaultValue){
		Properties p = propertiesMap.get(cls);
		return p.getProperty(key) == null ? defaultValue : Integer.parseInt(p.getProperty(key));
	}
	
	public static int getInt(String cls,String key) {
		Properties p = propertiesMap.get(cls);
		return Integer.parseInt(p.getProperty(key));
	}
	
	public static short getShort(String cls,String key, short defaultValue) {
		Properties p = propertiesMap.get(cls);
		return p.getProperty(key) == null ? defaultValue : Short.parseShort(p.getProperty(key));
	}
	
	public static long getLong(String cls,String key, long defaultValue) {
		Properties p = propertiesMap.get(cls);
		return p.getProperty(key) == null ? defaultValue : Long.parseLong(p.getProperty(key));
	}
	
	public static boolean getBoolean(String cls,String key,boolean defaultValue) {
		Properties p = propertiesMap.get(cls);
		// Boolean.valueOf yields true only for "true" in any letter case; any other present value
		// gives false.
		return p.getProperty(key) == null ? defaultValue : Boolean.valueOf(p.getProperty(key));
	}
}
