/*
 * Hands new, updated and closed alarms to the matching static AlarmStore method and reports true
 * once that call returns.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.store.AlarmStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class SaveToDbHandler extends AlarmEventHandler {
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;

	@Override
	public boolean onNewAlarmEvent(Alarm e) throws Exception {
		AlarmStore.newAlarm(e);
		return true;
	}

	@Override
	public boolean onUpdateAlarmEvent(Alarm e)
	{
		AlarmStore.updateAlarm(e);
		return true;
	}


	@Override
	public boolean onCloseAlarmEvent(Alarm e) {
		AlarmStore.closeAlarm(e);
		return true;
		
	}	
	


}
