/*
 * Exercises MO and AMP administration against a running server fixture and its database: MO create
 * and remove over RMI, cache reloads, the cache update task, AMP install and delete from
 * install.xml descriptors, and the Excel import tool run as a child JVM. setUp deletes rows with
 * the adm prefix so a rerun starts from the same state. It also inserts the one KPI the AMP
 * descriptors refer to, reloads MoCache and looks up the RMI service. The tests share one database
 * and cache, so each test uses its own ids.
 */
package com.hp.avmonserver.store;

import static com.hp.avmonserver.AgentClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.avmonserver.ServerFixture;
import com.hp.avmonserver.api.IRemoteService;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.deploy.DeleteAmp;
import com.hp.avmonserver.deploy.InstallAmp;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.timer.UpdateCacheTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.rmi.Naming;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class MoAdminTest {
	/**
	 * The install test points user.dir at ROOT/bin and writes descriptors under ROOT/amps/<id>,
	 * and the Excel test writes its sheet here.
	 */
	private static final File ROOT = new File("target/admin-test").getAbsoluteFile();
	private static JdbcTemplate jdbc;
	private static IRemoteService rmi;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		jdbc = ServerFixture.jdbc();
		jdbc.update("delete from td_avmon_mo_info where mo_id like 'adm-%'");
		jdbc.update("delete from td_avmon_mo_info_attribute where mo_id like 'adm-%'");
		// AMP ids are adm1 and adm2, with no dash, so these deletes match 'adm%' rather than
		// 'adm-%'.
		jdbc.update("delete from td_avmon_amp where amp_id like 'adm%'");
		jdbc.update("delete from td_avmon_amp_attr where amp_id like 'adm%'");
		jdbc.update("delete from td_avmon_amp_kpi where amp_id like 'adm%'");
		jdbc.update("delete from td_avmon_kpi_info where kpi_code='ADM-K1'");
		// ADM-K1 is the only known code, so of the two KPIs in each descriptor only it should get
		// an amp_kpi row.
		jdbc.update("insert into td_avmon_kpi_info(kpi_code,datatype) values('ADM-K1',0)");
		// The reload drops any MOs the deletes above removed, so the cache starts out matching the
		// table.
		MoCache.reloadData();
		rmi = (IRemoteService) Naming.lookup("rmi://127.0.0.1:9998/AvmonServer");
	}

	private static MO mo(String id, String type) {
		MO mo = new MO();
		mo.setMoId(id);
		mo.setType(type);
		mo.setCaption(id + " caption");
		mo.setAttr("ip", "10.6.0.1");
		return mo;
	}

	@Test
	public void moIsCreatedFoundAndRemovedOverRmi() throws Exception {
		assertEquals("00:success", rmi.createMo(mo("adm-1", "HOST")));
		assertEquals("00:success", rmi.createMo(mo("adm-2", "HOST")));
		assertEquals("10.6.0.1", rmi.getMoById("adm-1").getAttr("ip"));
		assertEquals("adm-2 caption", MoCache.getMoById("adm-2").getCaption());
		assertEquals("10.6.0.1", jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id='adm-2' and name='ip'", String.class));
		// Only the two-digit prefix of the result is checked: 02 for an empty id, 03 for the
		// duplicate adm-1 and 04 for the unknown type NO-TYPE.
		assertTrue(rmi.createMo(mo("", "HOST")).startsWith("02"));
		assertTrue(rmi.createMo(mo("adm-1", "HOST")).startsWith("03"));
		assertTrue(rmi.createMo(mo("adm-3", "NO-TYPE")).startsWith("04"));
		assertEquals("00:success", rmi.removeMo("adm-1"));
		assertNull(rmi.getMoById("adm-1"));
		assertEquals(0, jdbc.queryForList("select 1 from td_avmon_mo_info where mo_id='adm-1'").size());
	}

	@Test
	public void cachesAreReloadedOnRequest() throws Exception {
		// The row is written straight to the table, so the cache cannot know it until a reload, as
		// the next assertion shows.
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('adm-sync','HOST','first')");
		assertNull(MoCache.getMoById("adm-sync"));
		assertEquals("00:success", rmi.serverUpdateCache("MoCache"));
		assertEquals("first", MoCache.getMoById("adm-sync").getCaption());
		jdbc.update("update td_avmon_mo_info set caption='second' where mo_id='adm-sync'");
		// Unlike serverUpdateCache above, whose result is checked at once, the change from this
		// call is only polled for with waitFor.
		assertEquals("00:success", rmi.updateCache(""));
		assertTrue(waitFor(() -> "second".equals(MoCache.getMoById("adm-sync").getCaption())));
	}

	@Test
	public void updateCacheTaskReloadsWhatChanged() throws Exception {
		UpdateCacheTask task = new UpdateCacheTask();
		// The first run happens before the insert so that the second run has a change to find.
		task.runTask();
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('adm-task','HOST','by task')");
		task.runTask();
		assertNotNull(MoCache.getMoById("adm-task"));
	}

	@Test
	public void installAmpFillsTheAmpTablesAndDeleteAmpRemovesItsRows() throws Exception {
		new File(ROOT, "bin").mkdirs();
		System.setProperty("user.dir", new File(ROOT, "bin").getPath());
		for (String id : new String[] { "adm1", "adm2" }) {
			File xml = new File(ROOT, "amps/" + id + "/install.xml");
			xml.getParentFile().mkdirs();
			// Each descriptor has two variables, interval and disk, and two KPIs, of which
			// ADM-UNKNOWN has no kpi_info row.
			Files.write(xml.toPath(), ("<amp id=\"" + id + "\" version=\"1.0\" type=\"OS\"><caption>Admin</caption>"
					+ "<package-file>a.zip</package-file><default-schedule>0 * * * * *</default-schedule>"
					+ "<variables><v name=\"interval\" ci=\"false\" caption=\"Interval\" default-value=\"60\"/><v name=\"disk\" caption=\"Disk\"/></variables>"
					+ "<kpis><k code=\"ADM-K1\" group=\"g1\"/><k code=\"ADM-UNKNOWN\" group=\"g2\"/></kpis></amp>").getBytes("UTF-8"));
			assertTrue(InstallAmp.installAmp(id));
		}
		assertEquals("a.zip", jdbc.queryForObject("select package_file from td_avmon_amp where amp_id='adm2'", String.class));
		// disk is the second variable, so its order_index of 2 shows the order counts from 1.
		assertEquals(2, jdbc.queryForObject("select order_index from td_avmon_amp_attr where amp_id='adm1' and name='disk'", Integer.class).intValue());
		// The AMP KPI row takes its schedule from default-schedule.
		assertEquals("0 * * * * *", jdbc.queryForObject("select schedule from td_avmon_amp_kpi where amp_id='adm1' and kpi_code='ADM-K1'", String.class));
		// One row only: ADM-UNKNOWN is left out.
		assertEquals(1, jdbc.queryForList("select 1 from td_avmon_amp_kpi where amp_id='adm1'").size());
		// a statement that fails, here a variable with no name, leaves the amp as it was
		Files.write(new File(ROOT, "amps/adm2/install.xml").toPath(), "<amp id=\"adm2\" version=\"2.0\"><variables><v caption=\"No name\"/></variables></amp>".getBytes("UTF-8"));
		assertFalse(InstallAmp.installAmp("adm2"));
		// The two rows are interval and disk from version 1.0.
		assertEquals(2, jdbc.queryForList("select 1 from td_avmon_amp_attr where amp_id='adm2'").size());

		// Both AMPs get a monitor row, and adm1 gets two monitor_attr rows, so the delete can be
		// seen to touch only adm1.
		jdbc.update("insert into td_avmon_monitor values('adm1'),('adm2')");
		jdbc.update("insert into td_avmon_monitor_attr values('adm1'),('adm1')");
		assertTrue(DeleteAmp.deleteAmp("adm1"));
		assertEquals(0, jdbc.queryForList("select 1 from td_avmon_monitor_attr where amp_id='adm1'").size());
		// Only adm2's monitor row remains.
		assertEquals(1, jdbc.queryForList("select 1 from td_avmon_monitor where amp_id like 'adm%'").size());
		// The monitor rows are removed so the inserts above can run again.
		jdbc.update("delete from td_avmon_monitor");
	}

	/** Runs the tool on a sheet of these rows (a null is a blank cell) and answers what it printed. */
	private static String importMos(String[][] rows) throws Exception {
		File xlsx = new File(ROOT, "mo.xlsx");
		xlsx.getParentFile().mkdirs();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			wb.createSheet("mo");
			for (int i = 0; i < rows.length; i++) {
				// Each rows[i] becomes sheet row i, and row 0 holds the column headers.
				XSSFRow row = wb.getSheetAt(0).createRow(i);
				for (int j = 0; j < rows[i].length; j++) {
					// A null leaves no cell at all, so the tool sees a blank cell there.
					if (rows[i][j] != null) {
						row.createCell(j).setCellValue(rows[i][j]);
					}
				}
			}
			wb.write(out);
		}
		// ImportMOFromExcel runs in a new JVM on this JVM's classpath with the sheet path as its
		// only argument. stderr is merged into stdout so all of its messages are captured.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.hp.avmonserver.utils.ImportMOFromExcel", xlsx.getPath())
				.redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				out.append(line).append('\n');
			}
		}
		// The tool must exit with 0 even when it rejects a row. Its output is the assertion
		// message, so a failure shows what it printed.
		assertEquals(out.toString(), 0, p.waitFor());
		return out.toString();
	}

	@Test
	public void excelRowsBecomeMos() throws Exception {
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('adm-x2','HOST','old caption')");
		// adm-x2 already exists with "old caption". adm-x3 has five cells under four headers.
		String out = importMos(new String[][] { { "mo_id", "type_id", "caption", "attr_ip" }, { "adm-x1", "HOST", "x one", "10.6.1.1" },
				{ "adm-x2", "HOST", "x two", "10.6.1.2" }, { "adm-x3", "HOST", "too wide", "10.6.1.3", "surplus" } });
		// The row that is too wide is reported as column=4,row=4.
		assertTrue(out, out.contains("column=4,row=4") && out.contains("column count not match the header count!"));
		assertEquals("x one", jdbc.queryForObject("select caption from td_avmon_mo_info where mo_id='adm-x1'", String.class));
		// The existing row takes the caption from the sheet.
		assertEquals("x two", jdbc.queryForObject("select caption from td_avmon_mo_info where mo_id='adm-x2'", String.class));
		assertEquals("10.6.1.2", jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id='adm-x2' and name='ip'", String.class));
		// The rejected row adds no MO, while the rows around it are still imported.
		assertEquals(0, jdbc.queryForList("select 1 from td_avmon_mo_info where mo_id='adm-x3'").size());
	}

	@Test
	public void blankExcelCellsKeepWhatIsStored() throws Exception {
		jdbc.update("insert into td_avmon_mo_info(mo_id,type_id,caption) values('adm-b1','HOST','blank cells')");
		jdbc.update("insert into td_avmon_mo_info_attribute values('adm-b1','hostName','host1')");
		// adm-b1 leaves hostName and port blank. adm-b2 has only its first two cells.
		importMos(new String[][] { { "mo_id", "caption", "attr_hostName", "attr_port", "attr_ip" }, { "adm-b1", "b one", null, null, "10.6.2.1" },
				{ "adm-b2", "b two" } });
		// The stored host1 survives the blank cell.
		assertEquals("host1", jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id='adm-b1' and name='hostName'", String.class));
		assertEquals("10.6.2.1", jdbc.queryForObject("select value from td_avmon_mo_info_attribute where mo_id='adm-b1' and name='ip'", String.class));
		// no port row, and none for the short row of adm-b2, which is padded with blank cells
		assertEquals(2, jdbc.queryForList("select 1 from td_avmon_mo_info_attribute where mo_id like 'adm-b%'").size());
	}
}
