/*
 * Scratch routines that exercise string handling, date formatting and Oracle stored-procedure
 * calls, each runnable on its own. The main path of interest is testOracleProcedure, which builds
 * KpiEvent objects, turns them into an Oracle collection of object structs through getArray, and
 * passes that collection as the single argument of a stored procedure. testOracleConnection
 * instead takes connections from the Spring-managed jdbcTemplate bean and calls a procedure in a
 * loop.
 */
package com.hp.avmonserver.utils;

import com.hp.avmonserver.entity.KpiEvent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.springframework.jdbc.core.JdbcTemplate;

public class Test {
	public static void main(String[] args) throws Exception {
		String str = "aasdfasdf";
		// replaceAll treats "as" as a regex, so "aasdfasdf" loses both "as" matches and becomes
		// "adfdf".
		str = str.replaceAll("as", "");
	}
	
	public static void test1() {
		String url = "rmi://127.0.0.1:9998/AvmonServer";
		// Splitting on ":" gives three pieces for this URL, so index 2 is "9998/AvmonServer" and
		// the next split keeps "9998".
		String port = url.split(":")[2];
		port = port.split("/")[0];
		System.out.println(port);
	}
	
	public static void test() {
		SimpleDateFormat sdf = new SimpleDateFormat("[MM/dd HH:mm]");
		System.out.println( sdf.format( new Date() ) );
		System.out.println("done.");
		
		new Properties();
		
	}
	
	private static void testOracleConnection() throws SQLException, InterruptedException {
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		// Each pass borrows a fresh connection and returns it after the call, and the loop only
		// ends when an exception such as InterruptedException from sleep propagates.
		while(true) {
			Connection conn = jdbc.getDataSource().getConnection();
			PreparedStatement pstmt = conn.prepareCall("{call test(1)}");
			pstmt.execute();
			pstmt.close();
			conn.close();
			Thread.sleep(1);
		}
		
	}

	public static void testDate() {
		Calendar c = Calendar.getInstance();
		c.setTime( new Date() );
		c.add(Calendar.HOUR_OF_DAY, -1);
		// Zeros in the pattern are literal text, so the minutes and seconds always print as 00,
		// giving the start of the hour one hour ago.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		System.out.println( sdf.format( c.getTime() ) );
	}
	
	/**
	 * Returns the char's code in lowercase hex, padded to at least two digits: '\n' (10) gives "a"
	 * then "0a", 'A' gives "41", and chars above 0xFF give three or four digits.
	 */
	public static String str2HexStr(char ch){   

		String str="";   


		int tmpInt = (int)ch;   
		String tmpStr = Integer.toHexString(tmpInt);   
		if(tmpStr.length()==1)   
			tmpStr = "0"+tmpStr;   
		str += tmpStr;   



		return str;   

	}   
	
	public static void testOracleProcedure() throws Exception {
		//定义list
		List<KpiEvent> list = new LinkedList<KpiEvent>();
		KpiEvent kpi = new KpiEvent();
		kpi.setAgentId("aaaaaaaaaaa");
		kpi.setAmpInstId("bbbbbb");
		kpi.setMoId("moId");
		kpi.setKpiCode("cccccccccc");
		kpi.setInstance("ddddd");
		kpi.setKpiTime(new Date());
		kpi.setValue("27.77");
		kpi.setNumValue(77.77f);
		kpi.setStrValue("77.77 UME");
		kpi.setThresholdLevel(2);
		kpi.setDescription("fsefa");
		list.add(kpi);
		
		kpi = new KpiEvent();
		kpi.setAgentId("aaaaaaaaaaa222");
		kpi.setAmpInstId("bbbbbb222");
		kpi.setMoId("moId222");
		kpi.setKpiCode("cccccccccc222");
		kpi.setInstance("ddddd222");
		kpi.setKpiTime(new Date());
		kpi.setValue("78.77");
		kpi.setNumValue(78.77f);
		kpi.setStrValue("78.77 UME");
		kpi.setThresholdLevel(3);
		kpi.setDescription("fdf");
		list.add(kpi);
		
		// Loading the driver class registers it with DriverManager before the thin-driver URL is
		// opened.
		Class.forName("oracle.jdbc.driver.OracleDriver") ;//加载Oracle驱动程序
		String url = "jdbc:oracle:thin:@10.96.33.243:1521/amon";
		OracleConnection conn = (OracleConnection) DriverManager.getConnection(url, "avmon", "<password>");

		PreparedStatement pstmt = null;
		String sql = "{call batch_process_kpi(?)}";
		pstmt = conn.prepareCall (sql) ;
		
		// The first name is the Oracle object type for one element and the second is the
		// collection type the procedure parameter expects.
		ARRAY array = getArray(conn, "T_KPIEVENT", "T_ARRAY_KPIEVENT", list);
		pstmt.setArray(1, array);
		pstmt.execute();  
		pstmt.close();
		conn.close();
	}
	
    /**
     * Returns null when the list is null or empty; otherwise each element must be a KpiEvent or
     * the cast throws.
     */
    private static ARRAY getArray(Connection con, String OracleObj, String Oraclelist, List objlist) throws Exception {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ARRAY list = null;
        if (objlist != null && objlist.size() > 0) {
            StructDescriptor structdesc = new StructDescriptor(OracleObj, con);
            STRUCT[] structs = new STRUCT[objlist.size()];
            Object[] data =new Object[0];
            for (int i = 0; i < objlist.size(); i++) {
            	// STRUCT maps the values by position, so these twelve slots must follow the
            	// attribute order of the object type; slot 6 is always an empty string and the
            	// time is sent as formatted text, not as a date.
            	data = new Object[12];
                KpiEvent kpi = (KpiEvent) objlist.get(i);
                data[0] = kpi.getAgentId();
                data[1] = kpi.getAmpInstId();
                data[2] = kpi.getMoId();
                data[3] = kpi.getKpiCode();
                data[4] = kpi.getInstance();
                data[5] = sdf.format( kpi.getKpiTime() );
                data[6] = "";
                data[7] = kpi.getValue();
                data[8] = kpi.getNumValue();
                data[9] = kpi.getStrValue();
                data[10] = kpi.getThresholdLevel();
                data[11] = kpi.getDescription();
                structs[i] = new STRUCT(structdesc, con, data);
            }
            ArrayDescriptor desc = ArrayDescriptor.createDescriptor(Oraclelist, con);
            list = new ARRAY(desc, con, structs);
            return list;
        } else {
            return list;
        }
    }

}
