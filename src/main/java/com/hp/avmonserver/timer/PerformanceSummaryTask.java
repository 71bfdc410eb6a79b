/*
 * Reconciles STG_AVMON_AVAILABLE_SUMMARY with TD_AVMON_MO_INFO: it removes stale summary rows,
 * then adds rows for objects that have none.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.timer.base.BaseTask;

import java.util.Date;

public class PerformanceSummaryTask extends BaseTask {

	public void runTask() {
		int rowsChanged = 0;
		// A summary row is deleted when no object in TD_AVMON_MO_INFO has both its mo_id and its
		// type_id.
		String sql = "delete from  STG_AVMON_AVAILABLE_SUMMARY where id in "
				+ "(select a.id from STG_AVMON_AVAILABLE_SUMMARY a left join "
				+ "(select mo_id as id,type_id as pid from TD_AVMON_MO_INFO) b "
				+ "on (a.id=b.id and a.pid=b.pid) where b.id is null)";
		rowsChanged += this.jdbcTemplate.update(sql);
		// This join matches on id alone, so an object gets a row only if no summary row has its
		// id; the bind parameter stamps last_update_time with the current time.
		sql = "insert into STG_AVMON_AVAILABLE_SUMMARY(id,pid,last_update_time) "
				+ "select a.id,a.pid,? from (select mo_id as id,type_id as pid from TD_AVMON_MO_INFO) a left join "
				+ "STG_AVMON_AVAILABLE_SUMMARY b on a.id=b.id where b.id is null";
		rowsChanged += this.jdbcTemplate.update(sql, new java.util.Date());
	}

}
