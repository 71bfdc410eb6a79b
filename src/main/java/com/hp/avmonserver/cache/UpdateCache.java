/*
 * Keeps in-memory caches and alarm/KPI rule lists in step with database tables by fingerprinting
 * those tables. Each getMD5_ method reads one table in a fixed order, joins chosen columns into a
 * delimited string and hashes it with MD5Util. The static cacheMap holds the last accepted hash
 * for each table. initCache seeds those baselines. updateData then recomputes the hashes and,
 * wherever MD5Util.checkData reports a mismatch, calls the matching reloadData, reloadCache or
 * initRuleList and stores the new hash. Because cacheMap is static, every instance reads and
 * writes the same baselines.
 */
package com.hp.avmonserver.cache;

import com.hp.avmonserver.event.handler.alarm.FilterHandler;
import com.hp.avmonserver.event.handler.alarm.MergeHandler;
import com.hp.avmonserver.event.handler.alarm.NotifyHandler;
import com.hp.avmonserver.event.handler.alarm.TranslateHandler;
import com.hp.avmonserver.event.handler.alarm.UpgradeHandler;
import com.hp.avmonserver.event.handler.kpi.CheckThresholdHandler;
import com.hp.avmonserver.utils.DBUtils;
import com.hp.avmonserver.utils.MD5Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class UpdateCache {

	/**
	 * Created from getClass(), so log lines carry the runtime class name, including that of any
	 * subclass.
	 */
	protected Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Keys into cacheMap, one per fingerprinted table, each with a value equal to its field name.
	 * These three are checked by updateMoCache and all lead to a MoCache reload.
	 */
	public static String MD5_TD_AVMON_MO_INFO = "MD5_TD_AVMON_MO_INFO";
	public static String MD5_TD_AVMON_MO_TYPE = "MD5_TD_AVMON_MO_TYPE";
	public static String MD5_TD_AVMON_MO_INFO_ATTRIBUTE = "MD5_TD_AVMON_MO_INFO_ATTRIBUTE";
	
	/**
	 * The first three keys are checked by updateAmpCache and the agent key by updateAgentCache.
	 */
	public static String MD5_TD_AVMON_KPI_INFO = "MD5_TD_AVMON_KPI_INFO";	
	public static String MD5_TD_AVMON_AMP_INST = "MD5_TD_AVMON_AMP_INST";	
	public static String MD5_TD_AVMON_AMP = "MD5_TD_AVMON_AMP";
	public static String MD5_TD_AVMON_AGENT = "MD5_TD_AVMON_AGENT";
	
	/**
	 * Keys for the rule tables of the merge, translate and filter handlers and
	 * CheckThresholdHandler, plus the auto-close rule table.
	 */
	public static String MD5_TD_AVMON_MERGE_RULE = "MD5_TD_AVMON_MERGE_RULE";
	public static String MD5_TD_AVMON_TRANSLATE_RULE = "MD5_TD_AVMON_TRANSLATE_RULE"; 
	public static String MD5_TD_AVMON_FILTER_RULE = "MD5_TD_AVMON_FILTER_RULE"; 
	public static String MD5_TD_AVMON_AUTO_CLOSE_RULE = "MD5_TD_AVMON_AUTO_CLOSE_RULE";
	public static String MD5_TD_AVMON_KPI_THRESHOLD = "MD5_TD_AVMON_KPI_THRESHOLD";
	
	/**
	 * The notify rule, portal user and alarm view-to-MO map tables all feed NotifyHandler, so a
	 * change in any one of them rebuilds its rule list.
	 */
	public static String MD5_TD_AVMON_NOTIFY_RULE = "MD5_TD_AVMON_NOTIFY_RULE";
	public static String MD5_PORTAL_USERS = "MD5_PORTAL_USERS";
	public static String MD5_STG_AVMON_ALARM_VIEW_MO_MAP = "MD5_STG_AVMON_ALARM_VIEW_MO_MAP";
	
    public static String MD5_TD_AVMON_UPGRADE_RULE = "MD5_TD_AVMON_UPGRADE_RULE";
	
	/**
	 * Taken from DBUtils once, when the instance is built; every fingerprint query runs through
	 * it.
	 */
	JdbcTemplate jdbcTemplate = DBUtils.getJdbcTemplate();
	/**
	 * Maps each key above to the last hash accepted for that table. It is public and static, so
	 * other code and every UpdateCache instance see and can change the same entries.
	 */
	public static Map<String,String> cacheMap = new HashMap<String,String>();
	
    /**
     * Stores the current hash of all sixteen tables without reloading anything, so later reloads
     * happen only for tables whose hashed columns change after this call. If updateData runs
     * before this, every stored entry is null, and the outcome then depends on how
     * MD5Util.checkData treats a null stored hash.
     */
    public void initCache(){
    	cacheMap.put(MD5_TD_AVMON_MO_INFO, this.getMD5_TD_AVMON_MO_INFO());
    	cacheMap.put(MD5_TD_AVMON_MO_TYPE, this.getMD5_TD_AVMON_MO_TYPE());
    	cacheMap.put(MD5_TD_AVMON_MO_INFO_ATTRIBUTE, this.getMD5_TD_AVMON_MO_INFO_ATTRIBUTE());
    	
    	cacheMap.put(MD5_TD_AVMON_KPI_INFO, this.getMD5_TD_AVMON_KPI_INFO());
    	cacheMap.put(MD5_TD_AVMON_AMP_INST, this.getMD5_TD_AVMON_AMP_INST());
    	cacheMap.put(MD5_TD_AVMON_AMP, this.getMD5_TD_AVMON_AMP());
    	cacheMap.put(MD5_TD_AVMON_AGENT, this.getMD5_TD_AVMON_AGENT());
    	
    	cacheMap.put(MD5_TD_AVMON_MERGE_RULE, this.getMD5_TD_AVMON_MERGE_RULE());
    	cacheMap.put(MD5_TD_AVMON_TRANSLATE_RULE, this.getMD5_TD_AVMON_TRANSLATE_RULE());
    	cacheMap.put(MD5_TD_AVMON_FILTER_RULE, this.getMD5_TD_AVMON_FILTER_RULE());
    	cacheMap.put(MD5_TD_AVMON_AUTO_CLOSE_RULE, this.getMD5_TD_AVMON_AUTO_CLOSE_RULE());
    	cacheMap.put(MD5_TD_AVMON_KPI_THRESHOLD, this.getMD5_TD_AVMON_KPI_THRESHOLD());
    	
    	cacheMap.put(MD5_TD_AVMON_NOTIFY_RULE, this.getMD5_TD_AVMON_NOTIFY_RULE());
    	cacheMap.put(MD5_PORTAL_USERS, this.getMD5_PORTAL_USERS());
   	    cacheMap.put(MD5_STG_AVMON_ALARM_VIEW_MO_MAP, this.getMD5_STG_AVMON_ALARM_VIEW_MO_MAP());
    	
		cacheMap.put(MD5_TD_AVMON_UPGRADE_RULE, this.getMD5_TD_AVMON_UPGRADE_RULE());
    }
    
    /**
     * With no changes, a full pass runs fifteen queries: three for MO tables, three for AMP
     * tables, one for agents, three for notify sources and one each for the other five rule
     * tables. In a multi-table check, the first mismatch ends that check, so the queries for its
     * later tables are skipped in that pass.
     */
    public void updateData(){
    	this.updateMoCache();
		this.updateAmpCache();
		this.updateAgentCache();		
		
		this.updateMergeHandler();	
		this.updateTranslateHandler();
		this.updateFilterHandler();
		this.updateCheckThresholdHandler();
		this.updateNotifyHandler();
		this.updateUpgradeHandler();
    }
    
    /**
     * Compares the MO info, MO type and MO attribute hashes in that order, stops at the first
     * mismatch and reloads MoCache once. Only the hash that caused the reload is stored. If both
     * MO_INFO and MO_TYPE changed, this call reloads and records MO_INFO, and the next call finds
     * MO_TYPE still different and reloads again.
     */
    private void updateMoCache(){
    	String md5 = 	this.getMD5_TD_AVMON_MO_INFO();
    	// checkData returning false means the fresh hash differs from the stored one. The reload
    	// runs before the new hash is stored, so if reloadData throws, the old hash stays and the
    	// same change is detected again on the next call.
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_MO_INFO))){
    		MoCache.reloadData();
    		cacheMap.put(MD5_TD_AVMON_MO_INFO,md5);
    		logger.debug("UpdateMoCache executed");
    		return;
    	}
    	
    	md5 = this.getMD5_TD_AVMON_MO_TYPE();
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_MO_TYPE))){
    		MoCache.reloadData();
    		cacheMap.put(MD5_TD_AVMON_MO_TYPE,md5);
    		logger.debug("UpdateMoCache executed");
    		return;
    	}
    	
    	// No return is needed here because this is the last table in the chain.
    	md5 = this.getMD5_TD_AVMON_MO_INFO_ATTRIBUTE();
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_MO_INFO_ATTRIBUTE))){
    	  	MoCache.reloadData();
    		cacheMap.put(MD5_TD_AVMON_MO_INFO_ATTRIBUTE,md5);
    		logger.debug("UpdateMoCache executed");
    	}
    }
    
    /**
     * Uses the same first-mismatch scheme as updateMoCache for KPI definitions, AMP instances and
     * AMPs, each leading to an AmpCache reload.
     */
    private void updateAmpCache(){    	
     	String md5 	= this.getMD5_TD_AVMON_KPI_INFO();   	
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_KPI_INFO))){
    	  	AmpCache.reloadData();
    		cacheMap.put(MD5_TD_AVMON_KPI_INFO, md5);
    		logger.debug("UpdateAmpCache executed");
    		return;
    	}
    	
    	md5 	= this.getMD5_TD_AVMON_AMP_INST();    
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_AMP_INST))){
    	  	AmpCache.reloadData();
    		cacheMap.put(MD5_TD_AVMON_AMP_INST,md5);
    		logger.debug("UpdateAmpCache executed");
    		return;
    	}
    	
    	md5 	= this.getMD5_TD_AVMON_AMP();    	
    	if(false ==  MD5Util.checkData(md5, cacheMap.get(MD5_TD_AVMON_AMP))){
    	  	AmpCache.reloadData();	
    		cacheMap.put(MD5_TD_AVMON_AMP,md5);
    		logger.debug("UpdateAmpCache executed");
    	}			
	}
    
    /**
     * A single-table check; unlike the other caches, AgentCache is rebuilt through reloadCache.
     */
    private void updateAgentCache(){
    	String md5Agent =  this.getMD5_TD_AVMON_AGENT();

  	  	if(false ==  MD5Util.checkData(md5Agent, cacheMap.get(MD5_TD_AVMON_AGENT))){
  	  		AgentCache.reloadCache();	
  	  		cacheMap.put(MD5_TD_AVMON_AGENT,md5Agent);
  	  		logger.debug("UpdateAgentCache executed");
  	  	}

    }
    
    /**
     * Each single-table handler check follows one pattern: hash the rule table, and on a mismatch
     * call the handler's static initRuleList and then store the hash.
     */
    private void updateMergeHandler(){
    	String md5Merge =  this.getMD5_TD_AVMON_MERGE_RULE();
     	if(false ==  MD5Util.checkData(md5Merge, cacheMap.get(MD5_TD_AVMON_MERGE_RULE))){  	  		
     		MergeHandler.initRuleList();
     		cacheMap.put(MD5_TD_AVMON_MERGE_RULE,md5Merge);
  	  		logger.debug("UpdateMergeHandler cache executed");   			
     	}
    }
    
    private void updateTranslateHandler(){
    	String md5Translate =  this.getMD5_TD_AVMON_TRANSLATE_RULE();
     	if(false ==  MD5Util.checkData(md5Translate, cacheMap.get(MD5_TD_AVMON_TRANSLATE_RULE))){  	  		
     		TranslateHandler.initRuleList();
     	  	cacheMap.put(MD5_TD_AVMON_TRANSLATE_RULE,md5Translate);
  	  		logger.debug("UpdateTranslateHandlercache executed");
      	}
    }
    
    private void updateFilterHandler(){
    	String md5Filter =  this.getMD5_TD_AVMON_FILTER_RULE();
     	if(false ==  MD5Util.checkData(md5Filter, cacheMap.get(MD5_TD_AVMON_FILTER_RULE))){  	  		
     		FilterHandler.initRuleList();
     		cacheMap.put(MD5_TD_AVMON_FILTER_RULE,md5Filter);
  	  		logger.debug("UpdateFilterHandlercache executed");
      	}    	
    }
    
    /**
     * The KPI threshold table drives CheckThresholdHandler from the kpi handler package, while the
     * checks around it drive the alarm handlers.
     */
    private void updateCheckThresholdHandler(){
    	String md5Threshold =  this.getMD5_TD_AVMON_KPI_THRESHOLD();
     	if(false ==  MD5Util.checkData(md5Threshold, cacheMap.get(MD5_TD_AVMON_KPI_THRESHOLD))){  	  		
     		CheckThresholdHandler.initRuleList();
     		cacheMap.put(MD5_TD_AVMON_KPI_THRESHOLD,md5Threshold);
  	  		logger.debug("UpdateCheckThresholdHandlerCache executed");
      	}     	
    }
    
    /**
     * Checks the notify rules, portal users and view-to-MO map in that order. The first mismatch
     * rebuilds NotifyHandler's rule list once and returns, so a later table that also changed
     * triggers another rebuild on the next call.
     */
    private void updateNotifyHandler(){
    	String md5Notify =  this.getMD5_TD_AVMON_NOTIFY_RULE();
     	if(false ==  MD5Util.checkData(md5Notify, cacheMap.get(MD5_TD_AVMON_NOTIFY_RULE))){  	  		
     		NotifyHandler.initRuleList();
      		cacheMap.put(MD5_TD_AVMON_NOTIFY_RULE,md5Notify);
     		logger.debug("UpdateNotifyHandlercache executed");
     		return;
      	}  
     	
    	md5Notify 	= this.getMD5_PORTAL_USERS();    	
    	if(false ==  MD5Util.checkData(md5Notify, cacheMap.get(MD5_PORTAL_USERS))){
    		NotifyHandler.initRuleList();    		
    		cacheMap.put(MD5_PORTAL_USERS,md5Notify);
    		logger.debug("UpdateNotifyHandlercache executed");
    		return;
    	}		
     				     	
     	md5Notify 	= this.getMD5_STG_AVMON_ALARM_VIEW_MO_MAP();    	
    	if(false ==  MD5Util.checkData(md5Notify, cacheMap.get(MD5_STG_AVMON_ALARM_VIEW_MO_MAP))){
    		NotifyHandler.initRuleList();
    		cacheMap.put(MD5_STG_AVMON_ALARM_VIEW_MO_MAP,md5Notify);
    		logger.debug("UpdateNotifyHandlercache executed");
    	}	   	
     	
    }
    
    /**
     * Follows the same single-table pattern as the other handler checks, for the upgrade rule
     * table.
     */
    private void updateUpgradeHandler(){
		String md5Upgrade =  this.getMD5_TD_AVMON_UPGRADE_RULE();
	 	if(false ==  MD5Util.checkData(md5Upgrade, cacheMap.get(MD5_TD_AVMON_UPGRADE_RULE))){  	  		
	 		UpgradeHandler.initRuleList();
	 		cacheMap.put(MD5_TD_AVMON_UPGRADE_RULE,md5Upgrade);
				logger.debug("UpdateUpgradeHandlercache executed");
	  	}     	
    }
    
    /**
     * Every getMD5_ method has this shape: query all rows in a stable order, append the chosen
     * columns separated by "|", end each row with "#$%" and hash the whole string. Only the listed
     * columns count, so a change to any other column of the table never triggers a reload.
     */
    private String getMD5_TD_AVMON_MO_INFO(){

		// The ORDER BY keeps row order stable between calls. Without it, the same rows could come
		// back in another order and give a different hash for unchanged data.
		String sql = "select * from TD_AVMON_MO_INFO order by mo_id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		// An empty table adds nothing to the buffer, so its hash stays the same for as long as the
		// table stays empty.
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				// Keys are looked up in upper case, which works because JdbcTemplate row maps
				// match column names without regard to case. A NULL column or a missing key gives
				// null, which StringBuffer.append writes as the text "null".
				sqlResult.append(map.get("MO_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("CAPTION")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("DESCRIPTION")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("TYPE_ID")); //3
				// For example, a row with MO_ID 5, CAPTION "db", DESCRIPTION NULL and TYPE_ID 2
				// adds "5|db|null|2#$%".
				sqlResult.append("#$%");
			}
		}
		
		// This string is what cacheMap stores and what checkData compares on later calls.
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Only TYPE_ID is hashed. Adding or removing a type triggers a MoCache reload, but editing
     * other columns of an existing type does not.
     */
    private String getMD5_TD_AVMON_MO_TYPE(){

		String sql = "select * from TD_AVMON_MO_TYPE order by type_id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("TYPE_ID")); //0
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    private String getMD5_TD_AVMON_MO_INFO_ATTRIBUTE(){

		// Sorting on both MO_ID and NAME keeps the attributes of one MO in a fixed order.
		String sql = "select * from TD_AVMON_MO_INFO_ATTRIBUTE order by mo_id,name";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("MO_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("NAME")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("VALUE")); //2
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Hashes ten KPI definition columns, so a change to any one of them, such as UNIT or
     * PRECISION, reloads AmpCache.
     */
    private String getMD5_TD_AVMON_KPI_INFO(){

		String sql = "select * from TD_AVMON_KPI_INFO order by kpi_code";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("KPI_CODE")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("KPI_NAME")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("CALCMETHOD")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("CAPTION")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("DATATYPE")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("ISSTORE")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("PRECISION")); //6
				sqlResult.append("|");
				sqlResult.append(map.get("STOREPERIOD")); //7
				sqlResult.append("|");
				sqlResult.append(map.get("AGGMETHOD")); //8
				sqlResult.append("|");
				sqlResult.append(map.get("UNIT")); //9
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Rows are sorted by agent, AMP and instance, while the string starts with AMP_ID. Only the
     * sort decides row order, so the differing column order does not affect the stability of the
     * hash.
     */
    private String getMD5_TD_AVMON_AMP_INST(){

		String sql = "select * from TD_AVMON_AMP_INST order by agent_id,amp_id,amp_inst_id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("AMP_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("AGENT_ID")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("CAPTION")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("ENABLE_FLAG")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("AMP_INST_ID")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("SCHEDULE")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("VERSION")); //6
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }    
    
    /**
     * Covers AMP identity, caption, type and default schedule; a change to any of them reloads
     * AmpCache.
     */
    private String getMD5_TD_AVMON_AMP(){

		String sql = "select * from TD_AVMON_AMP order by amp_id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("AMP_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("CAPTION")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("TYPE")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("DEFAULT_SCHEDULE")); //3
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }    
    
    
    /**
     * Covers agent identity, version, OS details and network fields such as IP, GATEWAY and
     * HOST_NAME.
     */
    private String getMD5_TD_AVMON_AGENT(){

		String sql = "select * from TD_AVMON_AGENT order by agent_id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("AGENT_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("AGENT_VERSION")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("OS")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("OS_VERSION")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("IP")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("GATEWAY")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("HOST_NAME")); //6
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }  

    /**
     * ID is both the sort key and the last appended field, so renumbering a merge rule changes the
     * hash even when its content stays the same.
     */
    private String getMD5_TD_AVMON_MERGE_RULE(){

		String sql = "select * from TD_AVMON_MERGE_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("GRADE")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("KPI")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("MERGE_TIME_WINDOW")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("MO")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("ID")); //5
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    } 
    
    /**
     * ID is not appended, so only a change in MO, CONTENT or TRANSLATED_CONTENT, or in the order
     * those rows take when sorted by id, alters this hash.
     */
    private String getMD5_TD_AVMON_TRANSLATE_RULE(){

		String sql = "select * from TD_AVMON_TRANSLATE_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("MO")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("TRANSLATED_CONTENT")); //2
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Hashes the same ID, MO, CONTENT, KPI and GRADE fields that the auto-close and upgrade hashes
     * also include.
     */
    private String getMD5_TD_AVMON_FILTER_RULE(){

		String sql = "select * from TD_AVMON_FILTER_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("MO")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("KPI")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("GRADE")); //4
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Adds TIMEOUT to the fields shared with the filter rule hash.
     */
    private String getMD5_TD_AVMON_AUTO_CLOSE_RULE(){

		String sql = "select * from TD_AVMON_AUTO_CLOSE_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("TIMEOUT")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("MO")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("KPI")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("GRADE")); //5
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Eight columns are hashed but not ID; rows are still ordered by id, so reordering rows by id
     * changes the hash.
     */
    private String getMD5_TD_AVMON_KPI_THRESHOLD(){

		String sql = "select * from TD_AVMON_KPI_THRESHOLD order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("MO")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("KPI")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("AMP_INSTANCE")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("ACCUMULATE_COUNT")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_LEVEL")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("CHECK_OPTR")); //6
				sqlResult.append("|");
				sqlResult.append(map.get("THRESHOLD")); //7
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Hashes twelve columns: five alarm level fields, email and SMS settings, the owning USER_ID
     * and VIEW_ID, and ENABLE_FLAG.
     */
    private String getMD5_TD_AVMON_NOTIFY_RULE(){

		String sql = "select * from Td_AVMON_NOTIFY_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("ALARM_LEVEL1")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_LEVEL2")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_LEVEL3")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_LEVEL4")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_LEVEL5")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("EMAIL_FLAG")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("SMS_FLAG")); //6
				sqlResult.append("|");
				sqlResult.append(map.get("SMS_RECV_TIME")); //7
				sqlResult.append("|");
				sqlResult.append(map.get("MAX_SMS_PER_DAY")); //8
				sqlResult.append("|");
				
				sqlResult.append(map.get("USER_ID")); //9
				sqlResult.append("|");
				sqlResult.append(map.get("VIEW_ID")); //10
				sqlResult.append("|");
				sqlResult.append(map.get("ENABLE_FLAG")); //11
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Only USER_ID and MOBILE are hashed, so NotifyHandler is rebuilt when a user is added or
     * removed or a mobile number changes, and not for other user edits.
     */
    private String getMD5_PORTAL_USERS(){

		String sql = "select * from PORTAL_USERS order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("USER_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("MOBILE")); //1
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }
    
    /**
     * Sorting by view and then MO returns the view-to-MO pairs in a fixed order, so the same set
     * of pairs always gives the same hash.
     */
    private String getMD5_STG_AVMON_ALARM_VIEW_MO_MAP(){

		String sql = "select * from STG_AVMON_ALARM_VIEW_MO_MAP order by view_id,mo_id ";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("VIEW_ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("MO_ID")); //1
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    }

    /**
     * Covers the upgrade trigger fields (MO, CONTENT, KPI, GRADE), the count window given by
     * ALARM_COUNT and ALARM_COUNT_DURATION, and NEW_GRADE.
     */
    private String getMD5_TD_AVMON_UPGRADE_RULE(){

		String sql = "select * from TD_AVMON_UPGRADE_RULE order by id";
		List<Map<String, Object>> listMap = jdbcTemplate.queryForList(sql);	
		
		StringBuffer sqlResult = new StringBuffer();
		
		if (listMap != null) { 
			for (Map<String, Object> map : listMap) {
				sqlResult.append(map.get("ID")); //0
				sqlResult.append("|");
				sqlResult.append(map.get("MO")); //1
				sqlResult.append("|");
				sqlResult.append(map.get("CONTENT")); //2
				sqlResult.append("|");
				sqlResult.append(map.get("KPI")); //3
				sqlResult.append("|");
				sqlResult.append(map.get("GRADE")); //4
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_COUNT")); //5
				sqlResult.append("|");
				sqlResult.append(map.get("ALARM_COUNT_DURATION")); //6
				sqlResult.append("|");
				sqlResult.append(map.get("NEW_GRADE")); //7
				sqlResult.append("#$%");
			}
		}
		
		return MD5Util.getMD5String(sqlResult.toString());
    } 
	
	
	
}
