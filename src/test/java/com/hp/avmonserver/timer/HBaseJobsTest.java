/*
 * Starts a server as a separate process with HBase turned on, pointed at an HBase mini cluster and
 * ZooKeeper run inside this JVM, and drives it through an AgentClient on the server's agent port.
 * setUp seeds MOs hb-1 and hb-2, KPI HB-K with precision 1 and one merge rule. It also creates an
 * old dated table for the partition task to drop, then waits for today's alarm log table before
 * any test runs. Tests read results back with full table scans. tearDown stops the process and the
 * cluster and removes the server's row and the merge rules.
 */
package com.hp.avmonserver.timer;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.AgentClient;
import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.ServerProcess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/** A server with avmon.usehbase=true, as a process, against HBase run here as a mini cluster. */
public class HBaseJobsTest {
	/**
	 * This is the yyyyMMdd suffix of today's daily tables, computed once when the class loads.
	 */
	private static final String DAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private static HBaseTestingUtility hbase;
	private static ServerProcess server;
	private static AgentClient agent;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		JdbcTemplate jdbc = ServerFixture.jdbc();
		jdbc.update("delete from td_avmon_mo_info where mo_id like 'hb-%'");
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('hb-1','HOST','h1'),('hb-2','HOST','h2')");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code='HB-K'");
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,datatype,precision) values('HB-K',0,1)");
		jdbc.update("delete from td_avmon_merge_rule");
		// The alarm test relies on this rule to have a repeated alarm marked as merged.
		jdbc.update("insert into td_avmon_merge_rule(id,content,merge_time_window) values(1,'*',15)");
		hbase = new HBaseTestingUtility();
		hbase.startMiniZKCluster();
		hbase.startMiniHBaseCluster(1, 1);
		// This table is dated in the past; the partition test expects it to be gone.
		HTableDescriptor old = new HTableDescriptor(TableName.valueOf("avmon_kpi_value_20000101"));
		old.addFamily(new HColumnDescriptor("kpi"));
		new HBaseAdmin(hbase.getConfiguration()).createTable(old);
		// The hbase.zookeeper settings point the server's HBase client at the mini cluster's
		// ZooKeeper port.
		server = new ServerProcess("kpi,alarm", 95, "avmon.usehbase=true", "hbase.zookeeper.quorum=127.0.0.1",
				"hbase.zookeeper.property.clientPort=" + hbase.getZkCluster().getClientPort());
		agent = new AgentClient("HB-AGENT", server.agentPort);
		// the server's partition task creates fifteen tables first
		HBaseAdmin admin = new HBaseAdmin(hbase.getConfiguration());
		// This allows up to twelve waitFor rounds and stops as soon as the alarm log table for
		// today exists.
		for (int i = 0; i < 12 && !admin.tableExists("avmon_alarm_log_" + DAY); i++) {
			waitFor(() -> admin.tableExists("avmon_alarm_log_" + DAY));
		}
		admin.close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop();
		hbase.shutdownMiniCluster();
		ServerFixture.jdbc().update("delete from td_avmon_server where server_id=?", server.id);
		ServerFixture.jdbc().update("delete from td_avmon_merge_rule");
	}

	private static List<Result> rows(String table) throws Exception {
		List<Result> rows = new ArrayList<Result>();
		HTable t = new HTable(hbase.getConfiguration(), table);
		// A full Scan returns rows in row key order, so get(0) in the tests is the smallest key.
		ResultScanner scanner = t.getScanner(new Scan());
		for (Result r : scanner) {
			rows.add(r);
		}
		scanner.close();
		t.close();
		return rows;
	}

	private static String cell(Result r, String family, String column) {
		return Bytes.toString(r.getValue(Bytes.toBytes(family), Bytes.toBytes(column)));
	}

	@Test
	public void partitionTaskCreatesTheDailyTablesAndDropsOldOnes() throws Exception {
		HBaseAdmin admin = new HBaseAdmin(hbase.getConfiguration());
		// 86400000 ms is one day, so this is the date four days ahead. Its KPI table must already
		// exist.
		String ahead = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 4 * 86400000L));
		for (String table : new String[] { "avmon_kpi_value_" + DAY, "avmon_alarm_" + DAY, "avmon_alarm_log_" + DAY, "avmon_kpi_value_" + ahead }) {
			assertTrue(table, admin.tableExists(table));
		}
		assertFalse(admin.tableExists("avmon_kpi_value_20000101"));
		admin.close();
	}

	@Test
	public void kpiIsWrittenToTheDaysTable() throws Exception {
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// Two KPI messages for hb-1 and hb-2 are joined by $#& in one package.
		agent.send(4, "4|1.0|AGENT|HB-K|hb-1|1.25|c0|" + time + "|g|a$#&4|1.0|AGENT|HB-K|hb-2|2.5|c1|" + time + "|g|a");
		assertTrue(waitFor(() -> rows("avmon_kpi_value_" + DAY).size() == 2));
		Result r = rows("avmon_kpi_value_" + DAY).get(0);
		// The row key is moId.time.kpiCode.instance. hb-1 sorts first, which is why get(0) is its
		// row.
		assertEquals("hb-1." + time + ".HB-K.c0", Bytes.toString(r.getRow()));
		assertEquals("1.25", cell(r, "kpi", "value"));
		// 1.25 rounded to HB-K's precision of 1 gives "1.3", while value keeps "1.25".
		assertEquals("1.3", cell(r, "kpi", "str_value"));
	}

	@Test
	public void alarmIsWrittenAndAMergedRepeatIsMarked() throws Exception {
		// The alarm text travels Base64-encoded. The content cell is expected to hold it decoded.
		String text = Base64.getEncoder().encodeToString("hbase alarm".getBytes());
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		agent.send(2, "2|1.0|AGENT|x|hb-1|" + now + "|1|0|Major|t|" + text + "|C|a");
		assertTrue(waitFor(() -> rows("avmon_alarm_" + DAY).size() == 1));
		String first = cell(rows("avmon_alarm_" + DAY).get(0), "alarm", "alarm_id");
		// The repeat is sent only after the first alarm has also reached tf_avmon_alarm_data.
		assertTrue(waitFor(() -> ServerFixture.jdbc().queryForList("select 1 from tf_avmon_alarm_data where alarm_id=?", first).size() == 1));
		agent.send(2, "2|1.0|AGENT|x|hb-1|" + now + "|1|0|Major|t|" + text + "|C|a");
		assertTrue(waitFor(() -> rows("avmon_alarm_" + DAY).size() == 2));
		assertTrue(waitFor(() -> {
			for (Result r : rows("avmon_alarm_" + DAY)) {
				// This looks for a row other than the first one whose merged_alarm_id names the
				// first.
				if (first.equals(cell(r, "alarm", "merged_alarm_id")) && !first.equals(cell(r, "alarm", "alarm_id"))) {
					return true;
				}
			}
			return false;
		}));
		Result r = rows("avmon_alarm_" + DAY).get(0);
		assertEquals("hb-1", cell(r, "alarm", "mo_id"));
		assertEquals("hbase alarm", cell(r, "alarm", "content"));
		// The alarm was sent with level Major and is stored as "4".
		assertEquals("4", cell(r, "alarm", "alarm_level"));
	}
}
