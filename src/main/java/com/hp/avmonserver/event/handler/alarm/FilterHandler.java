/*
 * Drops incoming alarms that match a filter rule read from the TD_AVMON_FILTER_RULE table. The
 * rules are loaded once, on the first alarm. Each rule holds four regular expressions: one for the
 * MO caption or IP, one for the grade, one for the KPI code and one for the content. An alarm that
 * matches all four in any rule is logged and answered with false; otherwise true is returned.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 消除告警（根据消除告警规则判断）
 */
public class FilterHandler extends AlarmEventHandler {
	
	/**
	 * 消除告警规则
	 */
	static class Rule {
		String id;
		/** 监控对象的名称或IP */
		String mo;
		/** 用于匹配alarm.grade */
		String grade;
		String kpi;
		/** 用于匹配alarm.content */
		String content;
		
		/**
		 * Each text setter compiles its own pattern after turning a lone "*" into ".*". Matching
		 * uses matches(), so a pattern must fit the whole text, not just a part of it.
		 */
		Pattern moPattern;
		Pattern gradePattern;
		Pattern kpiPattern;
		Pattern contentPattern;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getMo() {
			return mo;
		}
		public void setMo(String mo) {
			this.mo = mo;
			// The value must not be null, since equals is called on it. A stored "*" is kept as
			// ".*", so the getter returns the converted text.
			if(mo.equals("*")){
				this.mo = ".*";
			}
			moPattern = PatternUtils.compile(this.mo);
		}
		public String getGrade() {
			return grade;
		}
		public void setGrade(String grade) {
			this.grade = grade;
			if(grade.equals("*")){
				this.grade = ".*";
			}
			gradePattern = PatternUtils.compile(this.grade);
		}
		public String getKpi() {
			return kpi;
		}
		public void setKpi(String kpi) {
			this.kpi = kpi;
			if(kpi.equals("*")){
				this.kpi = ".*";
			}
			kpiPattern = PatternUtils.compile(this.kpi);
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
			if(content.equals("*")){
				this.content = ".*";
			}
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
	
	/**
	 * Null until the first alarm or an explicit initRuleList call; after that it is shared by
	 * every instance of this handler.
	 */
	private static ConcurrentLinkedQueue<Rule> ruleList = null;
	private static Integer ruleListLock = 0;
	
	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		synchronized (ruleListLock) {
			// Loading under the lock means only the first caller queries the database; later
			// callers see a non-null list and skip it.
			if(ruleList == null){
				initRuleList();
			}
		}
		for (Rule rule : ruleList) {
			// 规则匹配
			MO mo = MoCache.getMoById(alarm.getMoId());
			if (mo != null) {
				// && binds tighter than ||, so the test passes when the caption matches or when a
				// non-null ip attribute matches. An alarm whose MO is not in the cache is never
				// filtered.
				if (mo.getCaption() != null
						&& rule.getMoPattern().matcher(mo.getCaption()).matches()
						|| (mo.getAttr("ip") != null && rule.getMoPattern()
								.matcher(mo.getAttr("ip")).matches())) {
					// The numeric grade is compared as text, so grade 3 is matched as "3".
					if (rule.getGradePattern().matcher(String.valueOf(alarm.getGrade())).matches()) {
						if (rule.getContentPattern().matcher(alarm.getContent()).matches()
								&& rule.getKpiPattern().matcher(StringUtil.dealNull(alarm.getKpiCode())).matches()) {
							log.warn("Filter Alarm ({}) by FilterRule(id={}) ", alarm, rule.getId());
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Fills a fresh queue from every row. ID is cast to BigDecimal, so any other returned type
	 * throws ClassCastException, and a null MO, CONTENT, KPI or GRADE fails in its setter.
	 */
	public static void initRuleList() {
		ruleList = new ConcurrentLinkedQueue<Rule>();
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = String.format("select * from TD_AVMON_FILTER_RULE");
		List<Map<String, Object>> list = jdbc.queryForList(sql);
		for (Map map : list) {
			Rule rule = new Rule();
			rule.setId(((BigDecimal) map.get("ID")).toString());
			rule.setMo((String) map.get("MO"));
			
			rule.setContent((String) map.get("CONTENT"));
			rule.setKpi((String)map.get("KPI"));
			rule.setGrade((String)map.get("GRADE"));
			
			ruleList.add(rule);
		}
	}
	
	
}
