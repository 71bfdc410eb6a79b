/*
 * Creates and removes managed objects in the database and keeps MoCache in step. createMo
 * validates against the cache, double-checks the database, writes the main row and then the
 * attribute rows, and adds the object to the cache last. Results are status strings that start
 * with a two-digit code.
 */
package com.hp.avmonserver.store;

import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.utils.DBUtils;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoStore {
	private static Logger log = LoggerFactory.getLogger(MoStore.class);
	public static String createMo(MO mo) {
		log.debug("createMo {} Type={}...", mo.getMoId(), mo.getType());
		final String MOID_NOT_DEFINE = "02:moId not defined";
		final String MOID_ALREADY_EXISTS = "03:moId already exists";
		final String MOTYPE_DOESNOT_EXISTS = "04:mo type does not exists ";
		final String SUCCESS = "00:success";
		// Checks run in a fixed order and the first one that fails returns its code: missing id
		// (02), id already in the cache (03), then unknown type (04).
		if (mo.getMoId() == null || "".equals(mo.getMoId())) {
			log.debug("createMo {} error {}", mo.getMoId(), MOID_NOT_DEFINE);
			return MOID_NOT_DEFINE;
		}
		if (MoCache.getMoById(mo.getMoId()) != null) {
			log.debug("createMo {} error {}", mo.getMoId(),MOID_ALREADY_EXISTS);
			return MOID_ALREADY_EXISTS + " moId=" + mo.getMoId();
		}
		
		if(MoCache.getMoType(mo.getType()) == null){
			log.debug("createMo {} error {}", mo.getMoId() + " Type:" + mo.getType(),MOTYPE_DOESNOT_EXISTS);
			return MOTYPE_DOESNOT_EXISTS + " type=" + mo.getType();
		}

		// The cache can lack an id the table already has. In that case the cache is reloaded and
		// the 03 code is returned, so the insert is never attempted.
		int n = DBUtils.getJdbcTemplate().queryForInt(
				"select count(1) from TD_AVMON_MO_INFO where mo_id=?", mo.getMoId());
		if (n > 0) {
			MoCache.reloadData();
			return MOID_ALREADY_EXISTS + " moId=" + mo.getMoId();
		}
		
		//Insert mo first
		String sqlInsert = "INSERT INTO TD_AVMON_MO_INFO ( MO_ID, TYPE_ID, CAPTION, "
						+ "  PARENT_ID, DESCRIPTION,AGENT_ID,protocal_method)  "
						+ " VALUES (?, ?,? , ? ,? ,?,?)";
		log.debug(sqlInsert);
		// String.valueOf turns a null field into the text "null". An empty or null protocol method
		// is stored as AGENT.
		DBUtils.getJdbcTemplate().update(sqlInsert,
						mo.getMoId(), String.valueOf(mo.getType()), String.valueOf(mo.getCaption()),
						String.valueOf(mo.getType()), String.valueOf(mo.getDescription()), String.valueOf(mo.getAgentId()),
						(mo.getProtocalMethod() == null || mo
								.getProtocalMethod().equals("")) ? "AGENT" : mo
								.getProtocalMethod());

		// Insert Mo attribute
		Map map = mo.getAttr();
		if (map != null) {
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				String value = (String) map.get(key);
				// Insert Mo info with attribute value
				String sqlDelete = "delete from TD_AVMON_MO_INFO_ATTRIBUTE where mo_id=? and name=?";
				String sqlIns = "insert into TD_AVMON_MO_INFO_ATTRIBUTE(mo_id,name,value) values(?,?,?)";
				// Deleting before inserting keeps at most one row per mo_id and attribute name.
				DBUtils.getJdbcTemplate().update(sqlDelete, mo.getMoId(), String.valueOf(key));
				DBUtils.getJdbcTemplate().update(sqlIns, mo.getMoId(), String.valueOf(key), String.valueOf(value));
			}
		}
		MoCache.addMo(mo);
		log.debug("createMo {} done.", mo.getMoId());
		return SUCCESS;
	}
	
	/**
	 * Deletes the main row and then the attribute rows, then drops the object from the cache. The
	 * 00 code is returned whether or not any row existed.
	 */
	public static String removeMo(String moId) {
		final String SUCCESS = "00:success";
		log.debug("removeMo {} ...", moId);
		String sql = "delete from TD_AVMON_MO_INFO where mo_id=?";
		DBUtils.getJdbcTemplate().update(sql, moId);

		sql = "delete from TD_AVMON_MO_INFO_ATTRIBUTE where mo_id=?";
		DBUtils.getJdbcTemplate().update(sql, moId);
		MoCache.removeMo(moId);
		log.debug("removeMo {} done.", moId);
		return SUCCESS;
	}
}
