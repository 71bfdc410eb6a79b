/*
 * Registers or refreshes an amp in the database from the install.xml found under
 * ../amps/<sub-folder>, relative to the working directory. installAmp parses the XML, reads the
 * root attributes and child elements, and builds parallel lists of SQL statements and argument
 * arrays. The lists hold an insert or update of TD_AVMON_AMP, then a delete and re-insert of the
 * amp's TD_AVMON_AMP_ATTR variables and TD_AVMON_AMP_KPI entries. Those statements run in order
 * inside one transaction that is rolled back on the first failure. main installs each argument in
 * turn and stops at the first one that returns false.
 */
package com.hp.avmonserver.deploy;

import com.hp.avmonserver.utils.SpringContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.xml.sax.SAXException;

public class InstallAmp {
	private static JdbcTemplate jdbcTemplate=null;	
	
	public static void main(String[] arg){
		if (arg.length<1){
			System.out.println("usages: IntallAmp <amp-sub-folder>.");
			System.exit(0);
		}
		
		try{
			for(String amp:arg){
				// Carriage returns and newlines are stripped so that an argument carrying a
				// trailing \r or \n still names the folder correctly.
				amp = amp.replaceAll("\r", "");
				amp = amp.replaceAll("\n", "");
				System.out.format("Install Amp %s ...\n",amp);
				if(installAmp(amp)){
					System.out.println("Done.");
				}else{
					System.out.println("install fault, please check the install.xml is correct.");
					return;
				}
			}
		}catch (Exception e){
			System.out.format("install fault with error:%s\n",e.getMessage());
		}
		
		System.exit(0);
	}
	
	public static boolean installAmp(String ampSubFolder) throws DocumentException{
		
		if (jdbcTemplate==null){
			jdbcTemplate = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		}
		
		List<String> sqlList = new ArrayList<String>();
		List<Object[]> argsList = new ArrayList<Object[]>();
		// Example: with user.dir /opt/avmon/bin, sub-folder cpu and a '/' separator, the path is
		// /opt/avmon/bin/../amps/cpu/install.xml.
		String path = String.format("%s%s..%samps%s%s%s%s",
				System.getProperty("user.dir"),
				System.getProperty("file.separator"),
				System.getProperty("file.separator"),
				System.getProperty("file.separator"),
				ampSubFolder,
				System.getProperty("file.separator"),
				"install.xml"
				);
		
		SAXReader reader = new SAXReader();
		// do not resolve external entities in install.xml
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		Document doc = reader.read(new File(path));
		Element root = doc.getRootElement();
		String ampId     = root.attributeValue("id");
		String ampVersion = root.attributeValue("version");
		String ampType   = root.attributeValue("type");
		String ampSubType = root.attributeValue("sub-type");
		String author = root.attributeValue("author");
		String ampCaption = root.elementText("caption");
		String targetMoType = root.elementText("target-mo-type");
		String schedule = root.elementText("default-schedule");
		String targetOs =  root.elementText("target-os");
		String packageFile = root.elementText("package-file");
		
		// Only id and version are required; any other missing attribute or element is stored as
		// null.
		if (ampId==null || "".equals(ampId)){
			System.out.println("could not parse amp-id.");
			return false;
		}
		
		if (ampVersion==null || "".equals(ampVersion)){
			System.out.println("could not parse amp-version.");
			return false;
		}
		
		String sql;
		
		String sqlInsert = 
				"insert into TD_AVMON_AMP(AMP_ID,CAPTION,TYPE,SUB_TYPE,DEFAULT_SCHEDULE,VERSION,TARGET_MO_TYPE,AUTHOR,TARGET_OS,PACKAGE_FILE) " +
				"values(?,?,?,?,?,?,?,?,?,?)";
		Object[] insertArgs = new Object[]{
				ampId,ampCaption,ampType,ampSubType,schedule,ampVersion,targetMoType,author,targetOs,packageFile};
	
		sql = "select count(1) from TD_AVMON_AMP where amp_id=?";
		
		// The existence check runs before the transaction starts, and its answer only chooses
		// whether an update or an insert is queued.
		int n = jdbcTemplate.queryForInt(sql, new Object[]{ampId});
		if (n>0){
			
			String sqlUpdate = 
					"update TD_AVMON_AMP set CAPTION=?,TYPE=?,SUB_TYPE=?,DEFAULT_SCHEDULE=?,VERSION=?,TARGET_MO_TYPE=?,AUTHOR=?,TARGET_OS=?,PACKAGE_FILE=? where amp_id=? ";
			sqlList.add(sqlUpdate);
			// The arguments follow the SET columns, with ampId last for the WHERE clause, unlike
			// insertArgs where ampId comes first.
			argsList.add(new Object[]{
					ampCaption,ampType,ampSubType,schedule,ampVersion,targetMoType,author,targetOs,packageFile,ampId
				});
			System.out.format("the amp with ID %s already exists, overwrite.\n",ampId);
		}else 
		{
			sqlList.add(sqlInsert);
			argsList.add(insertArgs);
		}
		
		// Existing attribute rows are deleted first, so a reinstall replaces the variable list
		// instead of adding to it.
		sql = "delete from TD_AVMON_AMP_ATTR where amp_id=? ";
		sqlList.add(sql);
		argsList.add(new Object[]{ampId});
		Element vars = root.element("variables");
		if (vars!=null)
		{
			int orderIndex = 0;
			Iterator it = vars.elementIterator();
			while (it.hasNext()){
				Element var = (Element) it.next();
				String name = var.attributeValue("name");
				String ci   = var.attributeValue("ci");
				String caption = var.attributeValue("caption");
				String defaultValue = var.attributeValue("default-value");
				
				// orderIndex is incremented before use, so the first variable gets order_index 1,
				// the second 2, following document order.
				orderIndex++;
				
				sql = "insert into TD_AVMON_AMP_ATTR(amp_id,name,caption,default_value,order_index,ci) " +
						"values(?,?,?,?,?,?)";
				sqlList.add(sql);
				argsList.add(new Object[]{
						ampId,name,caption,defaultValue,Integer.valueOf(orderIndex),ci
						});
			}
		}
		else
		{
			System.out.println("WARN: Variables Config Segment not found!");
		}
		
		sql = "delete from TD_AVMON_AMP_KPI where amp_id=?";
		sqlList.add(sql);
		argsList.add(new Object[]{ampId});
		Element kpis = root.element("kpis");
		if (kpis!=null){
			Iterator it = kpis.elementIterator();
			while(it.hasNext()){
				Element kpi =(Element) it.next();
				String kpiCode = kpi.attributeValue("code");
				String group   = kpi.attributeValue("group");
				String kpiSchedule   = kpi.attributeValue("schedule");
				
				// A KPI without its own schedule attribute falls back to the amp's
				// default-schedule element.
				if (kpiSchedule==null||"".equals(kpiSchedule)){
					kpiSchedule = schedule;
				}
				
				sql = "select count(1) from TD_AVMON_KPI_INFO where kpi_code=?";
				// Only KPIs already present in TD_AVMON_KPI_INFO are queued; unknown codes are
				// reported and skipped without failing the install.
				int nn = jdbcTemplate.queryForInt(sql, new Object[]{kpiCode});
				if (nn>0){	
					sql = "insert into TD_AVMON_AMP_KPI (amp_id,kpi_code,schedule,kpi_group) " +
							"values(?,?,?,?)";
					System.out.println(sql);
					sqlList.add(sql);
					argsList.add(new Object[]{
							ampId,kpiCode,kpiSchedule,group
							});
				}
				else{
					System.out.format("Error: KpiCode(%s) doesn't exists in TD_AVMON_KPI_INFO.\n",kpiCode);
				}
			}
		}
		else
		{
			System.out.println("WARN: KPI Config Segment not found!");
		}
		
		// one transaction, so a failing statement leaves the amp as it was
		DataSourceTransactionManager txManager = new DataSourceTransactionManager(jdbcTemplate.getDataSource());
		TransactionStatus tx = txManager.getTransaction(new DefaultTransactionDefinition());
		// sqlList and argsList are filled in step, so index i pairs each statement with its own
		// arguments.
		for(int i=0;i<sqlList.size();i++){
			try{
				jdbcTemplate.update(sqlList.get(i), argsList.get(i));
			}catch (Exception e){
				System.out.println(e.getMessage());
				// Returning false here makes main stop before any later folders are installed.
				txManager.rollback(tx);
				return false;
			}
		}
		txManager.commit(tx);
		
		return true;
		
	}
	

}
