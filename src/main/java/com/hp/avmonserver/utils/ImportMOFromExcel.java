/*
 * Command-line loader that reads a spreadsheet, treats its first row as column names and upserts
 * each later row as a record in TD_AVMON_MO_INFO. Columns prefixed "attr_" replace that object's
 * attributes. The JdbcTemplate is fetched lazily from the Spring context on the first row.
 */
package com.hp.avmonserver.utils;

import java.util.ArrayList;

import org.springframework.jdbc.core.JdbcTemplate;

public class ImportMOFromExcel {
	
	private static JdbcTemplate jdbcTemplate=null;
	public static void main(String[] args)
	{
		String filename="D:/work/SampleClient/批量导入/Resources.xlsx";
		// args[0] overrides the built-in default path.
		if (args.length>0)
			filename=args[0];
		
		System.out.format("Load Monitor Object from excel %s\n",filename);
		
		ImportExcelResult rr=PoiExcel.importExcel(filename, 1);
		System.out.format("column=%d,row=%d\n",rr.colCount,rr.rowCount);
		
		// Row 0 is the header and is passed along with each data row.
		for (int i=1; i<rr.rowCount; i++)
			createMo(rr.rows.get(0),rr.rows.get(i));
		
		System.out.println("done.");
		System.exit(0);
	}

	private static boolean createMo(ArrayList<String> header,ArrayList<String> row)
	{
		if (jdbcTemplate==null)
			jdbcTemplate=(JdbcTemplate)SpringContainer.getBean("jdbcTemplate");
		
		if (header.size()!=row.size())
		{
			System.out.println("column count not match the header count!");
			return false;
		}
		
		String mo_id="";
		String type_id="HOST";
		String caption="";
		String description="";

		// Columns are matched by exact header name; type_id is "HOST" unless a type_id column
		// supplies one, and other columns are skipped here.
		for (int i=0; i<header.size(); i++)
		{
			if ("mo_id".equals(header.get(i)))
				mo_id=row.get(i);
			else if ("type_id".equals(header.get(i)))
				type_id=row.get(i);
			else if ("caption".equals(header.get(i)))
				caption=row.get(i);
			else if ("description".equals(header.get(i)))
				description=row.get(i);
		}
		// A row without mo_id is skipped entirely, attributes included.
		if (mo_id==null||mo_id.equals(""))
			return false;
		else 
		{
			String sqlInsert,sqlUpdate,sqlQuery;
			sqlInsert="insert into TD_AVMON_MO_INFO(mo_id,type_id,caption,description,protocal_method)"
					+ " values(?,?,?,?,?)";
			
			sqlUpdate="update TD_AVMON_MO_INFO set "
					+ "type_id=?,caption=?,description=? where mo_id=?";
			
			sqlQuery="select count(*) from TD_AVMON_MO_INFO where mo_id=?";
			int n=jdbcTemplate.queryForInt(sqlQuery,mo_id);
			// Upsert by count: an existing mo_id keeps its protocal_method, while a new one is
			// inserted with "AGENT".
			if (n>0)
			{
				System.out.println(sqlUpdate);
				jdbcTemplate.update(sqlUpdate,type_id,caption,description,mo_id);
			}
			else
			{
				System.out.println(sqlInsert);
				jdbcTemplate.update(sqlInsert,mo_id,type_id,caption,description,"AGENT");
			}
		}
		
		for (int i=0; i<header.size(); i++)
		{
			String name=header.get(i);
			String value=row.get(i);
			String sql;
			
			if (name==null||value==null)
				continue;
			
			// The prefix is stripped, e.g. column "attr_ip" becomes attribute "ip"; delete then
			// insert replaces any earlier value for that name.
			if (name.startsWith("attr_"))
			{
				name=new String(name.substring(5));
				
				sql="delete from TD_AVMON_MO_INFO_ATTRIBUTE"
						+ " where mo_id=? and name=?";
				jdbcTemplate.update(sql,mo_id,name);
				sql="insert into TD_AVMON_MO_INFO_ATTRIBUTE(mo_id,name,value)"
						+ " values(?,?,?)";
				jdbcTemplate.update(sql,mo_id,name,value);
			}
		}

		return true;
		
	}
}
