/*
 * Folds repeated alarms into an earlier alarm according to rules read from TD_AVMON_MERGE_RULE. A
 * rule with wildcard content merges the alarm into any active alarm of the same MO with identical
 * content. Other rules match the MO caption or IP, grade, KPI and content, and then merge against
 * a static cache keyed by MO, rule, KPI code and instance. A merge updates the earlier alarm
 * through eventManager, records the link in HBase or the original-alarm table, and returns false;
 * otherwise true is returned. Closing an alarm removes it from the cache, and initForMo seeds the
 * cache once per MO.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.PatternUtils;
import com.hp.avmonserver.utils.SpringContainer;
import com.hp.avmonserver.utils.StringUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.mina.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 合并告警（需要根据合并规则判断）
 */
public class MergeHandler extends AlarmEventHandler {
	
	/** 已经发过的告警的缓存，以便合并告警 */
	// key=MO_ID+RULE_ID+KPI_CODE+INSTANCE
	private static Map<String, Alarm> alarmMap = new ConcurrentHashMap<String, Alarm>();
	
	protected static Logger log = AlarmLog.getLogger();
	/**
	 * Shared HBase client settings, filled from Global in the static block below and used for
	 * every merge-link write.
	 */
	public static Configuration configuration = HBaseConfiguration.create();

	static{
        configuration.set("hbase.zookeeper.property.clientPort",  String.valueOf(Global.getHbaseClientPort()));
        configuration.set("hbase.zookeeper.quorum",  Global.getHbaseZookeeperQuorum());
        configuration.set("hbase.master",  Global.getHbaseMaster());
	}

	/**
	 * Holds one merge rule. Each text setter turns a lone "*" into ".*" and compiles it, so the
	 * value must not be null.
	 */
	static class Rule {
		private String ruleId;
		/** 监控对象的caption或IP */
		private String mo;
		/** 用于匹配监控对象的caption或IP */
		private Pattern moPattern;
		/** 用于匹配alarm.grade */
		private String alarmGrade;
		private Pattern alarmGradePattern;
		private String kpi;
		private Pattern kpiPattern;
		/** 用于匹配alarm.content */
		private String content;
		private Pattern contentPattern;

		/** 时间窗口，单位分钟 */
		private int mergeTimeWindow;
		
		public String getRuleId() {
			return ruleId;
		}
		public void setRuleId(String ruleId) {
			this.ruleId = ruleId;
		}
		public String getMo() {
			return mo;
		}
		public void setMo(String mo) {
			this.mo = mo;
			if(mo.equals("*")){
				this.mo = ".*";
			}
			moPattern = PatternUtils.compile(this.mo);
		}
		public Pattern getMoPattern() {
			return moPattern;
		}
		public void setMoPattern(Pattern moPattern) {
			this.moPattern = moPattern;
		}
		public Pattern getAlarmGradePattern() {
			return alarmGradePattern;
		}
		public void setAlarmGradePattern(Pattern alarmGradePattern) {
			this.alarmGradePattern = alarmGradePattern;
		}
		public Pattern getKpiPattern() {
			return kpiPattern;
		}
		public void setKpiPattern(Pattern kpiPattern) {
			this.kpiPattern = kpiPattern;
		}
		public String getAlarmGrade() {
			return alarmGrade;
		}
		public void setAlarmGrade(String alarmGrade) {
			this.alarmGrade = alarmGrade;
			if(alarmGrade.equals("*")){
				this.alarmGrade = ".*";
			}
			alarmGradePattern = PatternUtils.compile(this.alarmGrade);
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
		public Pattern getContentPattern() {
			return contentPattern;
		}
		public void setContentPattern(Pattern contentPattern) {
			this.contentPattern = contentPattern;
		}
		public int getMergeTimeWindow() {
			return mergeTimeWindow;
		}
		public void setMergeTimeWindow(int mergeTimeWindow) {
			this.mergeTimeWindow = mergeTimeWindow;
		}
	}
	
	private static ConcurrentLinkedQueue<Rule> ruleList = null;
	private static Integer ruleListLock = 0;
	
	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		assert alarm != null;
		// Every new alarm starts at one occurrence; only the earlier alarm it merges into has its
		// count raised.
		alarm.setOccurTimes(1);
		
		synchronized (ruleListLock) {
			if(ruleList == null){
				initRuleList();
			}
		}
		
		//TODO:Optimize:可以考虑先根据alarm找出符合条件的rule
		for (Rule rule : ruleList) {
			
			// 规则匹配
			MO mo = MoCache.getMoById(alarm.getMoId());
			if(mo != null){
			// getContent returns the converted text, so a stored "*" or ".*" takes this branch and
			// skips the MO, grade and KPI tests. If no active alarm merges, the next rule is
			// tried.
			if (rule.getContent().equals(".*")) {
				
				if(mergeAlarm(alarm, rule.getMergeTimeWindow())){
					return false;
				}
				else{
					continue;
				}
			} else {
				// Unlike the wildcard branch, the first rule that passes every test decides the
				// outcome, so later rules are not consulted.
				if (rule.getMoPattern().matcher(mo.getCaption()).matches()
						|| (mo.getAttr("ip") != null && rule.getMoPattern()
								.matcher(mo.getAttr("ip")).matches())) {
					if (rule.getAlarmGradePattern().matcher(String.valueOf(alarm.getGrade())).matches()) {
						if (rule.getContentPattern().matcher(alarm.getContent()).matches()
								&& rule.getKpiPattern().matcher(StringUtil.dealNull(alarm.getKpiCode())).matches()) {
							// 如符合合并规则，再判断是否能与已经发送的合并
							String key = alarm.getMoId() + "-" + rule.getRuleId() + "-" + alarm.getKpiCode()
									+ "-" + alarm.getInstance();
							Alarm a = alarmMap.get(key);
							if (a == null) {
								alarmMap.put(key, alarm);
								return true;
							} else {
								// Minutes are whole and truncated. Alarms 90 seconds apart give n
								// = 1, which merges only when the window is at least 2. A new
								// alarm older than the cached one gives a negative n, which is
								// below any non-negative window.
								long n = (alarm.getFirstOccurTime().getTime() - a
										.getFirstOccurTime().getTime())
										/ 1000 / 60;
								if (n < rule.getMergeTimeWindow()) {
									// The stored copy is reloaded by id, so the update starts from
									// its current count. If it is gone, the new alarm takes over
									// the key and is passed on.
									a = AlarmStore.getAlarmById(a.getId());
									if(a == null){
										// 缓存中有此告警，但数据库中已没有
										alarmMap.put(key, alarm);
										return true;
									}
									log.debug("Merge Alarm {} to {}!", alarm, a);
									// The earlier alarm takes the new alarm's first time as its
									// last time, along with its content and grade, and gains one
									// occurrence.
									a.setLastOccurTime(alarm.getFirstOccurTime());
									a.setOccurTimes(a.getOccurTimes() + 1);
									a.setContent(alarm.getContent());
									a.setGrade(alarm.getGrade());
									onMergeAlarm(alarm, a.getId());
									eventManager.updateAlarmEvent(a);
									return false;
								} else {
									// Outside the window, the new alarm replaces the cache entry
									// and opens a new window.
									alarmMap.put(key, alarm);
									return true;
								}
							}
						}
					}
				}
			}
			}
		}
		
		return true;
	}
	
	/**
	 * Replaces the rule list with a fresh queue. MERGE_TIME_WINDOW must come back as BigDecimal
	 * and is truncated by intValue, while ID may be any type since String.valueOf is used.
	 */
	public static void initRuleList() {
		ruleList = new ConcurrentLinkedQueue<Rule>();
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = String.format("select * from TD_AVMON_MERGE_RULE");
		List<Map<String, Object>> list = jdbc.queryForList(sql);
		for (Map map : list) {
			Rule rule = new Rule();
			rule.setAlarmGrade((String)map.get("GRADE"));
			rule.setContent((String) map.get("CONTENT"));
			rule.setKpi((String)map.get("KPI"));
			rule.setMergeTimeWindow(((BigDecimal) map.get("MERGE_TIME_WINDOW")).intValue());
			rule.setMo((String) map.get("MO"));
			rule.setRuleId(String.valueOf(map.get("ID")));
			ruleList.add(rule);
		}
		log.info("{} Merge Rules Loaded.", ruleList.size());
	}
	
	/**
	 * 检查新告警是否跟已有告警的内容相同，且在同一时间窗口内，如果是，则可将进行合并。
	 * 
	 * @param alarm
	 * @param mergeTimeWindow
	 * @return 是否合并
	 * @throws Exception
	 */
	private boolean mergeAlarm(Alarm alarm, int mergeTimeWindow) throws Exception {
		//TODO:Optimize : alarmMapOfText = Map<MO_ID+content, Alarm>
		List<Alarm> list = AlarmStore.getActiveAlarmList(alarm.getMoId());
		// Takes the first active alarm of the same MO with exactly equal content that falls inside
		// the window. Unlike the keyed path, the earlier alarm's content is left unchanged.
		for (Alarm a : list) {
			if (a.getContent().equals(alarm.getContent())) {
				long n = (alarm.getFirstOccurTime().getTime() - a.getFirstOccurTime().getTime()) / 1000 / 60;
				if (n < mergeTimeWindow) {
					log.debug("Merge Alarm {} to {}!", alarm, a);
					
					a.setLastOccurTime(alarm.getFirstOccurTime());
					a.setOccurTimes(a.getOccurTimes() + 1);
					a.setGrade(alarm.getGrade());
					onMergeAlarm(alarm, a.getId());
					eventManager.updateAlarmEvent(a);
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * 当一个告警被合并到另一个告警时执行此方法
	 * @param alarm 被合并的告警
	 * @param mergedId  合并到此告警ID
	 */
	private void onMergeAlarm(Alarm alarm, String mergedId) {
		// With HBase, the link goes into a per-day table named by the yyyyMMdd of the merged
		// alarm's first occurrence, under row key moId.yyyyMMddHHmmss.alarmId. Errors there are
		// only logged, while exceptions from the SQL update propagate.
		if(Global.useHbase()) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdfAlarmTime = new SimpleDateFormat("yyyyMMddHHmmss");
			String tableName = "avmon_alarm_" + sdf.format(alarm.getFirstOccurTime());		
			try (HTable table = new HTable(configuration, tableName)) {
				
				String rowKey = String.format("%s.%s.%s", alarm.getMoId(), sdfAlarmTime.format(alarm.getFirstOccurTime()),alarm.getId());
				Put put = new Put(rowKey.getBytes());
				put.add("alarm".getBytes(), "merged_alarm_id".getBytes(), mergedId.getBytes());
				table.put(put);
			}catch(Exception e){
				log.error(AvmonUtils.fullErrorMessage(e));
			}
		}else{
			String sql = "update TF_AVMON_ALARM_ORIGINAL set merged_alarm_id=? where alarm_id=?";
			DBUtils.getJdbcTemplate().update(sql,new Object[]{mergedId,alarm.getId()});
		}
	}
	
	/**
	 * Scans the cache linearly by alarm id; only the first matching key is removed.
	 */
	public static void removeAlarmFromCache(Alarm alarm){
		for(String key : alarmMap.keySet()){
			Alarm a = alarmMap.get(key);
			if(a.getId().equals(alarm.getId())){
				alarmMap.remove(key);
				break;
			}
		}
	}
	
	@Override
	public boolean onCloseAlarmEvent(Alarm alarm) {
		removeAlarmFromCache(alarm);
		return true;
	}
	
	/**
	 * Loads the rules eagerly, replacing any list loaded lazily.
	 */
	@Override
	public void init() {
		initRuleList();
	}
	
	static Set moInitedSet = new ConcurrentHashSet();
	/**
	 * Runs once per MO id for the life of the process. ruleList must already be loaded, since it
	 * is iterated here without the lazy check.
	 */
	public void initForMo(String moId) {
		if(!moInitedSet.contains(moId)){
			moInitedSet.add(moId);
		}
		else{
			return;
		}
		log.debug("Init alarms for mo {} ...", moId);
		
		List<Alarm> list = AlarmStore.getActiveAlarmList(moId);
		for(Alarm alarm : list){
			for(Rule rule : ruleList){
				MO mo = MoCache.getMoById(alarm.getMoId());
				if(mo != null){
					if(     rule.getMoPattern().matcher(mo.getCaption()).matches()
							|| (mo.getAttr("ip") != null && rule.getMoPattern().matcher(mo.getAttr("ip")).matches())){
						
						if(rule.getAlarmGradePattern().matcher(String.valueOf(alarm.getGrade())).matches()){
							
							if(rule.getContentPattern().matcher(alarm.getContent()).matches()
									&& rule.getKpiPattern().matcher(StringUtil.dealNull(alarm.getKpiCode())).matches()){
								String key = alarm.getMoId() + "-" + rule.getRuleId() + "-" + alarm.getKpiCode()
										+ "-" + alarm.getInstance();
								// Seeds the same key that onNewAlarmEvent uses. When several
								// active alarms share a key, the last one in the list is kept.
								alarmMap.put(key, alarm);
							}
						}
					}
				}
			}
		}
		
		log.debug("Init alarms for mo {} Done.", moId);
	}
}
