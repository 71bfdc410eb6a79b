/*
 * Buffers KPI events in a shared static queue and writes them in batches of up to 500 to HBase, an
 * Oracle stored procedure or a PostgreSQL daily table. onNewKpiEvent enqueues each event and
 * starts worker threads: one per call until five exist, then one per call while more than 1000
 * events wait, up to 40. Each worker loops forever, draining a batch under the queue lock and
 * writing it with the backend picked when it started. A batch that fails is logged and dropped,
 * not put back on the queue.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.event.manager.AvmonRuntime;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.SpringContainer;
import com.hp.avmonserver.utils.StringUtil;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.nativejdbc.C3P0NativeJdbcExtractor;

public class SaveKpiToDBHandler extends KpiEventHandler {

	protected static Logger log = LoggerFactory.getLogger(SaveKpiToDBHandler.class);
	
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;
	
	private static Set currentKpiStatus = new ConcurrentSkipListSet();
	private static Queue<KpiEvent> kpiEventQueue = new ConcurrentLinkedQueue<KpiEvent>();	
	/**
	 * Worker limit; currentWorkerThread is read and changed only under the kpiEventQueue lock and
	 * is never lowered.
	 */
	private static int MAX_WORKER_THREAD = 40;
	private static int currentWorkerThread = 0;
	/**
	 * Most events one worker takes per batch.
	 */
	private static int MAX_COMMIT_ROWS = 500;
	
	
	/**
	 * Shared HBase client settings, filled once at class load from Global.
	 */
	public static Configuration configuration = HBaseConfiguration.create();
	
	static {
		configuration.set("hbase.zookeeper.property.clientPort", String.valueOf(Global.getHbaseClientPort()));
		configuration.set("hbase.zookeeper.quorum", Global.getHbaseZookeeperQuorum()); 
		configuration.set("hbase.master", Global.getHbaseMaster());
	}
	
	//保存指标的线程
	class SaveKpiThread extends Thread {
		/**
		 * Per-worker batch buffer, cleared at the start of each pass; the Postgres setter reads it
		 * by index.
		 */
		private List<KpiEvent> tmpKpiEventList = new LinkedList<KpiEvent>();
		
		@Override
		public void run() {
			// The backend is chosen once per thread. With HBase off and neither Oracle nor
			// PostgreSQL detected, run returns and the thread ends without draining.
			if(Global.useHbase()) {
				saveToHbase();
			}else {
				if(DBUtils.isOracle()) {
					saveToOracleDB();
				}else if(DBUtils.isPostgres()) {
					saveToPostgresDB();
				}
			}
			
		}
		
		public void saveToHbase() {
			// sdf names the daily table; sdfKpiTime formats the event time for the row key and the
			// kpi_time cell.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdfKpiTime = new SimpleDateFormat("yyyyMMddHHmmss");
			while(true) {
				tmpKpiEventList.clear();
				//从kpiEventQueue中，取出一部分指标到tmpKpiEventList中来进行处理。
				synchronized(kpiEventQueue) {
					// Polling under the lock hands each worker a run of up to 500 events; with
					// 1200 queued, three passes take 500, 500 and 200.
					for(int i=0;i<MAX_COMMIT_ROWS;i++) {
						KpiEvent kpi = kpiEventQueue.poll();
						if(kpi==null) {
							break;
						}else {
							tmpKpiEventList.add(kpi);
						}
					}								
				}
				if(tmpKpiEventList.size()>0) {
					// The table is picked by today's date at write time, not by each event's kpi
					// time.
					String tableName = "avmon_kpi_value_" + sdf.format(new Date());
					// try-with-resources opens and closes the table for every batch.
					try (HTable table = new HTable(configuration, tableName)) {
						List<Put> inputList=new LinkedList<Put>();
						for(KpiEvent event : tmpKpiEventList) {
							// Counted while each Put is built, before batch runs, so events of a
							// failed batch are counted too.
							AvmonRuntime.incKpiCount();
							// Row key is moId.kpiTime.kpiCode.instance with the time as
							// yyyyMMddHHmmss, so two events with the same parts in the same second
							// write to the same row.
							String rowKey = String.format("%s.%s.%s.%s", event.getMoId(),sdfKpiTime.format(event.getKpiTime()),event.getKpiCode(),event.getInstance());
							Put put = new Put(rowKey.getBytes());
							put.add("kpi".getBytes(),"mo_id".getBytes(), event.getMoId().getBytes());
							put.add("kpi".getBytes(),"kpi_code".getBytes(), event.getKpiCode().getBytes());
							put.add("kpi".getBytes(),"instance".getBytes(), event.getInstance().getBytes());
							put.add("kpi".getBytes(),"kpi_time".getBytes(), sdfKpiTime.format(event.getKpiTime()).getBytes());
							put.add("kpi".getBytes(),"value".getBytes(), StringUtil.dealNull(event.getValue()).getBytes());
							// num_value is stored as its decimal string form.
							put.add("kpi".getBytes(),"num_value".getBytes(), String.valueOf(event.getNumValue()).getBytes());
							put.add("kpi".getBytes(),"str_value".getBytes(), StringUtil.dealNull(event.getStrValue()).getBytes());
							inputList.add(put);
						}
						long start = System.currentTimeMillis();
						table.batch(inputList);
						log.debug("save {} kpi to hbase within {} ms.", inputList.size(), System.currentTimeMillis()-start);
					}catch(Exception e) {
						log.error(AvmonUtils.fullErrorMessage(e));
					}
				}else {
					// An empty poll waits 10 ms before trying again.
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
			}
		}
		
		private void saveToPostgresDB() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			while(true) {
				tmpKpiEventList.clear();
				synchronized(kpiEventQueue) {
					for(int i=0;i<MAX_COMMIT_ROWS;i++) {
						KpiEvent kpi = kpiEventQueue.poll();
						if(kpi==null) {
							break;
						}else {
							tmpKpiEventList.add(kpi);
						}
					}								
				}
				if(tmpKpiEventList.size()>0) {
					// The partition table is named from the first event's kpi date only; a batch
					// spanning two days goes wholly into the first event's table.
					String partitionTableDate = sdf.format(tmpKpiEventList.get(0).getKpiTime());
					String sqlInsert = String.format(
							"INSERT INTO tf_avmon_kpi_value_%s("
							+ " agent_id, amp_inst_id, mo_id, kpi_code, instance,kpi_time, data_group, value, num_value, str_value, create_time)"
							+ "values (?,?,?,?,?,?,?,?,?,?,%s);", 
							partitionTableDate,DBUtils.getDBCurrentDateFunction());	
					try {
						jdbcTemplate.batchUpdate(sqlInsert,
								new BatchPreparedStatementSetter() {
									// Called once for each index from 0 to getBatchSize()-1; the
									// KPI count rises here, once per bound row.
									public void setValues(PreparedStatement ps, int i)	throws SQLException {
										KpiEvent event = tmpKpiEventList.get(i);
										ps.setString(1, event.getAgentId());
										ps.setString(2, event.getAmpInstId());
										ps.setString(3, event.getMoId());
										ps.setString(4, event.getKpiCode());
										ps.setString(5, event.getInstance());
										ps.setTimestamp(6, new java.sql.Timestamp(event.getKpiTime().getTime()));
										ps.setString(7, event.getDataGroup());
										ps.setString(8, event.getValue());
										ps.setFloat(9, event.getNumValue());
										ps.setString(10, event.getStrValue());
										AvmonRuntime.incKpiCount();
									}
									
									public int getBatchSize() {
										return tmpKpiEventList.size();
									}
								}
						);
					}catch(Exception ee) {
						log.error(AvmonUtils.fullErrorMessage(ee));
					}
				}else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
			}
		}
		
		private void saveToOracleDB() {
			// The pool is fetched from the Spring container by name and must be a c3p0 pool for
			// this cast.
			ComboPooledDataSource basicDataSource = (ComboPooledDataSource)SpringContainer.getBean("dataSource");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while(true) {
				tmpKpiEventList.clear();
				//从kpiEventQueue中，取出一部分指标到tmpKpiEventList中来进行处理。
				synchronized(kpiEventQueue) {
					for(int i=0;i<MAX_COMMIT_ROWS;i++) {
						KpiEvent kpi = kpiEventQueue.poll();
						if(kpi==null) {
							break;
						}else {
							tmpKpiEventList.add(kpi);
						}
					}								
				}
				if(tmpKpiEventList.size()>0) {
					Connection c3p0Conn = null;
					PreparedStatement pstmt = null;
					try {
						log.warn("save kpi value using procedure {}",tmpKpiEventList.size());
						c3p0Conn = basicDataSource.getConnection();
						// The c3p0 connection is a proxy; oracle.sql.ARRAY needs the underlying
						// OracleConnection, which the extractor unwraps.
						C3P0NativeJdbcExtractor nativeJdbcExtractor = new C3P0NativeJdbcExtractor();
			            OracleConnection oracleConn = (OracleConnection)
			            		nativeJdbcExtractor.getNativeConnection(c3p0Conn);
			            String sql = "{call batch_process_kpi(?)}";
			            pstmt = oracleConn.prepareCall(sql);
			            // Each row holds 12 fields packed into the T_ARRAY_KPIEVENT type; kpi_time
			            // goes as text in yyyy-MM-dd HH:mm:ss and the seventh slot is an empty
			            // string.
			            Object[][] data = new Object[tmpKpiEventList.size()][12];
			            for(int i=0;i<tmpKpiEventList.size();i++) {
			            	AvmonRuntime.incKpiCount();
			            	KpiEvent kpi = tmpKpiEventList.get(i);
			            	data[i][0] = kpi.getAgentId();
			            	data[i][1] = kpi.getAmpInstId();
			            	data[i][2] = kpi.getMoId();
			            	data[i][3] = kpi.getKpiCode();
			            	data[i][4] = kpi.getInstance();
			            	data[i][5] = sdf.format(kpi.getKpiTime());
			            	data[i][6] = "";
			            	data[i][7] = kpi.getValue();
			            	data[i][8] = kpi.getNumValue();
			            	data[i][9] = kpi.getStrValue();
			            	data[i][10] = kpi.getThresholdLevel();
			            	data[i][11] = kpi.getDescription();
			            }
			            ArrayDescriptor desc = ArrayDescriptor.createDescriptor("T_ARRAY_KPIEVENT", oracleConn);
			            ARRAY array = new ARRAY(desc,oracleConn,data);
			            pstmt.setArray (1, array);
			            pstmt.execute();
			            log.warn("save kpi value using procedure {} done. active connection is {}.",tmpKpiEventList.size(),basicDataSource.getNumConnections());
					} catch (Exception e) {
						log.error(AvmonUtils.fullErrorMessage(e));
						try {
							// After a failure this worker pauses 10 seconds before draining again;
							// the failed batch is not retried.
							Thread.sleep(10000);
						} catch (InterruptedException ee) {									
							log.error(AvmonUtils.fullErrorMessage(ee));
						}
					}finally {
						// The statement is closed first; closing the c3p0 connection returns it to
						// the pool.
						try {
							if(pstmt!=null) {
								pstmt.close();
							}
							if(c3p0Conn!=null) {
								c3p0Conn.close();
							}
						}catch(Exception e2) {
							log.error(AvmonUtils.fullErrorMessage(e2));
						}							
					}					
				}else {
					try {
						// This backend idles only 1 ms on an empty queue.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						log.error(AvmonUtils.fullErrorMessage(e));
					}				
				}					
			}
		}
	}

	@Override
	public boolean onNewKpiEvent(KpiEvent event) throws Exception {
		synchronized(kpiEventQueue) {
			kpiEventQueue.add(event);
			// With 3 workers, any event starts a fourth; with 5, a new one starts only if the
			// queue now holds more than 1000 events, and never past 40.
			if(currentWorkerThread<5
					||
					(currentWorkerThread<MAX_WORKER_THREAD&&kpiEventQueue.size()>1000)
					) {
				currentWorkerThread++;
				SaveKpiThread t = new SaveKpiThread();
				t.setName("SaveKpiThread-" + currentWorkerThread);
				t.start();
			}
		}
		return true;
	}
	
	public static void dumpKpiEventQueue() {
		log.warn("Current KpiEvent in Queue is {}",kpiEventQueue.size());
	}

	/**
	 * ConcurrentLinkedQueue.size walks the whole queue, so this costs time in proportion to its
	 * length.
	 */
	public static long getKpiEventQueue() {
		return kpiEventQueue.size();
	}
}
