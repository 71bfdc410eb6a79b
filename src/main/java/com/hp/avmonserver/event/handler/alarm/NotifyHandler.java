/*
 * Turns each new alarm into queued SMS and email notifications by inserting rows into
 * TF_AVMON_NOTIFY; nothing is sent directly here. Notification rules and the view-to-MO map are
 * loaded from the database into static fields on the first new alarm. Each alarm is then checked
 * against every enabled rule for view membership and grade, and sendSms and sendEmail fill their
 * templates with MO attributes and alarm text. Update and close events are accepted without any
 * notification.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class NotifyHandler extends AlarmEventHandler{

	

	
	/**
	 * Read once at class load; a missing or empty value makes sendSms fall back to its built-in
	 * template.
	 */
	private static String alarmSmsTemplate = PropUtil.getString("config", "alarm.sms.template");
	private static String alarmEmailTitleTemplate = PropUtil.getString("config", "alarm.email.title.template");	
	private static String alarmEmailContentTemplate=null;
	/**
	 * Caps the alarm text substituted into {CONTENT} for SMS only; email text is not cut.
	 */
	private static int maxContentLength =  PropUtil.getInt("config", "alarm.sms.max.body.length");


	/**
	 * Reads the email body template from the classpath line by line, ending each line with a
	 * newline, into a static field, so each new instance reloads and replaces it. If the resource
	 * cannot be read, the error is logged and the template may stay null or be partly filled;
	 * sendEmail falls back to its default template only when it is null or empty.
	 */
	public NotifyHandler()
	{
		try {
			InputStream in = SubscribeAlarmHandler.class.getResourceAsStream("/alarm-email-content.template");
			
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s;
			alarmEmailContentTemplate="";
			while((s=br.readLine())!=null)
			{
				alarmEmailContentTemplate+=s+"\n";
			}
			
		} catch (Exception e) {
			log.error(AvmonUtils.fullErrorMessage(e));
		}
	}
	
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate; 
	protected static Logger log = AlarmLog.getLogger();
	
	private String charset;


	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * One notification rule joined with its user's mobile number and email. Flag fields hold 1 for
	 * on; enableFlag 0 skips the rule, and smsRecvTime 1 limits SMS to working hours.
	 */
	static class Rule
	{
		String phoneNo;
		String email;
		String userId;
		String viewId;
		int alarmLevel1;
		int alarmLevel2;
		int alarmLevel3;
		int alarmLevel4;
		int alarmLevel5;
		int emailFlag;
		int smsFlag;
		int maxSmsPerDay;
		int enableFlag;	
		int smsRecvTime;	
		public String getEmail() {
			return email;
		}
		public void setEmail(String email) {
			this.email = email;
		}
		public String getPhoneNo() {
			return phoneNo;
		}
		public void setPhoneNo(String phoneNo) {
			this.phoneNo = phoneNo;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
		public String getViewId() {
			return viewId;
		}
		public void setViewId(String viewId) {
			this.viewId = viewId;
		}
		public int getAlarmLevel1() {
			return alarmLevel1;
		}
		public void setAlarmLevel1(int alarmLevel1) {
			this.alarmLevel1 = alarmLevel1;
		}
		public int getAlarmLevel2() {
			return alarmLevel2;
		}
		public void setAlarmLevel2(int alarmLevel2) {
			this.alarmLevel2 = alarmLevel2;
		}
		public int getAlarmLevel3() {
			return alarmLevel3;
		}
		public void setAlarmLevel3(int alarmLevel3) {
			this.alarmLevel3 = alarmLevel3;
		}
		public int getAlarmLevel4() {
			return alarmLevel4;
		}
		public void setAlarmLevel4(int alarmLevel4) {
			this.alarmLevel4 = alarmLevel4;
		}
		public int getAlarmLevel5() {
			return alarmLevel5;
		}
		public void setAlarmLevel5(int alarmLevel5) {
			this.alarmLevel5 = alarmLevel5;
		}
		public int getEmailFlag() {
			return emailFlag;
		}
		public void setEmailFlag(int emailFlag) {
			this.emailFlag = emailFlag;
		}
		public int getSmsFlag() {
			return smsFlag;
		}
		public void setSmsFlag(int smsFlag) {
			this.smsFlag = smsFlag;
		}
		public int getMaxSmsPerDay() {
			return maxSmsPerDay;
		}
		public void setMaxSmsPerDay(int maxSmsPerDay) {
			this.maxSmsPerDay = maxSmsPerDay;
		}
		public int getEnableFlag() {
			return enableFlag;
		}
		public void setEnableFlag(int enableFlag) {
			this.enableFlag = enableFlag;
		}	
		public int getSmsRecvTime() {
			return smsRecvTime;
		}
		public void setSmsRecvTime(int smsRecvTime) {
			this.smsRecvTime = smsRecvTime;
		}
		/**
		 * Grades 1 to 5 map to the flags of the same number; any other grade, such as 0 or 6,
		 * returns false. Example: grade 3 with alarmLevel3 = 1 returns true.
		 */
		public boolean isNotifyLevel(int alarmLevel)
		{
			if (alarmLevel == 1 && alarmLevel1==1)
				return true;
			if (alarmLevel == 2 && alarmLevel2==1)
				return true;	
			if (alarmLevel == 3 && alarmLevel3==1)
				return true;	
			if (alarmLevel == 4 && alarmLevel4==1)
				return true;		
			if (alarmLevel == 5 && alarmLevel5==1)
				return true;	
			return false;		
		}
	}
	/**
	 * Null until the first new alarm triggers initRuleList; after that it changes only when
	 * initRuleList is called again.
	 */
	private static ConcurrentLinkedQueue<Rule> ruleList=null;
	/**
	 * Keys are "viewId.moId" built from STG_AVMON_ALARM_VIEW_MO_MAP; only the presence of a key is
	 * checked.
	 */
	private static Map moViewMap=null;
	private static Integer ruleListLock=0;
	@Override
	public boolean onNewAlarmEvent(Alarm e)throws Exception
	{
		log.debug("Prepare Send SMS "+e);
		// The lock makes concurrent first alarms load the rules once. If initRuleList throws,
		// ruleList stays null and the exception leaves this method, so the next alarm tries again.
		synchronized (ruleListLock ) {
			if (ruleList==null)
				initRuleList();
		}
		
		if (ruleList.size()==0)
		{
			log.debug( "SMS Rule is empty!");
		}
		
		boolean sentSmsFlag=false;
		boolean sentEmailFlag=false;
		//1. 遍历rule list，找到匹配的rule
		Iterator<Rule> it= ruleList.iterator();
		while (it.hasNext())
		{
			Rule r = it.next();
			if (r.getEnableFlag()==0)
				continue;//尽快退出
			//1.1 判断view是否匹配
			String key = r.getViewId()+"."+e.getMoId();
			// A rule matches when the MO is mapped into the rule's view, or when the view id
			// equals the MO id itself, so a rule can target a single MO. Example: view "V1" and MO
			// "M7" match if the key "V1.M7" was loaded.
			if (moViewMap.get(key)==null && !r.getViewId().equals(e.getMoId()))
				continue; 
			//1.2 判断级别是否匹配
			if (r.isNotifyLevel(e.getGrade() ))
			{
				//1.3 发送短信
				if (r.getSmsFlag()==1)
				{
					// sendSms returns false for quiet hours or the daily limit, but that result is
					// not checked, so the flag only records that a matching rule asked for SMS.
					sendSms(r,e);
					log.debug("send sms ok for alarm {}",e);
					sentSmsFlag = true;
				}else
					log.debug("Sms Flag not set for this rule {}",r);
				
				//1.4 发送邮件
				if (r.getEmailFlag()==1)
				{
					sendEmail(r,e);
					log.debug("send Email ok for alarm {}",e);
					sentEmailFlag = true;
				}
				else
					log.debug("Email Flag not set for this rule {}",r);
			}
			else
				log.debug("Notify Level not matched for rule {} and alarm {}",r,e);
		}
		if (!sentSmsFlag)
			log.debug( "No SMS Rule for alarm "+e);
		if (!sentEmailFlag)
			log.debug( "No Email Rule for alarm "+e);
		// True once all rules are processed; a database error from either send leaves as an
		// exception instead.
		return true;
	}

	@Override
	public boolean onUpdateAlarmEvent(Alarm e)
	{
		return true;		
	}


	@Override
	public boolean onCloseAlarmEvent(Alarm e) {
		return true;
	}	
	
	/**
	 * Queues one SMS row (message_type 0, send_flag 0) for the rule's phone number. It returns
	 * false without writing when the time window or the daily limit blocks it.
	 */
	private boolean sendSms(Rule r, Alarm a)
	{
		String sql;
		//判断接收时段
		if(r.getSmsRecvTime()==1)//早9晚7
		{
			Date now = new Date();
			// Uses the server's local hour. Hours 9 through 18 pass, so 18:59 is sent, while 19:00
			// and 08:59 are dropped.
			int n=now.getHours();
			if (n<9 || n>18){
				log.warn("Ignore SMS Sending for not working time {},{}.",r.getPhoneNo(),a.getContent() );
				return false;
			}
		}
		//1. 检查短信数量，判断是否超过限额
		sql = "select count(1) from TF_AVMON_NOTIFY where phone_no=? and nvl(sent_time,create_time) between to_date(to_char(sysdate,'yyyy-mm-dd'),'yyyy-mm-dd') and to_date(to_char(sysdate,'yyyy-mm-dd')||' 23:59:59','yyyy-mm-dd hh24:mi:ss')";
		
		// Both queries count rows for this phone number sent today or queued today and not sent yet.
		if (DBUtils.isPostgres())
			sql = "select count(1) from TF_AVMON_NOTIFY where phone_no=? and coalesce(sent_time,create_time) >=date_trunc('day',now())";

		
		int n = jdbcTemplate.queryForInt(sql,new Object[]{r.getPhoneNo()});
		// A message is refused only when today's count already exceeds the limit: with a limit of
		// 5, a count of 5 still passes and a sixth row is queued.
		if (n>r.getMaxSmsPerDay()){
			log.warn("Exceed max SMS limits {},{}.",r.getPhoneNo(),a.getContent() );
			return false;
		}
		
		//1. 组装消息内容
		String content = alarmSmsTemplate;
		if (content==null || content.equals(""))
			content = "Device:{HOSTNAME}({IP}),{CONTENT},{ALARMTIME}";
		
		SimpleDateFormat sdf = new SimpleDateFormat("[MM/dd HH:mm]");
		
		//1.1 提取hostname和ip
		String id = a.getId()+r.getPhoneNo();
		if (id.length()>50)
			id = id.substring(0,50);
		// The MO must be in the cache; its hostName and ip attributes become empty strings when
		// absent.
		MO mo = MoCache.getMoById(a.getMoId());
		String hostName = mo.getAttr("hostName");
		hostName = (hostName==null?"":hostName);
		String ip = mo.getAttr("ip");
		ip = (ip==null?"":ip);
		// Values go in as they are, '$' and '\' included.
		content = content.replace("{HOSTNAME}", hostName);
		content = content.replace("{IP}", ip);
		content = content.replace("{ALARMTIME}", sdf.format(new Date()));
		

		
		//1.2 替换内容
		String t = a.getContent();
		// Example: with a limit of 60, an 80-character text becomes its first 60 characters plus
		// "...", 63 in all.
		if (t.length()>maxContentLength)
		{
			t = t.substring(0,maxContentLength);
			t+="...";
		}
		content = content.replace("{CONTENT}", t);
		
		//1.3 替换MO属性
		Iterator<String> it = mo.getAttr().keySet().iterator();
		while (it.hasNext())
		{
			String attrName= it.next();
			String attrValue = mo.getAttr(attrName);
			if (attrValue==null)
				attrValue = "";
			content = content.replace("{"+attrName+"}", attrValue);
		}
		
		
		//2. 生成SMS消息
		sql = "insert into TF_AVMON_NOTIFY(phone_no,content,create_time,plan_send_time,alarm_id,send_flag,message_type,title,id) values(?,?,?,?,?,?,?,?,?)";
		jdbcTemplate.update( sql,new Object[] {r.getPhoneNo(),content,new Date(),new Date(),a.getId(),0,0,a.getTitle(),id});
		return true;
	}
	/**
	 * Builds the email body the same way as sendSms and queues one row with message_type 1,
	 * storing the email address in phone_no. No hour window or daily limit applies, and the id is
	 * cut to 100 characters instead of 50.
	 */
	private boolean sendEmail(Rule r,Alarm a)
	{
		String sql;
		
		//1. 组装消息内容
		String content = alarmEmailContentTemplate;
		if (content==null || content.equals(""))
			content = "Device:{HOSTNAME}({IP}),{CONTENT},{ALARMTIME}";
		
		SimpleDateFormat sdf = new SimpleDateFormat("[MM/dd HH:mm]");
		
		//1.1 提取hostname和ip
		String id = a.getId()+r.getEmail();
		if (id.length()>100)
			id = id.substring(0,100);
		MO mo = MoCache.getMoById(a.getMoId());
		String hostName = mo.getAttr("hostName");
		hostName = (hostName==null?"":hostName);
		String ip = mo.getAttr("ip");
		ip = (ip==null?"":ip);
		content = content.replace("{HOSTNAME}", hostName);
		content = content.replace("{IP}", ip);
		content = content.replace("{ALARMTIME}", sdf.format(new Date()));
				
		//1.2 替换内容
		String t = a.getContent();
		content = content.replace("{CONTENT}", t);
		//1.3 替换告警级别
		content = content.replace("{GRADE}", String.valueOf( a.getGrade()  ) );
		//1.3 替换MO属性
		Iterator<String> it = mo.getAttr().keySet().iterator();
		while (it.hasNext())
		{
			String attrName= it.next();
			String attrValue = mo.getAttr(attrName);
			if (attrValue==null)
				attrValue = "";
			// Attribute names are upper-cased here, so the email template must use tokens such as
			// {HOSTNAME}; SMS tokens keep the attribute's own case.
			content = content.replace("{"+attrName.toUpperCase()+"}", attrValue);
		}
		//2. 生成EMAIL消息
		//单引号改成双引号
		content = content.replaceAll("'", "\"");
		sql = "insert into TF_AVMON_NOTIFY(phone_no,content,create_time,plan_send_time,alarm_id,send_flag,message_type,title,id) values(?,?,?,?,?,0,1,?,?)";
		jdbcTemplate.update( sql,new Object[] {r.getEmail(),content,new Date(),new Date(),a.getId(),a.getTitle(),id});

		return true;
	}
	/**
	 * Builds a fresh rule queue and view map from the database and swaps them into the static
	 * fields. It takes the JdbcTemplate from the Spring container because a static method cannot
	 * use the injected field.
	 */
	public static void initRuleList()
	{
		ConcurrentLinkedQueue<Rule> rules = new ConcurrentLinkedQueue<Rule>();
		JdbcTemplate jdbc = (JdbcTemplate)SpringContainer.getBean("jdbcTemplate");
		// Joins each rule with PORTAL_USERS on user_id, so a rule whose user has no row there is
		// not loaded.
		String sql = String.format("select a.*,b.mobile,b.email from Td_AVMON_NOTIFY_RULE a,PORTAL_USERS b where a.user_id=b.user_id");
		List l = jdbc.queryForList(sql);
		for (Iterator it = l.iterator(); it.hasNext();) 
		{
			// Columns are looked up by upper-case name; DBUtils.toInt converts the numeric ones.
			Map map = (Map) it.next();		
			
			Rule r = new Rule();
			r.setAlarmLevel1(DBUtils.toInt( map.get("ALARM_LEVEL1") ));
			r.setAlarmLevel2(DBUtils.toInt( map.get("ALARM_LEVEL2") ));
			r.setAlarmLevel3(DBUtils.toInt( map.get("ALARM_LEVEL3") ));
			r.setAlarmLevel4(DBUtils.toInt( map.get("ALARM_LEVEL4") ));
			r.setAlarmLevel5(DBUtils.toInt( map.get("ALARM_LEVEL5") ));
		    	
			r.setEmailFlag(DBUtils.toInt(  map.get("EMAIL_FLAG")  ));
			r.setSmsFlag(DBUtils.toInt(  map.get("SMS_FLAG")  ));
			r.setSmsRecvTime(DBUtils.toInt(  map.get("SMS_RECV_TIME")  ));
			r.setMaxSmsPerDay(DBUtils.toInt(  map.get("MAX_SMS_PER_DAY")  ));
			r.setUserId((String)map.get("USER_ID")  );
			r.setViewId((String)map.get("VIEW_ID")  );
			r.setPhoneNo((String)map.get("MOBILE")  );
			r.setEmail((String)map.get("EMAIL")  );
			r.setEnableFlag(DBUtils.toInt(  map.get("ENABLE_FLAG")  ));
			rules.add(r);	
		}
		
		//反向映射，用于判断moId是否在某个VIEW里
		moViewMap = new ConcurrentHashMap();
		sql = "select * from STG_AVMON_ALARM_VIEW_MO_MAP";
		l = jdbc.queryForList(sql);
		for (Iterator it = l.iterator(); it.hasNext();) 
		{
			Map map = (Map) it.next();		
			String key=map.get("VIEW_ID")+"."+map.get("MO_ID");
			// The value is never read; any mapping row is enough to place the MO in the view.
			moViewMap.put(key,new Integer(1));
		}		
		// set last, so a query that fails leaves the rules to load again on the next alarm
		ruleList = rules;
		log.info("{} Notify Rules Loaded.",ruleList.size() );
	}

}
