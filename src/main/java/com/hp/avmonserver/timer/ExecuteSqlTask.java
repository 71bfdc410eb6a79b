/*
 * Periodic task that runs a configured SQL file and then a configured SQL string through the
 * inherited jdbcTemplate. Each runs in its own try, so a failing file does not stop the string.
 * Before running, date placeholders are replaced with the current and previous day and month, and
 * an empty setting skips that part.
 */
package com.hp.avmonserver.timer;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.timer.base.BaseTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 通过sql语句对数据库产生影响.
 */
public class ExecuteSqlTask extends BaseTask {
	
	private String sql = "";
	private String sqlFile = "";

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
	
	public String getSqlFile() {
		return sqlFile;
	}

	public void setSqlFile(String sqlFile) {
		this.sqlFile = sqlFile;
	}


	@Override
	public void runTask() {
		if (!sqlFile.equals("")) {
			logger.debug("Execute SqlFile {}.", sqlFile);
			try {
				executeSqlFile(sqlFile);
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
		if (!sql.equals("")) {
			logger.debug("Execute Sql {}.", sql);
			try {
				executeSql(sql);
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	private void executeSql(String theSql) {
		
		String sql = replaceVar(theSql);
		jdbcTemplate.execute(sql);
		
	}

	/**
	 * CURRENT_DAY and LAST_DAY become yyyyMMdd, CURRENT_MONTH and LAST_MONTH become yyyyMM.
	 * Calendar.add rolls across boundaries, so on the first of a month LAST_DAY falls in the
	 * previous month, and in the first month of a year LAST_MONTH is the twelfth month of the year
	 * before.
	 */
	private String replaceVar(String theSql) {
		Date date = new Date();
		String currentDay = new SimpleDateFormat("yyyyMMdd").format(date);
		String currentMonth = new SimpleDateFormat("yyyyMM").format(date);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String lastDay = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		
		cal.setTime(date);
		cal.add(Calendar.MONTH, -1);
		String lastMonth = new SimpleDateFormat("yyyyMM").format(cal.getTime());

		String str = theSql;
		str = str.replaceAll("CURRENT_DAY", currentDay);
		str = str.replaceAll("CURRENT_MONTH", currentMonth);
		str = str.replaceAll("LAST_DAY", lastDay);
		str = str.replaceAll("LAST_MONTH", lastMonth);
		
		return str;
	}
	
	private void executeSqlFile(String fileName) throws IOException{
		// look in the parent of the working directory first, then in the working directory
		String path = String.format("%s%s..%s%s", System.getProperty("user.dir"), 
				System.getProperty("file.separator"), System.getProperty("file.separator"), fileName);
		File file = new File(path);
		FileInputStream in = null;
		try{
			in = new FileInputStream(file);
		}catch(FileNotFoundException e){
			// If the second location also fails, the FileNotFoundException propagates to runTask,
			// which logs it.
			path = String.format("%s%s%s", System.getProperty("user.dir"), 
					System.getProperty("file.separator"), fileName);
			file = new File(path);
			in = new FileInputStream(file);			
		}
		
		InputStreamReader isr = new InputStreamReader(in,"utf-8");
		BufferedReader br = new BufferedReader(isr);
		String content = "";
		String line = null;
		// The whole file is read as UTF-8 and rejoined with \n line endings. It is then passed to
		// execute as one string, so every statement in it goes out in a single call.
		while((line =br.readLine())!=null){
			content = content + line+"\n";
		}
		br.close();
		isr.close();
		executeSql(content);
	}

}
