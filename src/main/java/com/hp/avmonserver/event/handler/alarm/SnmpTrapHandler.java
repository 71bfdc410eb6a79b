/*
 * Counts alarms whose source type is UNKNOWNTRAP in TD_AVMON_SNMP_TRAP, one row per trap key.
 * onNewAlarmEvent filters on the source type, getTrapKey takes the key from the alarm content, and
 * processUnknownTrap either bumps that row's alarm_count or inserts a new row. Other alarms pass
 * through untouched, and the handler always returns true.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.utils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class SnmpTrapHandler extends AlarmEventHandler{

	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		if(alarm.getSourceType() != null && alarm.getSourceType().equals("UNKNOWNTRAP")){
			log.debug("process alarm {}" , alarm );
			String content = alarm.getContent();
			try{
				processUnknownTrap(alarm.getMoId(),content);
			}catch(Exception e){
				log.error(AvmonUtils.fullErrorMessage(e));
			}
		}
		return true;
	}
	
	/**
	 * Content is a list of oid=value pairs joined by "&&", and the key is the left side of the
	 * first pair that has a value. For "a=1&&b=2" it returns "a". A pair written "x=" splits into
	 * one part and is skipped. If no pair qualifies, the whole content becomes the key.
	 */
	private String getTrapKey(String content){
		List<String> list = new ArrayList<String>();
		for(String line : content.split("&&")){
			String p[] = line.split("=");
			if(p.length <= 1) continue;
			String oid = p[0];
			list.add(oid);
		}
		if(list.size()>0)
			return list.get(0);
		else
			return content;
	}
	
	private void processUnknownTrap(String moId, String content ){
        String key = getTrapKey(content);
        String sql = "update TD_AVMON_SNMP_TRAP set alarm_count=alarm_count+1,trap_content=?,trap_source=? where trap_key=?";
        // The update runs first. When no row has this key yet, one is inserted with alarm_count 1
        // and flag 0, and the content and source are stored with it.
        if(DBUtils.getJdbcTemplate().update(sql,content,moId,key) <= 0){
        	sql = "insert into TD_AVMON_SNMP_TRAP(trap_key,trap_content,trap_source,alarm_count,flag) values(?,?,?,1,0)";
        	DBUtils.getJdbcTemplate().update(sql,key,content,moId);
        }		
	}

	//test
	public static void main(String args[]){
		String s = "1.3.6.1.2.1.1.3.0=291 days, 16:27:19.96&&1.3.6.1.6.3.1.1.4.1.0=1.3.6.1.4.1.9.0.1&&1.3.6.1.4.1.9.2.9.3.1.1.1.1=5&&1.3.6.1.2.1.6.13.1.1.16.159.216.3.23.16.165.176.229.50144=4&&1.3.6.1.4.1.9.2.6.1.1.5.16.159.216.3.23.16.165.176.229.50144=108399&&1.3.6.1.4.1.9.2.6.1.1.1.16.159.216.3.23.16.165.176.229.50144=221&&1.3.6.1.4.1.9.2.6.1.1.2.16.159.216.3.23.16.165.176.229.50144=2347&&1.3.6.1.4.1.9.2.9.2.1.18.1=&&";
		
		System.out.println(test(s));
	}
	/**
	 * This repeats the parsing of getTrapKey so that main can print the key of a sample content.
	 */
	public static String test(String content){
		List<String> list = new ArrayList<String>();
		for(String line : content.split("&&")){
			String p[] = line.split("=");
			if(p.length <= 1) continue;
			String oid = p[0];
			list.add(oid);
		}
		if(list.size()>0)
			return list.get(0);
		else
			return content;
	}
	
}
