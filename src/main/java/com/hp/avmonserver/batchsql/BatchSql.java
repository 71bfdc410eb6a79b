/*
 * Queues SQL statements in one shared static list and runs them on background worker threads that
 * init starts, each using the Spring "jdbcTemplate" bean. Any thread may call addSql, and
 * statements added before init wait in the queue until workers start. Every queue access and
 * counter update holds the sqlQueue monitor. Workers take statements from the head of the queue,
 * execute them, and then update the counters that dump formats into a status line.
 */
package com.hp.avmonserver.batchsql;

import com.hp.avmonserver.utils.SpringContainer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class BatchSql extends Thread {
	private static final Logger log = LoggerFactory.getLogger(BatchSql.class);
	/**
	 * FIFO of statements not yet taken by a worker; it is also the lock that guards every counter
	 * below.
	 */
	private static List sqlQueue = new LinkedList();// 所有的待操作的
	/**
	 * Most statements one worker takes in a pass; run sets it to 1 when batch mode is off.
	 */
	private static int EXECUTE_SQL_COUNT = 500; // 每次执行的SQL数量
	/**
	 * Only a warning threshold: addSql still appends once the queue reaches this size.
	 */
	private static int MAX_QUEUE_LEN = 100000; // 最大缓冲
	private static int WORKER_THREAD = 5; // 工作线程的数量

	/**
	 * Total minus Process is the number still queued, and Process minus Done is the number taken
	 * but not yet finished.
	 */
	private static long totalSqlCount = 0; // 统计总SQL语句数
	private static long totalDoneCount = 0; // 统计执行完成的SQL语句数
	private static long totalProcessCount = 0; // 统计开始处理的SQL数量
	private static long totalExecuteError = 0; // 统计执行错误的SQL数量
	private static long maxQueueCount = 0;
	/**
	 * Left false as declared, each worker runs in single mode: one statement per pass through
	 * jdbc.execute.
	 */
	private static boolean usingBatchMode = false;

	public static void main(String[] args) throws InterruptedException {
		BatchSql.addSql("update td_avmon_agent set agent_status=1,agent_host_status=0,gateway='192.168.0.229',last_update_time=to_timestamp('2014-10-10 10:25:16','yyyy-MM-dd HH24:mi:ss'),last_heartbeat_time=to_timestamp('2014-10-10 10:26:08','yyyy-MM-dd HH24:mi:ss') where agent_id='16878d8029cc11e4800278e7d1656240'");
		BatchSql.addSql("update td_avmon_agent set agent_status=1,agent_host_status=0,gateway='192.168.0.229',last_update_time=to_timestamp('2014-10-10 10:25:16','yyyy-MM-dd HH24:mi:ss'),last_heartbeat_time=to_timestamp('2014-10-10 10:26:08','yyyy-MM-dd HH24:mi:ss') where agent_id='16878d8029cc11e48d0278e7d1656240'");
		BatchSql.init();
		Thread.sleep(5000);
	}

	/**
	 * Starts WORKER_THREAD (5) threads; each loops forever, so calling init again adds five more
	 * workers.
	 */
	public static void init() {
		for (int i = 0; i < WORKER_THREAD; i++) {
			BatchSql bs = new BatchSql();
			bs.setName("BatchSql-Thread-" + i);
			bs.start();
		}
	}

	public static void addSql(String sql) {
		synchronized (sqlQueue) {
			totalSqlCount++;
			sqlQueue.add(sql);
			if (sqlQueue.size() >= MAX_QUEUE_LEN) {
				log.warn("BATCH SQL QUEUE ALREADY EXCEED MAX LENGTH {}!",
						MAX_QUEUE_LEN);
			}
			// Records the deepest queue seen; for example, Total=10 with Process=7 gives 3 queued,
			// which replaces a lower maximum.
			if ((totalSqlCount - totalProcessCount) > maxQueueCount) {
				maxQueueCount = totalSqlCount - totalProcessCount;
			}
		}
		dump();
	}

	@Override
	public void run() {
		if (!usingBatchMode) {
			EXECUTE_SQL_COUNT = 1;
		}
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer
				.getBean("jdbcTemplate");
		List<String> sqlList = new ArrayList<String>();
		int nRecv = 0;
		while (true) {
			synchronized (sqlQueue) {
				sqlList.clear();
				nRecv = 0;
				// Takes from the head, so one worker keeps queue order; with several workers,
				// later statements can run alongside earlier ones.
				for (int i = 0; i < EXECUTE_SQL_COUNT && sqlQueue.size() > 0; i++) {
					String s = (String) sqlQueue.get(0);
					{
						sqlList.add(s);
						sqlQueue.remove(0);
						totalProcessCount++;
						nRecv++;
					}
				}
			}
			// Empty queue: sleep 10 ms and poll again; an interrupt is only logged, so the thread
			// never leaves the loop.
			if (sqlList.size() == 0) {
				try {
					Thread.sleep(10);
					continue;
				} catch (InterruptedException e) {
					log.error(e.getMessage());
					continue;
				}

			}
			if (usingBatchMode) {
				try {
					jdbc.batchUpdate(sqlList.toArray(new String[nRecv]));
				} catch (Exception e) {
					log.error("BatchSql execute error:{}" + e.getMessage());
					for (int i = 0; i < sqlList.size(); i++) {
						log.error("     Sql-{}={}\n", i + 1, sqlList.get(i));
					}
					synchronized (sqlQueue) {
						// Counts failed batches, not statements: a failed batch of 500 adds 1
						// here.
						totalExecuteError++; // 出错的SQL语句归入执行完成队列
					}
				}
			} else {
				String sql = sqlList.get(0);
				try {
					jdbc.execute(sql);
				} catch (Exception e) {
					log.error("BatchSql(single mode) execute error:{}" + e.getMessage());
					synchronized (sqlQueue) {
						totalExecuteError++; // 出错的SQL语句归入执行完成队列
					}
				}
			}

			synchronized (sqlQueue) {
				// Done grows by the number taken whether or not execution succeeded.
				totalDoneCount += nRecv;
			}
		}
	}

	public static String dump() {
		// With Total=10, Process counter 8 and Done 6, the line shows Process=2 and Quene=2/max.
		return String.format(
				"BatchSql-Status Total=%d,Done=%d,Process=%d,Quene=%d/%d,Error=%d\n\r",
				totalSqlCount, totalDoneCount, totalProcessCount - totalDoneCount,
				totalSqlCount - totalProcessCount, maxQueueCount, totalExecuteError);
	}
}
