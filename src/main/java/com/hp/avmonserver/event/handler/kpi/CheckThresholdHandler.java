/*
 * Checks each KPI event against threshold rules loaded from the TD_AVMON_KPI_THRESHOLD table and
 * raises at most one alarm per event. The rule list is loaded on the first event. For each
 * moId/kpiCode/instance key, the matching rules are then chosen level by level and cached in
 * ruleListMap. Each chosen rule's operator is applied to the event value, and a counter in
 * checkMap makes a rule count only after accumulateCount hits in a row. Of the levels that fired,
 * only the highest is checked against the hourly storm counter, built into an Alarm by makeAlarm
 * and handed to the event manager.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.KpiInfo;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.PatternUtils;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;
import com.hp.avmonserver.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 该类是通过指标值来判断是否超出对应的阙值
 *     <p/>
 *     如果没有阙值或者阙值配置信息不明确，不作任何处理
 */
public class CheckThresholdHandler extends KpiEventHandler {
    protected static Logger log = LoggerFactory.getLogger(CheckThresholdHandler.class);
    /**
     * Read from the "config" properties with a default of 100. It is the number of alarms one MO
     * and rule may raise within one clock hour before further alarms are held back.
     */
    public static int alarmStormThresholdPerHour = PropUtil.getInt("config", "alarm.storm.threshold.per.hour", 100);

    /**
     * Counts alarm attempts per "moId.ruleId" within the current hour of day, and clears all
     * counters at the first call after the hour changes. isAlarmStorm compares the count from
     * before this call with the limit. With a limit of 100, calls 1 to 100 see counts 0 to 99 and
     * return false, and the 101st call sees 100 and returns true.
     */
    static class AlarmStorm {
        private static Map<String, Integer> stormCounter = new ConcurrentHashMap<String, Integer>();
        private static int currentHour = 0;

        public static boolean isAlarmStorm(String moId, int ruleId) {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // The window is the clock hour, not a rolling sixty minutes, so counts from 10:59 are
            // dropped at 11:00.
            if (hour != currentHour) {
                currentHour = hour;
                stormCounter.clear();
            }
            String key = moId + "." + ruleId;
            Integer counter = stormCounter.get(key);
            // A new key starts from 0, so the stored count ends at 1 and this first call is never
            // a storm.
            if (counter == null) {
                stormCounter.put(key, 1);
                counter = 0;
            }
            // The count is stored even when the call returns true, so it keeps growing until the
            // hour changes.
            stormCounter.put(key, counter + 1);
            if (counter >= alarmStormThresholdPerHour) {
                return true;
            }
            return false;
        }
    }

    /**
     * 描述:(这个类用来描述指标阙值的规则属性)
     * <p/>
     */
    static class Rule {
        /**
         * One row of the threshold table. The three Pattern fields are compiled in the setters
         * from mo, instance and threshold, so each setter must run before its pattern is used.
         */
        int ruleId;
        String mo;
        String instance;
        String kpi;
        String threshold;
        int checkOptr;
        int accumulateCount;
        int alarmLevel;
        String content;
        Pattern moPattern;
        Pattern instancePattern;
        Pattern thresholdPattern;

        public int getRuleId() {
            return ruleId;
        }

        public void setRuleId(int ruleId) {
            this.ruleId = ruleId;
        }

        public String getMo() {
            return mo;
        }

        public void setMo(String mo) {
            this.mo = mo;
            if (mo.equals("*")) this.mo = ".*";
            this.moPattern = PatternUtils.compile(this.mo);
        }

        /**
         * 描述:(得到MO的正则表达式)
         *
         * @return
         */
        public Pattern getMoPattern() {
            return moPattern;
        }

        /**
         * 描述:(得到指标实例的Pattern)
         *
         * @return
         */
        public Pattern getInstancePattern() {
            return instancePattern;
        }

        public String getInstance() {
            return instance;
        }

        public void setInstance(String instance) {
            this.instance = instance;
            // Same wildcard handling as setMo; instancePattern is matched against the event
            // instance, or "All" when the instance is null.
            if (instance.equals("*")) this.instance = ".*";
            this.instancePattern = PatternUtils.compile(this.instance);
        }

        public String getKpi() {
            return kpi;
        }

        public void setKpi(String kpi) {
            this.kpi = kpi;
        }

        public String getThreshold() {
            return threshold;
        }

        /**
         * Parses the threshold on every call. A non-numeric threshold logs the rule and rethrows,
         * and the exception leaves onNewKpiEvent for a numeric KPI.
         */
        public double getDoubleThreshold() {
            try {
                return Double.valueOf(threshold);
            } catch (NumberFormatException e) {
                log.error("error kpi-threshold rule: {}", this);
                throw e;
            }
        }

        public void setThreshold(String threshold) {
            this.threshold = threshold;
            // The threshold is also compiled as a pattern for operator 6 even when the rule is
            // numeric; if compiling throws, initRuleList skips that row.
            this.thresholdPattern = PatternUtils.compile(threshold);
        }

        public Pattern getThresholdPattern() {
            return thresholdPattern;
        }

        public int getCheckOptr() {
            return checkOptr;
        }

        public void setCheckOptr(int checkOptr) {
            this.checkOptr = checkOptr;
        }

        public int getAccumulateCount() {
            return accumulateCount;
        }

        public void setAccumulateCount(int accumulateCount) {
            this.accumulateCount = accumulateCount;
        }

        public int getAlarmLevel() {
            return alarmLevel;
        }

        public void setAlarmLevel(int alarmLevel) {
            this.alarmLevel = alarmLevel;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return String.format("[Rule={id=%s,mo=%s,instance=%s,kpi=%s,threshold=%s}]",
                    ruleId, mo, instance, kpi, threshold);
        }
    }


    /**
     * 描述:(指标阙值的规则集合)
     */
    private static List<Rule> ruleList = null;
    /**
     * Maps "moId.kpiCode.instance" to that event's ordered rule list. It is filled lazily in
     * onNewKpiEvent and replaced as a whole by initRuleList.
     */
    private static Map<String, List> ruleListMap = null;
    /**
     * 描述:(指标阙值的累计计数集合)
     */
    private static Map<String, Integer> checkMap = new ConcurrentHashMap<String, Integer>();

    /**
     * (初始化指标阙值的规则集合)
     */
    public static void initRuleList() {
        // Both collections are replaced, so a reload also drops every cached per-event rule list.
        // checkMap is left alone, so streak counters carry over.
        ruleList = new ArrayList<Rule>();
        ruleListMap = new ConcurrentHashMap<String, List>();
        JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
        String sql = String.format("select * from TD_AVMON_KPI_THRESHOLD");
        List<Map<String, Object>> list = jdbc.queryForList(sql);
        for (Map map : list) {
            Rule rule = new Rule();
            rule.setRuleId(DBUtils.toInt(map.get("ID")));
            rule.setMo((String) map.get("MO"));
            rule.setKpi((String) map.get("KPI"));
            rule.setContent((String) map.get("CONTENT"));
            rule.setInstance((String) map.get("AMP_INSTANCE"));
            rule.setAccumulateCount(DBUtils.toInt(map.get("ACCUMULATE_COUNT")));
            rule.setAlarmLevel(DBUtils.toInt(map.get("ALARM_LEVEL")));
            /** 检查操作类型，0大于等于，1小于等于，2等于，3不等于，4包含，5不包含，6正则匹配 */
            rule.setCheckOptr(DBUtils.toInt(map.get("CHECK_OPTR")));
            //THRESHOLD同时会被编译为正则表达式
            try {
                // Set last so that a row whose threshold cannot be compiled is dropped before it
                // is added.
                rule.setThreshold((String) map.get("THRESHOLD"));
            } catch (Exception e) {
                //如果无法处理，则放弃该配置。
                log.debug("The THRESHOLD is error data ,please check the setting value!");
                e.printStackTrace();
                continue;
            }

            ruleList.add(rule);
        }
        // The logged count is the number of rows read, including rows skipped above.
        log.debug("ThresholdRule {} loaded.", list.size());
    }

    /**
     * Lock for the lazy load below. A boxed 1 comes from the Integer cache, so every handler
     * instance locks the same object.
     */
    private Integer ruleListLock = 1;

    /**
     * 描述:(通过指标值来检测是否超出对应的阙值)
     * <p/>
     *
     * @param event
     * @return true表示还需要继续执行后续的事件handler
     * @throws Exception
     */
    @Override
    public boolean onNewKpiEvent(KpiEvent event) throws Exception {
        // init rule list on the fly.
        synchronized (ruleListLock) {
            // ruleList is null only before the first load. Checking it inside the lock means
            // concurrent first events load the rules once.
            if (ruleList == null) {
                initRuleList();
            }
        }

        // An event with an unknown KPI code is passed on unchecked. Returning true lets later
        // handlers still run.
        KpiInfo kpiInfo = AmpCache.getKpiInfo(event.getKpiCode());
        if (kpiInfo == null) {
            log.debug("not found kpiinfo for this event {},{}", event.getAmpId(), event.getKpiCode());
            return true;
        }

        // Indexed by the clamped alarm level, 0 to 5. levelAlarm marks a level whose rule reached
        // its accumulate count, and violateRules keeps the last such rule at that level.
        boolean[] levelAlarm = new boolean[6];
        Rule[] violateRules = new Rule[6];

        MO mo = MoCache.getMoById(event.getMoId());
        String instance = event.getInstance();
        // "All" is used only for pattern matching. The cache key and counter key below use
        // event.getInstance() as it is.
        if (instance == null) {
            instance = "All";
        }

        // Without a cached MO no rule is checked, nothing is marked, and the method just returns
        // true.
        if (mo != null) {
            List<Rule> rules = ruleListMap.get(event.getMoId() + "." + event.getKpiCode() + "." + event.getInstance());
            if (rules == null) {
                rules = new LinkedList<Rule>();
                /** 根据alarmLevel进行顺序加入集合 */
                for (int i = 1; i <= 5; i++) {
                    List<Rule> levelRules = new LinkedList<Rule>();
                    /** 第一次循环条件:mo 是具体的,但是instance 是泛匹配的 */
                    for (Rule rule : ruleList) {
                        if (rule.getAlarmLevel() == i && rule.getKpi().equals(event.getKpiCode())
                                && (rule.getMo().equals(mo.getCaption()) || rule.getMo().equals(mo.getAttr("ip")))
                                && rule.getInstancePattern().matcher(instance).matches()) {
                            levelRules.add(rule);
                        }
                    }
                    /**第二次循环条件(当levelRules的集合的size为0):mo,instance 是泛匹配的,但mo不是.*  */
                    if (levelRules.size() == 0) {
                        for (Rule rule : ruleList) {
                            // Tier 2 applies MO patterns other than the ".*" wildcard, tried
                            // against caption and ip.
                            if (rule.getAlarmLevel() == i && rule.getKpi().equals(event.getKpiCode())
                                    && !rule.getMo().equals(".*")
                                    && ((mo.getCaption() != null && rule.getMoPattern().matcher(mo.getCaption()).matches()) || (mo.getAttr("ip") != null && rule
                                    .getMoPattern().matcher(mo.getAttr("ip")).matches()))
                                    && rule.getInstancePattern().matcher(instance).matches()) {
                                levelRules.add(rule);
                            }
                        }
                    }
                    /**第三次循环条件(当levelRules的集合的size为0):mo,instance 是泛匹配的,包括.*  */
                    if (levelRules.size() == 0) {
                        for (Rule rule : ruleList) {
                            // Tier 3 also admits ".*". Since every other pattern rule was already
                            // tried in tier 2, in effect only wildcard rules are added here.
                            if (rule.getAlarmLevel() == i && rule.getKpi().equals(event.getKpiCode())
                                    && ((mo.getCaption() != null && rule.getMoPattern().matcher(mo.getCaption()).matches()) || (mo.getAttr("ip") != null && rule
                                    .getMoPattern().matcher(mo.getAttr("ip")).matches()))
                                    && rule.getInstancePattern().matcher(instance).matches()) {
                                levelRules.add(rule);
                            }
                        }
                    }
                    rules.addAll(levelRules);

                }

                // Cached until the next initRuleList, so later changes to the MO's caption or ip
                // do not change the chosen rules.
                ruleListMap.put(event.getMoId() + "." + event.getKpiCode() + "." + event.getInstance(), rules);
            }
            for (Rule rule : rules) {
                boolean exceedThreshold = false;
                int optr = rule.getCheckOptr();
                double doubleValue = 0;
                /** 这里判断的指标阙值之间比较的操作 */
                if (kpiInfo.getDataType() == Constrains.KPI_DATA_TYPE_NUMBER) {
                    doubleValue = event.getNumValue();
                    if (optr == 0 && doubleValue >= rule.getDoubleThreshold()) {
                        exceedThreshold = true;
                    }
                    if (optr == 1 && doubleValue <= rule.getDoubleThreshold()) {
                        exceedThreshold = true;
                    }
                    if (optr == 2 && doubleValue == rule.getDoubleThreshold()) {
                        exceedThreshold = true;
                    }
                    if (optr == 3 && doubleValue != rule.getDoubleThreshold()) {
                        exceedThreshold = true;
                    }
                } else {
                    if (optr == 2 && rule.getThreshold().equals(event.getValue())) {
                        exceedThreshold = true;
                    }
                    if (optr == 3 && !rule.getThreshold().equals(event.getValue())) {
                        exceedThreshold = true;
                    }
                    if (optr == 4 && event.getValue().indexOf(rule.getThreshold()) >= 0) {
                        exceedThreshold = true;
                    }
                    if (optr == 5 && event.getValue().indexOf(rule.getThreshold()) < 0) {
                        exceedThreshold = true;
                    }
                    if (optr == 6 && rule.getThresholdPattern().matcher(event.getValue()).matches()) {
                        exceedThreshold = true;
                    }
                }

                /**  累计计数器的键 */
                String key = event.getMoId() + "." + event.getAmpInstId() + "." + event.getKpiCode() + "." + rule.getAlarmLevel() + "." + event.getInstance() + "." + rule.getRuleId();
                // The counter key joins moId, amp instance, kpi, level, instance and rule id, so
                // each rule keeps a separate streak per source.
                if (exceedThreshold) {

                    // The event records the highest level crossed, even before that rule's
                    // accumulate count is reached. Rules run in ascending level, so a higher hit
                    // overwrites the threshold and description.
                    if (event.getThresholdLevel() < rule.getAlarmLevel()) {
                        event.setThresholdLevel(rule.getAlarmLevel());
                        event.setThreshold(rule.getThreshold());
                        event.setDescription(PropUtil.getString("string", "kpi.handler.exceedthreshold") + event.getThreshold());
                    }
                    /** 连续超过阙值达到指定次数才触发告警 */
                    Integer counter = checkMap.get(key);
                    int n = 0;
                    if (counter != null) {
                        n = counter;
                    }
                    n++;
                    // With accumulateCount 3, the first two hits store 1 and 2, and the third
                    // reaches 3, clears the key and marks the level; the next alarm needs three
                    // more hits. A count of 0 or 1 fires on the first hit.
                    if (n >= rule.getAccumulateCount()) {
                        checkMap.remove(key);
                        int level = rule.getAlarmLevel();
                        // Clamps the level into the array range. A level-0 mark is kept, but the
                        // scan below only looks at levels 5 down to 1.
                        if (level < 0) level = 0;
                        if (level > 5) level = 5;
                        levelAlarm[level] = true;
                        violateRules[level] = rule;
                    } else checkMap.put(key, n);
                } else {
                    /**如果是正常的值，则说明可能是一次偶发的情况，还原计数器 */
                    checkMap.remove(key);
                }
            } //forEachRule
        }
        /**对每一个指标都会触发多个级别的阙值，但对于同一指标针对同一阙值规则，只允许发出唯一的严重级别最高的警告 */
        for (int i = 5; i > 0; i--) {
            // Only the highest marked level is considered. If it hits the storm limit, the loop
            // ends with no alarm rather than falling back to a lower level.
            if (levelAlarm[i]) {
                if (AlarmStorm.isAlarmStorm(event.getMoId(), violateRules[i].getRuleId())) {
                    log.warn("Reach alarm storm ({},{}), prevent new alarm generation.", event.getMoId(), violateRules[i].getRuleId());
                    AlarmLog.getLogger().warn("Reach alarm storm ({},{}), prevent new alarm generation.", event.getMoId(), violateRules[i].getRuleId());
                    break;
                }

                Alarm alarm = makeAlarm(event, violateRules[i]);
                // makeAlarm returns null when the MO is missing or building fails. The scan then
                // stops without raising anything.
                if (alarm == null) break;
                this.getEventManager().newAlarmEvent(alarm);
                /**填充指标事件里面的alarmId */
                event.setAlarmId(alarm.getId());
                /**一个指标事件只发uniq的阙值告警 */
                break;
            }
        }

        return true;
    }

    /**
     * 指标达到了阙值规则后就生成一个新的告警
     *
     * @param event
     */
    private Alarm makeAlarm(KpiEvent event, Rule rule) {
        // The MO is read again because its caption and attributes fill the placeholders.
        MO mo = MoCache.getMoById(event.getMoId());
        Alarm alarm = new Alarm();
        try {
            if (mo == null) {
                log.debug("makeAlarmBegin ,but mo is null, please check!{}", event.getKpiCode());
                return null;
            }
            alarm.setId(UUID.randomUUID().toString());
            String content = rule.getContent();
            // Blank content, or the literal text "null", falls back to the default text from the
            // "string" properties.
            if (content == null || content.trim().equals("") || content.equals("null")) {
                content = PropUtil.getString("string", "kpi.handler.defaultalarmcontent");
            }
            String kpiName = event.getKpiCode();
            KpiInfo kpiInfo = AmpCache.getKpiInfo(event.getKpiCode());
            if (kpiInfo != null) {
                kpiName = kpiInfo.getName();
            } else {
                log.error("KPI Code ({}) cannot found in cache!", event.getKpiCode());
            }
            //把mo属性等替换进内容中的占位符
            if (mo.getAttr("hostName") != null) {
                // Fixed placeholders are replaced first, then every MO attribute as
                // {UPPERCASENAME}. A placeholder whose value is null stays in the text, except
                // {BIZSYSTEM}, which becomes "(NA)", and {PATH} and {INSTANCE}, which go through
                // dealNull.
                content = content.replace("{HOSTNAME}", mo.getAttr("hostName"));
            }
            if (mo.getAttr("ip") != null) {
                content = content.replace("{IP}", mo.getAttr("ip"));
            }
            if (kpiName != null) {
                content = content.replace("{KPI}", kpiName);
            }
            content = content.replace("{PATH}", StringUtil.dealNull(event.getInstance()));
            content = content.replace("{INSTANCE}", StringUtil.dealNull(event.getInstance()));
            if (event.getStrValue() != null) {
                content = content.replace("{VALUE}", event.getStrValue());
            }
            if (rule.getThreshold() != null) {
                content = content.replace("{THRESHOLD}", rule.getThreshold());
            }
            if (mo.getCaption() != null) {
                content = content.replace("{NODENAME}", mo.getCaption());
            }
            if (mo.getMoId() != null) {
                content = content.replace("{NODEKEY}", mo.getMoId());
            }
            if (mo.getAttr("businessSystem") != null) {
                content = content.replace("{BIZSYSTEM}", mo.getAttr("businessSystem"));
            } else {
                content = content.replaceAll("\\{BIZSYSTEM\\}", "(NA)");
            }
            // Catches any attribute not named above; for example, attribute "os" fills "{OS}".
            for (String attrName : mo.getAttr().keySet()) {
                String attrValue = mo.getAttr(attrName);
                if (attrValue == null) attrValue = "";
                content = content.replace("{" + attrName.toUpperCase() + "}", attrValue);
            }

            alarm.setOriginalContent(content);
            alarm.setContent(content);
            // The grade is the rule's own level, not the clamped index used in onNewKpiEvent.
            alarm.setGrade(rule.getAlarmLevel());
            alarm.setMoId(event.getMoId());
            alarm.setFirstOccurTime(event.getKpiTime());
            alarm.setLastOccurTime(event.getKpiTime());
            alarm.setKpiCode(event.getKpiCode());
            alarm.setOccurTimes(1);
            alarm.setTitle(kpiInfo.getCaption());
            alarm.setStatus(0);
            alarm.setKpiCode(event.getKpiCode());
            alarm.setInstance(event.getInstance());
            alarm.setSource(Global.getAvmonServerId());
            alarm.setSolutionType("KPI-Threshold");
            return alarm;
        } catch (Exception e) {
            log.error("Make alarm error$kpicode:" + event.getKpiCode() + "#message:" + e.getMessage());
            e.printStackTrace();

        }
        // This is reached only after an exception, and a half-built alarm is not raised.
        return null;
    }

    /**
     * 描述:(这个方法是返回当前的指标集合)
     * <p/>
     *
     * @return
     */
    public static Object dumpRuleList() {
        String out = "Threshold Rules List:\n\r";
        // Loads the rules if no event has loaded them yet; this call does not take ruleListLock.
        if (ruleList == null) {
            initRuleList();
        }
        for (Rule rule : ruleList) {
            // Each rule is printed with Rule.toString, one per "\n\r"-ended line.
            out += rule + "\n\r";
        }
        return out;
    }
}
