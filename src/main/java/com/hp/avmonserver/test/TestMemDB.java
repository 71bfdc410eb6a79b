/*
 * Measures bulk inserts into a named in-memory H2 database. main creates one KPI value table over
 * its own connection, then starts ten threads that each connect to the same database name and
 * insert 10000 rows of random values. Rows are joined into one multi-statement SQL string and sent
 * in batches, and a failing batch only prints its SQL error.
 */
package com.hp.avmonserver.test;

import com.hp.avmonserver.utils.DBUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Random;

public class TestMemDB {
	
	public static Integer threadId = 0;
	static class MyTask extends Thread{

		@Override
		public void run() {
			Connection conn = null;
			try {
				conn = DriverManager.getConnection("jdbc:h2:mem:test");
			} catch (Exception e) {
			}
			int tid = 0;
			// Each thread takes the current counter as its number and stores the next value,
			// holding a lock on the counter object while it does so.
			synchronized (TestMemDB.threadId) {
				tid = TestMemDB.threadId.intValue();
				TestMemDB.threadId = Integer.valueOf(TestMemDB.threadId.intValue() + 1);
			}
			Random r = new Random();
			new Date().getTime();
			
			String sqls = "";
			for(int i=0; i<10000;i++){
				String sql = String.format("insert into KPI_VALUE_WK_CPU_1001 (mo_id,monitor_instance_id,kpi_id,path,value,num_value,str_value,kpi_time) values(%s,%s,%s,%s,%s,%d,%s,%s);\n",
				DBUtils.formatStr(r.nextLong()),DBUtils.formatStr(r.nextLong()),DBUtils.formatStr(r.nextLong()),
				DBUtils.formatStr(r.nextLong()),DBUtils.formatStr(r.nextLong()),r.nextLong(),DBUtils.formatStr(r.nextLong()),
				DBUtils.formatDate(new Date()));
				
				sqls += sql;
				// execute the collected statements in batches
				if((i%8==0 || i==9999) && !sqls.equals("")){
					// A batch is sent when i is a multiple of 8 or the last index. At i=0 one
					// statement goes out, at i=8 the eight from 1 to 8, and at i=9999 the seven
					// from 9993, so the string never holds more than eight statements.
					try {
						PreparedStatement stmt = conn.prepareStatement(sqls);
						stmt.execute();
					} catch (SQLException e1) {
						System.out.println(e1.getMessage());
					}
					sqls = "";
				}
			
			}	
			new Date().getTime();
		}
		
	}
	public static void main(String[] args) {
		String sql = "CREATE TABLE KPI_VALUE_WK_CPU_1001 (                              MO_ID VARCHAR,                "+
					 "MONITOR_INSTANCE_ID VARCHAR,  KPI_ID VARCHAR,               PATH VARCHAR,  VALUE VARCHAR,"+
					 "                NUM_VALUE NUMBER,                STR_VALUE VARCHAR,                KPI_TIME TIMESTAMP   )   ";
		Connection conn = null;
		try{
			conn = DriverManager.getConnection("jdbc:h2:mem:test");
			conn.prepareStatement(sql).execute();
		}catch(Exception e){
			
		}
		sql = "create index idx_time on KPI_VALUE_WK_CFG_1035 (mo_id)";
		for(int i=0; i<10; i++){
			MyTask task = new MyTask();
			task.start();
		}
	}

}
