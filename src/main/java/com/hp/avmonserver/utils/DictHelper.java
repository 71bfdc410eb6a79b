/*
 * Alarm level numbers 5 down to 1 map to severity names; the static map stays empty until the
 * first instance is constructed.
 */
package com.hp.avmonserver.utils;

import java.util.HashMap;
import java.util.Map;

public class DictHelper {

	static Map alarmLevelDict=new HashMap();
	public DictHelper()
	{
		alarmLevelDict.put(5,"Critical");
		alarmLevelDict.put(4,"Major");
		alarmLevelDict.put(3,"Minor");
		alarmLevelDict.put(2,"Warn");
		alarmLevelDict.put(1,"Info");
		
	}
}
