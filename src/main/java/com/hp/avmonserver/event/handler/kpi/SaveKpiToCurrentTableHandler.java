/*
 * Keeps the newest value of each KPI, keyed by MO id, instance and KPI code, in
 * TF_AVMON_KPI_VALUE_CURRENT. onNewKpiEvent only overwrites a per-key slot in a shared static map,
 * so a burst for one key collapses to its latest event. The thread started by init drains that map
 * about every 10 ms. For each event it first makes sure the key has a TF_AVMON_KPI_VALUE_LIST row,
 * which assigns its value_key, then updates or inserts the current row for that value_key.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.utils.DBUtils;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class SaveKpiToCurrentTableHandler extends KpiEventHandler  {
	
	protected static Logger log = LoggerFactory.getLogger(SaveKpiToCurrentTableHandler.class);
	
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Keys already registered in TF_AVMON_KPI_VALUE_LIST during this run; it only grows, so each
	 * key reaches the registration query once per process.
	 */
	private static Set<String> eventSet = new ConcurrentHashSet<String>();
	/**
	 * One pending event per key; a put for a waiting key replaces the unsent event, so only the
	 * latest value is written.
	 */
	private static Map<String,KpiEvent> eventMap = new ConcurrentHashMap<String,KpiEvent>();
	
	class UpdateKpiValueCurrentThread extends Thread {
		
		@Override
		public void run() {
			int n=0;
			long start = 0;
			while(true) {
				try {
					Thread.sleep(10);
					n=0;
					start = System.currentTimeMillis();
					// Iterating a ConcurrentHashMap key set is weakly consistent, so puts made
					// during the pass neither throw nor need a lock; a key added mid-pass is
					// written now or on the next pass.
					for(Iterator<String> it = eventMap.keySet().iterator();it.hasNext();) {
						String key = it.next();
						KpiEvent event = eventMap.get(key);
						if(event!=null) {
							n++;
							// The entry leaves the map before writing, unless a newer event took
							// its place. If updateCurrentValue fails, the event is logged and not
							// retried.
							eventMap.remove(key, event);
							try {
								updateCurrentValue(event);
							}catch(Exception e) {
								log.error("Error-Event: {}",event);
								log.error(AvmonUtils.fullErrorMessage(e));
							}							
						}
					}
					if(n>0) {
						log.debug("update TF_AVMON_KPI_VALUE_LIST {} rows within {} ms.",n,System.currentTimeMillis()-start);
					}
				} catch (Exception e) {					
					// Catching everything here, including an interrupted sleep, keeps the drain
					// loop alive.
					log.error(AvmonUtils.fullErrorMessage(e));
				}
			}
		}
		
		private void updateCurrentValue(KpiEvent event) {
			String key = event.getMoId() + "." + event.getInstance() + "." + event.getKpiCode();
			// The key is recorded only after saveToValueList returns, so a failed registration is
			// tried again on the next event for that key.
			if(!eventSet.contains(key)) {				
				saveToValueList(event);
				eventSet.add(key);
			}						
			String sql = "select value_key from TF_AVMON_KPI_VALUE_LIST where mo_id=? and kpi_code=? and instance=?";
			List list = jdbcTemplate.queryForList(sql, new Object[]{event.getMoId(),event.getKpiCode(),event.getInstance()});
			// If the key still has no value-list row, nothing is written for this event.
			if(list.size()>0) {	
				Map m = (Map)list.get(0);
				BigDecimal valueKey = (BigDecimal)m.get("VALUE_KEY");
				// create_time comes from the database's current-date function formatted into the
				// SQL, not from a bind value.
				String sqlUpdate = String.format(
						"update TF_AVMON_KPI_VALUE_CURRENT set kpi_time=?,value=?,num_value=?,str_value=?,threshold_level=?,create_time=%s,description=? where value_key=?", 
						DBUtils.getDBCurrentDateFunction());
				int n = jdbcTemplate.update(sqlUpdate, new Object[]{event.getKpiTime(),event.getValue(),event.getNumValue(),event.getStrValue(),event.getThresholdLevel(),event.getDescription(),valueKey});
				// Zero updated rows means this value_key has no current row yet, so one is
				// inserted; later events for it take the update path.
				if(n==0) {
					String sqlInsert = String.format("insert into TF_AVMON_KPI_VALUE_CURRENT(value_key,kpi_time,value,num_value,str_value,threshold_level,create_time,description) values(?,?,?,?,?,?,%s,?)", 
							DBUtils.getDBCurrentDateFunction());
					jdbcTemplate.update(sqlInsert,valueKey,event.getKpiTime(),event.getValue(),event.getNumValue(),event.getStrValue(),event.getThresholdLevel(),event.getDescription());
				}
			}
		}
	}
	
	@Override
	public boolean onNewKpiEvent(KpiEvent event) throws Exception {
		String key = event.getMoId() + "." + event.getInstance() + "." + event.getKpiCode();
		eventMap.put(key, event);
		return true;
	}
	/*
	 * 指标尚未登记到TF_AVMON_KPI_VALUE_LIST时，插入一条记录并分配value_key
	 */
	private void saveToValueList(KpiEvent event) {
		// The count check stops a second row for a key registered before this process started,
		// while eventSet is still empty.
		String sql = "select count(1) from TF_AVMON_KPI_VALUE_LIST where mo_id=? and kpi_code=? and instance=?";
		int n = jdbcTemplate.queryForInt(sql, new Object[]{event.getMoId(),event.getKpiCode(),event.getInstance()});
		if(n==0) {
			// Oracle sequence syntax by default; PostgreSQL reads the same sequence through its
			// nextval function.
			String nextKey = "KPI_VALUE_KEY_SEQ.nextval";
			if(DBUtils.isPostgres()) {
				nextKey = "nextval('KPI_VALUE_KEY_SEQ')";
			}
			sql = "insert into TF_AVMON_KPI_VALUE_LIST("
				+ "mo_id,kpi_code,instance,value_key)"
				+ " values(?,?,?,"
				+ nextKey
				+ ")";
			jdbcTemplate.update(sql,event.getMoId(),event.getKpiCode(),event.getInstance());
		}
	}
	
	@Override
	public void init() {
		log.debug("Init SaveKpiToCacheHandler ...");
		// Each init call starts another drain thread, which loops forever.
		UpdateKpiValueCurrentThread thread = new UpdateKpiValueCurrentThread();
		thread.setName("UpdateKpiValueCurrentThread");
		thread.start();
		log.debug("Init SaveKpiToCacheHandler Done.");
	}
	
	/**
	 * Counts distinct keys waiting to be written, not events received.
	 */
	public static int getKpiCountInQueue() {
		return eventMap.size();
	}
}
