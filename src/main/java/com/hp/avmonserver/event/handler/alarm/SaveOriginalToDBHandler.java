/*
 * Stores a copy of every new alarm as originally received, either in an HBase table per day or in
 * TF_AVMON_ALARM_ORIGINAL, chosen by Global.useHbase() on each call. The HBase client settings
 * come from Global once, at class load. Write errors in either path are logged and swallowed, so
 * onNewAlarmEvent returns true even when nothing was stored.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;

import java.text.SimpleDateFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class SaveOriginalToDBHandler extends AlarmEventHandler {
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Shared by all instances and built when the class loads, so later changes to the Global
	 * settings are not picked up.
	 */
	public static Configuration configuration;
	static{

		configuration = HBaseConfiguration.create();
		configuration.set("hbase.zookeeper.property.clientPort", String.valueOf(Global.getHbaseClientPort()));
		configuration.set("hbase.zookeeper.quorum", Global.getHbaseZookeeperQuorum());
		configuration.set("hbase.master", Global.getHbaseMaster());
	}

	@Override
	public boolean onNewAlarmEvent(Alarm e) throws Exception {
		if(Global.useHbase()){
			this.saveToHbase(e);
		}else{
			this.saveToDB(e);
		}
		return true;
	}
	
	private void saveToHbase(Alarm e){
		log.debug("save alarm {} to Hbase.",e);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfAlarmTime = new SimpleDateFormat("yyyyMMddHHmmss");
		// One table per day of first occurrence, named avmon_alarm_ followed by yyyyMMdd; nothing
		// here creates that table.
		String tableName = "avmon_alarm_"+sdf.format(e.getFirstOccurTime());
		
		try (HTable table = new HTable(configuration, tableName)) {
			// Row keys are moId.yyyyMMddHHmmss.alarmId, so the rows of one MO sort together by
			// time within a day's table.
			String rowKey = String.format("%s.%s.%s", e.getMoId(),sdfAlarmTime.format(e.getFirstOccurTime()),e.getId()); 
			Put p = new Put(rowKey.getBytes());
			
			// All values go into the "alarm" column family as bytes in the platform default
			// charset. A null title or content makes the put throw, and the error is only logged.
			p.add("alarm".getBytes(),"alarm_id".getBytes(),e.getId().getBytes());
			p.add("alarm".getBytes(),"mo_id".getBytes(),e.getMoId().getBytes());
			p.add("alarm".getBytes(),"title".getBytes(),e.getTitle().getBytes());
			p.add("alarm".getBytes(),"content".getBytes(),e.getContent().getBytes());
			p.add("alarm".getBytes(),"alarm_level".getBytes(),String.valueOf(e.getGrade()).getBytes());
			p.add("alarm".getBytes(),"occur_time".getBytes(),sdfAlarmTime.format(e.getFirstOccurTime()).getBytes());
			table.put(p);
		} catch (Exception e2) {
			log.error(AvmonUtils.fullErrorMessage(e2));
		}
		
	}
	
	private void saveToDB(Alarm e){
		log.debug("save alarm {} to Database.",e);
		String sql = "INSERT INTO TF_AVMON_ALARM_ORIGINAL "+ 
						"(   ALARM_ID, "+ 
						"merged_alarm_id, "+
						"MO_ID,   "+
						"TITLE, " +
						"CONTENT, " +
						"CURRENT_GRADE, " +
						"FIRST_OCCUR_TIME,"+
						"LAST_OCCUR_TIME," +
						"KPI_CODE," +
						"INSTANCE)"+
				"VALUES ( ?,?,?,?,?,?,?,?,?,?)";
		log.debug("sql={},alarm={}",sql,e);
		try{
		// The alarm id fills both ALARM_ID and merged_alarm_id, and the instance is passed through
		// AvmonUtils.toString.
		jdbcTemplate.update(sql,new Object[]{e.getId(),e.getId(),e.getMoId(),e.getTitle(),
				e.getContent(),e.getGrade(),e.getFirstOccurTime(),e.getLastOccurTime(),
				e.getKpiCode(),AvmonUtils.toString(e.getInstance())});
		}catch(Exception ex){
			log.error("error-sql:{}",sql);
			log.error(ex.getMessage());
		}
	}	
	
	


}
