/*
 * Rewrites the content of a new alarm using the first rule from TD_AVMON_TRANSLATE_RULE whose MO
 * pattern and content pattern both match. initRuleList loads the rules when a call finds none
 * loaded. Each Rule turns its (n) markers into capture groups, and onNewAlarmEvent copies the
 * captured words into the translated text. Alarms that match no rule keep their content, and true
 * is returned either way.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.utils.PatternUtils;
import com.hp.avmonserver.utils.SpringContainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 根据配置规则转换Trap Alarm的信息
 * 表：TD_AVMON_TRANSLATE_RULE
 * 
 */
public class TranslateHandler extends AlarmEventHandler{

	static class Rule {
		String mo;  //MO名称或IP的正则，*表示全部
		String content; // 其中的(n)被替换为捕获组(\w+)
		String translatedContent; //其中的(n)被替换为content中第n个捕获组的内容
		Pattern contentPattern;
		Pattern moPattern;

		public String getMo() {
			return mo;
		}
		public void setMo(String mo) {
			this.mo = mo;
			// "*" becomes ".*", so the rule accepts any caption or IP.
			if(mo.equals("*")) this.mo=".*"; 
			moPattern = PatternUtils.compile(this.mo);
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			// Each single digit in parentheses becomes a word capture, so "link (1) down on (2)"
			// becomes "link (\w+) down on (\w+)". The digit itself is dropped, so groups are
			// numbered by position.
			this.content = content.replaceAll("\\(\\d\\)", "(\\\\w+)");
			contentPattern = PatternUtils.compile(this.content);
		}
		public String getTranslatedContent() {
			return translatedContent;
		}
		public void setTranslatedContent(String translatedContent) {
			this.translatedContent = translatedContent;
		}
		public Pattern getContentPattern() {
			return contentPattern;
		}
		public void setContentPattern(Pattern contentPattern) {
			this.contentPattern = contentPattern;
		}
		public Pattern getMoPattern() {
			return moPattern;
		}
		public void setMoPattern(Pattern moPattern) {
			this.moPattern = moPattern;
		}
		
	}

	private static ConcurrentLinkedQueue<Rule> ruleList = null;
	private static Integer ruleListLock = 0;
	
	/**
	 * 新产生的告警
	 */
	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		// Rules load on the first call, and the queue is read without the lock after that.
		synchronized(ruleListLock){
			if(ruleList == null) initRuleList();
		}

		for(Rule rule : ruleList){
			MO mo = MoCache.getMoById(alarm.getMoId());
			if(mo == null) continue;
			
			// Matching uses the original content, so translation always starts from the received
			// text rather than the current content.
			Matcher mContent = rule.getContentPattern().matcher(alarm.getOriginalContent());
			
			// The MO pattern must match the whole caption or the whole ip attribute.
			if(  (mo.getCaption() != null && rule.getMoPattern().matcher(mo.getCaption()).matches()) ||
				 (mo.getAttr("ip") != null && rule.getMoPattern().matcher(mo.getAttr("ip")).matches() ) )
			{
				if(mContent.matches() ){
					
					if(mContent.groupCount() >= 1 ){
						Pattern transContentP = PatternUtils.compile("\\((\\d)\\)");
						Matcher mTransContent = transContentP.matcher(rule.getTranslatedContent());
						StringBuffer temp = new StringBuffer();
						// Each (n) in the translated text takes group n of the content match. With
						// content "link eth0 down on sw1", the text "Port (1) of (2)" becomes
						// "Port eth0 of sw1". Groups hold only word characters, so
						// appendReplacement meets no $ or \ in them.
						while(mTransContent.find()){
							mTransContent.appendReplacement(temp, mContent.group(Integer.parseInt(mTransContent.group(1))));
						}
						mTransContent.appendTail(temp);
						alarm.setContent(temp.toString());
					}else{
						alarm.setContent(rule.getTranslatedContent());
					}
					
					log.debug("Translate Alarm ({}) -> ({})",alarm.getOriginalContent(),alarm.getContent());
					
					// The first rule that matches ends the search.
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
		// Rules are kept in the order the query returns them, and that order decides which rule
		// wins. MO and CONTENT must be non-null, because their setters call methods on them.
		ruleList =new ConcurrentLinkedQueue<Rule>();
		
		JdbcTemplate jdbc = (JdbcTemplate) SpringContainer.getBean("jdbcTemplate");
		String sql = String.format("select * from TD_AVMON_TRANSLATE_RULE");
		
		List<Map<String,Object>> list = jdbc.queryForList(sql);
		
		for(Map map : list){
			Rule rule = new Rule();
			rule.setMo((String) map.get("MO"));
			rule.setContent((String) map.get("CONTENT"));
			rule.setTranslatedContent( (String) map.get("TRANSLATED_CONTENT"));

			ruleList.add(rule);
		}

	}
}
