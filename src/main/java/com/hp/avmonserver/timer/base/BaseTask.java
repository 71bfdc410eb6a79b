/*
 * Base for periodic background jobs: each instance is a Thread, and a subclass supplies runTask.
 * canRun uses interval mode when schedule is empty, passing once more than seconds have elapsed
 * since lastRunTime. Otherwise it uses schedule mode, matching a five-field
 * minute/hour/day/month/weekday pattern against the clock at most once per 60 seconds. Both modes
 * then require the server role and database type to fit allowServerRoles and database. A
 * single-instance task polls canRun itself inside run, while other tasks run runTask once per
 * start, as copies started by ScheduleTaskThread.
 */
package com.hp.avmonserver.timer.base;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.utils.DBUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class BaseTask extends  Thread{
	protected Logger logger=LoggerFactory.getLogger("Task");
	/**
	 * Interval length in seconds for interval mode; schedule mode ignores it and uses a fixed
	 * 60-second gate.
	 */
	int seconds=60;
	/**
	 * Role filter matched by substring: containing "alarm", "main" or "kpi" admits that role, and
	 * empty admits every server.
	 */
	protected String allowServerRoles="";
	/**
	 * Database filter matched by substring, "oracle" or "pgsql"; empty admits any database.
	 */
	protected String database="";
	protected String schedule="";
	protected boolean running=false;
	protected boolean singleInstance=false;
	/**
	 * Epoch seconds of the last accepted check on this instance; starting at 0 lets the first
	 * check pass at once.
	 */
	protected long lastRunTime=0;
	protected JdbcTemplate jdbcTemplate;
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	//lastRunTime
	public long getLastRunTime() {
		return lastRunTime;
	}
	public void setLastRunTime(long lastRunTime) {
		this.lastRunTime = lastRunTime;
	}
	
	public int getSeconds() {
		return seconds;
	}

	public String getAllowServerRoles() {
		return allowServerRoles;
	}
	public void setAllowServerRoles(String allowServerRoles) {
		this.allowServerRoles = allowServerRoles;
	}


	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public boolean canRunAsInterval()
	{
		long currTime=System.currentTimeMillis()/1000;
		
		// Strictly greater: with seconds=60 and lastRunTime=1000, a check at 1061 passes and one
		// at 1060 does not.
		if (currTime-lastRunTime>seconds)
		{
			// avoid multi thread will execute same task
			lastRunTime=currTime;
			// The clock has already advanced before the role and database checks, so a mismatch or
			// exception still waits a full interval before the next try.
			try
			{
				return _canRunTask();
			}
			catch(Exception e)
			{
				logger.error(AvmonUtils.fullErrorMessage(e));
				return false;
			}
		}
		else
			return false;
	}
	
	private boolean _canRunTask()
	{
		if (!allowServerRoles.equals(""))
		{
			// A task is refused only when no role is both active here and listed; e.g. "main,kpi"
			// on a server that is only an alarm server fails all three clauses.
			if ((!Global.isAlarmServer()||allowServerRoles.indexOf("alarm")<0)&&
			(!Global.isMainServer()||allowServerRoles.indexOf("main")<0)&&
			(!Global.isKpiServer()||allowServerRoles.indexOf("kpi")<0))
			{
				logger.warn("this task can not be executed because server role not matched!");
				return false;
			}
		}
		
		if (!database.equals(""))
		{
			// With a non-empty filter, only Oracle with "oracle" or Postgres with "pgsql" passes;
			// any other database type is refused.
			if (!((DBUtils.isOracle()&&database.indexOf("oracle")>=0)||
			(DBUtils.isPostgres()&&database.indexOf("pgsql")>=0)))
			{
				logger.warn("this task can not be executed because database type not matched!");
				return false;
			}
				
		}
		
		return true;
	}
	
	public boolean canRunAsSchedule()
	{
		Date d=new Date();
		long currTime=d.getTime()/1000;
		
		// The 60-second gate keeps a matching minute from firing twice; e.g. "30 2 * * *" fires at
		// 02:30:05, and the next check past 60 seconds already falls in minute 31.
		if (currTime-lastRunTime>60)
		{
			try
			{
				// A non-numeric schedule item throws NumberFormatException, which is not caught
				// here and reaches the caller.
				if (!isScheduleOk(schedule))
					return false;
					
				// avoid multi thread will execute same task
				lastRunTime=currTime;
				try
				{
					return _canRunTask();
				}
				catch(Exception e)
				{
					logger.error(AvmonUtils.fullErrorMessage(e));
					return false;
				}

			}
			catch(ParseException e)
			{
				logger.error(AvmonUtils.fullErrorMessage(e));
				return false;
			}
		}
		else
			return false;
	}
	
	@Override
	public void run()
	{
		// The thread never ends in this mode, polling every 100 ms; catching every exception keeps
		// one failing run or bad schedule from stopping the loop.
		if (singleInstance)
		{
			while (true)
			{
				try{
					Thread.sleep(100);
					if (canRun())
					{
						logger.debug("running task {} ...",getClass().getName());
						runTask();
						logger.debug("running task {} done.",getClass().getName());
					}
				}
				catch(Exception e)
				{
					logger.error(AvmonUtils.fullErrorMessage(e));
				}
			}
			
		}
		else
		{
			// In this mode the job runs once and the thread ends; repetition comes from new
			// instances being started.
			logger.debug("running task {} ...",getClass().getName());
			runTask();
			logger.debug("running task {} done.",getClass().getName());
		}
	}
	
	public abstract void runTask();
	
	/**
	 * Fields are minute, hour, day, month, weekday, each "*" or a comma list of integers, with no
	 * ranges or steps; out-of-range values are dropped, fields past the fifth ignored, and all
	 * five must match. E.g. "0,30 * * * 1,2,3,4,5" matches minutes 0 and 30, Monday to Friday.
	 */
	private boolean isScheduleOk(String schedule) throws ParseException
	{
		SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd");
		
		Calendar cal=Calendar.getInstance();
		cal.setTime(new Date()); 
		
		int currMonth=cal.get(Calendar.MONTH)+1;
		int currDay=cal.get(Calendar.DAY_OF_MONTH);
		int currHour=cal.get(Calendar.HOUR_OF_DAY);
		int currMinute=cal.get(Calendar.MINUTE);
		int currWeekDay;
		
		// in java, Sunday is 1, but in crontab, Sunday is 0;	
		currWeekDay=cal.get(Calendar.DAY_OF_WEEK)-1;
		// Mapping Sunday to 7 makes weekday values run Monday=1 to Sunday=7.
		if (currWeekDay==0)
			currWeekDay=7;
		
		// Sizes let values index directly: months 1-12, days 1-31, hours 0-23, minutes 0-59,
		// weekdays up to 7.
		int[] month=new int[13];
		int[] day=new int[32];
		int[] hour=new int[24];
		int[] minute=new int[60];
		int[] week=new int[8];
		
		for (int i=0; i<month.length; i++)
			month[i]=0;
		for (int i=0; i<day.length; i++)
			day[i]=0;
		for (int i=0; i<hour.length; i++)
			hour[i]=0;
		for (int i=0; i<minute.length; i++)
			minute[i]=0;
		for (int i=0; i<week.length; i++)
			week[i]=0;
		
		String[] items;
		String[] fields;
		int value;
		
		// Splitting on a single space means doubled spaces yield empty items, which
		// Integer.valueOf rejects.
		fields=schedule.split(" ");
		if (fields.length<5)
		{
			logger.error("Error schedule format "+schedule);
			return false;
		}
		if (fields[0].equals("*"))
		{
			for (int i=0; i<minute.length; i++)
				minute[i]=1;
		}
		else
		{
			items=fields[0].split(",");
			for (int i=0; i<items.length; i++)
			{
				value=Integer.valueOf(items[i]);
				if (value>=0&&value<minute.length)
					minute[value]=1;
			}
		}

		if (fields[1].equals("*"))
		{
			for (int i=0; i<hour.length; i++)
				hour[i]=1;
		}
		else
		{
			items=fields[1].split(",");
			for (int i=0; i<items.length; i++)
			{
				value=Integer.valueOf(items[i]);
				if (value>=0&&value<hour.length)
					hour[value]=1;
			}
		}
	
		if (fields[2].equals("*"))
		{
			for (int i=0; i<day.length; i++)
				day[i]=1;
		}
		else
		{
			items=fields[2].split(",");
			for (int i=0; i<items.length; i++)
			{
				value=Integer.valueOf(items[i]);
				if (value>=0&&value<day.length)
					day[value]=1;
			}
		}

		if (fields[3].equals("*"))
		{
			for (int i=0; i<month.length; i++)
				month[i]=1;
		}
		else
		{
			items=fields[3].split(",");
			for (int i=0; i<items.length; i++)
			{
				value=Integer.valueOf(items[i]);
				if (value>=0&&value<month.length)
				{
					month[value]=1;
				}
			}
		}

		if (fields[4].equals("*"))
		{
			for (int i=0; i<week.length; i++)
				week[i]=1;
		}
		else
		{
			items=fields[4].split(",");
			for (int i=0; i<items.length; i++)
			{
				value=Integer.valueOf(items[i]);
				if (value>=0&&value<week.length)
					week[value]=1;
			}
		}

		if (minute[currMinute]==1&&hour[currHour]==1&&day[currDay]==1&&
				month[currMonth]==1&&week[currWeekDay]==1)
			return true;
		else
			return false;
	}
	/**
	 * An empty schedule selects interval mode; any other value is parsed again on every call.
	 */
	public boolean canRun()
	{
		if (schedule.equals(""))
			return canRunAsInterval();
		else
			return canRunAsSchedule();
	}

	public boolean isSingleInstance() {
		return singleInstance;
	}
	public void setSingleInstance(boolean singleInstance) {
		this.singleInstance = singleInstance;
	}
	

}
