/*
 * Raises the grade of a new alarm when matching alarms for the same MO repeat often enough within
 * a time window. initRuleList loads the rules from TD_AVMON_UPGRADE_RULE, and a rule matches on MO
 * caption or ip, grade, content and KPI code. For each matching MO and rule, upgradeAlarmCache
 * keeps a list of occurrence times shared across threads. onNewAlarmEvent adds the alarm's time,
 * drops times outside the window, and on reaching the rule's count sets the new grade and empties
 * the list. The first rule that upgrades ends the search, and true is always returned.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.utils.PatternUtils;
import com.hp.avmonserver.utils.SpringContainer;
import com.hp.avmonserver.utils.StringUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

public class UpgradeHandler extends AlarmEventHandler{

	/**
	 * The key is the MO id and rule id joined with a dot. Once a key is added it stays, and only
	 * its list is trimmed or cleared.
	 */
	private static ConcurrentHashMap<String,List> upgradeAlarmCache = new ConcurrentHashMap<String,List>();
	
	static class Rule {
		
		String id;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * This is the number of matches needed inside the window. A count of 1 upgrades on every
		 * match, and 0 does as well, since any list size reaches it.
		 */
		int alarmCount = 0;
		public int getAlarmCount() {
			return alarmCount;
		}
		public void setAlarmCount(int alarmCount) {
			this.alarmCount = alarmCount;
		}

		public int getAlarmCountDuration() {
			return alarmCountDuration;
		}
		public void setAlarmCountDuration(int alarmCountDuration) {
			this.alarmCountDuration = alarmCountDuration;
		}

		/**
		 * This is the window length in minutes, measured back from the server's current time.
		 */
		int alarmCountDuration = 0;
		
		/**
		 * This default is replaced by the NEW_GRADE column when rules load. It must parse as an
		 * integer when a rule fires.
		 */
		String newGrade="3";
		String mo;
		String grade;
		String kpi;
		String content;
		Pattern moPattern;
		Pattern gradePattern;
		Pattern kpiPattern;
		Pattern contentPattern;
		
		public String getNewGrade() {
			return newGrade;
		}
		public void setNewGrade(String newGrade) {
			this.newGrade = newGrade;
		}
		public String getMo() {
			return mo;
		}
		public void setMo(String mo) {
			this.mo = mo;
			if(mo.equals("*")) this.mo=".*"; 
			moPattern = PatternUtils.compile(this.mo);
		}
		public String getGrade() {
			return grade;
		}
		public void setGrade(String grade) {
			this.grade = grade;
			if(grade.equals("*")) this.grade=".*"; 
			gradePattern = PatternUtils.compile(this.grade);
		}
		public String getKpi() {
			return kpi;
		}
		public void setKpi(String kpi) {
			this.kpi = kpi;
			if(kpi.equals("*")) this.kpi=".*"; 
			kpiPattern = PatternUtils.compile(this.kpi);
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
			if(content.equals("*")) this.content=".*"; 
			contentPattern = PatternUtils.compile(this.content);
		}
		public Pattern getMoPattern() {
			return moPattern;
		}
		public void setMoPattern(Pattern moPattern) {
			this.moPattern = moPattern;
		}
		public Pattern getGradePattern() {
			return gradePattern;
		}
		public void setGradePattern(Pattern gradePattern) {
			this.gradePattern = gradePattern;
		}
		public Pattern getKpiPattern() {
			return kpiPattern;
		}
		public void setKpiPattern(Pattern kpiPattern) {
			this.kpiPattern = kpiPattern;
		}
		public Pattern getContentPattern() {
			return contentPattern;
		}
		public void setContentPattern(Pattern contentPattern) {
			this.contentPattern = contentPattern;
		}
		
	}

	private static ConcurrentLinkedQueue<Rule> ruleList = null;
	private static Integer ruleListLock = 0;
	
	/**
	 * 新产生的告警
	 */
	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		
		synchronized(ruleListLock){
			if(ruleList == null) initRuleList();
		}

		for(Rule rule : ruleList){
			MO mo = MoCache.getMoById(alarm.getMoId());
			if(mo == null) continue;
			
			if( !( (mo.getCaption() != null && rule.getMoPattern().matcher(mo.getCaption()).matches()) ||
				    (mo.getAttr("ip") != null && rule.getMoPattern().matcher(mo.getAttr("ip")).matches() ) ) )
			{
				continue;
			}
			// The grade is matched as the decimal text of the alarm's integer grade, so grade 4 is
			// tested as "4".
			if(!rule.getGradePattern().matcher(String.valueOf(alarm.getGrade())).matches()) continue;
			// Content is matched as it stands now, not as the original content.
			if(!rule.getContentPattern().matcher(alarm.getContent()).matches()) continue;
			if(!rule.getKpiPattern().matcher(StringUtil.dealNull(alarm.getKpiCode())).matches()) continue;
			
			String key = mo.getMoId()+"."+rule.getId();
			List<Date> alarmTimeList = upgradeAlarmCache.get(key);
			if(alarmTimeList == null){
				 // Calling putIfAbsent and then get makes racing threads end up holding the same
				 // list, whichever thread created it.
				 upgradeAlarmCache.putIfAbsent(key, new LinkedList<Date>());
				 alarmTimeList = upgradeAlarmCache.get(key);
			}

			// one alarm at a time counts on a list that other threads share
			synchronized (alarmTimeList) {
				alarmTimeList.add(alarm.getLastOccurTime());
				long now = new Date().getTime();
				Iterator<Date> timeIter = alarmTimeList.iterator();
				while(timeIter.hasNext()){
					Date d = timeIter.next();
					// Age is measured from the current clock, not from this alarm's time. With
					// count 3 and 10 minutes, alarms at minutes 0, 4 and 8 leave three times and
					// trigger an upgrade. If the third came at minute 11 instead, the minute-0
					// entry is over 10 minutes old and is dropped, two remain, and nothing
					// happens. The newly added time is also dropped if it is already older than
					// the window.
					if(now - d.getTime() > rule.getAlarmCountDuration() * 60 * 1000){
						timeIter.remove();
					}
				}

				if(alarmTimeList.size()>=rule.getAlarmCount() || rule.getAlarmCount()==1){
					log.warn("Upgrade Alarm ({}) by UpgradeRule(id={}) ",alarm,rule.getId());
					alarm.setGrade(Integer.valueOf(rule.getNewGrade()));
					// Clearing restarts the count, so the next upgrade needs a full count of new
					// matches.
					alarmTimeList.clear();
				
					return true;
				}
			}

		}
			
		return true;
	}
	
	
	/**
	 * 加载规则到ruleList变量
	 */
	public static void initRuleList(){
		// ID, ALARM_COUNT and ALARM_COUNT_DURATION must come back as BigDecimal. MO, CONTENT, KPI
		// and GRADE must be non-null, because their setters call equals on them.
		ruleList =new ConcurrentLinkedQueue<Rule>();
		
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = String.format("select * from TD_AVMON_UPGRADE_RULE");
		
		List<Map<String,Object>> list = jdbc.queryForList(sql);
		
		for(Map map : list){
			Rule rule = new Rule();
			rule.setId(((BigDecimal) map.get("ID")).toString());
			rule.setMo((String) map.get("MO"));
			rule.setContent((String) map.get("CONTENT"));
			rule.setKpi( (String) map.get("KPI"));
			rule.setGrade( (String) map.get("GRADE"));
			rule.setAlarmCount( ((BigDecimal) map.get("ALARM_COUNT")).intValue());
			rule.setAlarmCountDuration( ((BigDecimal) map.get("ALARM_COUNT_DURATION")).intValue());
			rule.setNewGrade( (String) map.get("NEW_GRADE"));
			
			ruleList.add(rule);
		}

	}
}
