/*
 * Routes incoming alarm and KPI events through ordered handler chains. Each handler gets a
 * back-reference when its chain is set, and init initializes DataManager and then every handler,
 * so both setters must run before init. New alarms and KPI events are handled locally only when
 * DataManager.canProcess accepts the object id; otherwise DataManager exchanges them. On a server
 * that is not the alarm server, updates and closes go first to the alarm server through
 * AvmonServer, and reach the local chain only if none is configured or its reply does not start
 * with 00.
 */
package com.hp.avmonserver.event.manager;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.common.AlarmLog;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;
import com.hp.avmonserver.event.handler.base.HandstakeHandler;
import com.hp.avmonserver.event.handler.base.HeartHandler;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.event.manager.dataserver.DataManager;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.HandstakeObject;
import com.hp.avmonserver.event.parser.entity.HeartObject;
import com.hp.avmonserver.store.AvmonServerStore;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

public class EventManager {
	/**
	 * Order matters, because a handler returning false stops the rest of the chain.
	 */
	private List<AlarmEventHandler> alarmHandlerChain = null;
	private List<KpiEventHandler> kpiHandlerChain = null;

	private AvmonServer avmonAlarmServer = null;
	protected Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	@Qualifier("jdbcTemplate")
	private JdbcTemplate jdbcTemplate;

	public List<AlarmEventHandler> getAlarmHandlerChain() {
		return alarmHandlerChain;
	}

	public void setAlarmHandlerChain(List<AlarmEventHandler> alarmHandlerChain) {
		this.alarmHandlerChain = alarmHandlerChain;
		for (AlarmEventHandler h : this.alarmHandlerChain) {
			h.setEventManager(this);
		}
	}

	public List<KpiEventHandler> getKpiHandlerChain() {
		return kpiHandlerChain;
	}

	public void setKpiHandlerChain(List<KpiEventHandler> kpiHandlerChain) {
		this.kpiHandlerChain = kpiHandlerChain;
		for (KpiEventHandler h : this.kpiHandlerChain) {
			h.setEventManager(this);
		}
	}

	/**
	 * Defaults are filled before the chain so handlers can rely on them. A missing id gets a
	 * random UUID, and empty original content or title copies the content. Null times become now,
	 * an occurrence count of 0 becomes 1, and an empty or literal "null" source becomes the server
	 * id.
	 */
	public void processNewAlarm(Alarm alarm) {

		logger.debug("Process New Alarm " + alarm.getContent());
		AlarmLog.getLogger().debug("============= Process New Alarm " + alarm.getContent());

		if (alarm.getId() == null || alarm.getId().equals(""))
			alarm.setId(UUID.randomUUID().toString());

		if (alarm.getOriginalContent() == null || alarm.getOriginalContent().equals(""))
			alarm.setOriginalContent(alarm.getContent());

		if (alarm.getFirstOccurTime() == null)
			alarm.setFirstOccurTime(new Date());

		if (alarm.getLastOccurTime() == null)
			alarm.setLastOccurTime(new Date());

		if (alarm.getOccurTimes() == 0)
			alarm.setOccurTimes(1);

		if (alarm.getTitle() == null || alarm.getTitle().equals(""))
			alarm.setTitle(alarm.getContent());

		if (alarm.getSource() == null || alarm.getSource().equals("") || alarm.getSource().equals("null")) {
			alarm.setSource(Global.getAvmonServerId());
		}

		// An exception from one handler is logged and the next handler still runs; only a false
		// return stops the chain.
		for (AlarmEventHandler h : alarmHandlerChain) {
			try {
				if (!h.onNewAlarmEvent(alarm))
					break;
			} catch (Exception e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
		AlarmLog.getLogger().debug("============= Process Done with new Alarm " + alarm.getContent());

	}

	public void newAlarmEvent(Alarm alarm) {
		if (DataManager.canProcess(alarm.getMoId())) {
			processNewAlarm(alarm);
		} else {
			DataManager.exchangeAlarm(alarm);
		}
	}

	public void generateSelfMonitorAlarm(String title, String content) {
		logger.debug("Raise Alarm for Avmon-Server-Exception!!! {} " , content);
		Alarm alarm = new Alarm();
		alarm.setTitle(title);
		alarm.setGrade(4);
		alarm.setContent(content);
		// Raised with grade 4 straight through processNewAlarm, so it skips the
		// DataManager.canProcess check in newAlarmEvent.
		alarm.setMoId("avmon.system");
		alarm.setSource("01");
		processNewAlarm(alarm);
	}

	private static String alarmServerRmi = "";

	public void updateAlarmEvent(Alarm alarm) {
		logger.debug("update alarm {} " , alarm);
		AlarmLog.getLogger().debug("=============== Update Alarm {} " , alarm);
		if (!Global.isAlarmServer()) {
			// The remote client is created on first use and then cached. If no alarm server is
			// configured at that moment, the url stays null and later calls keep using the local
			// chain.
			if (avmonAlarmServer == null) {
				avmonAlarmServer = new AvmonServer();
				AvmonServerConfig alarmServer = AvmonServerStore.getAlarmServer();
				if (alarmServer != null)
					avmonAlarmServer.init(alarmServer.getServerRmi());
				else
					avmonAlarmServer.setAvmonServerUrl(null);
			}

			// A reply starting with 00 counts as remote success and ends processing here. A null
			// url or any other reply falls through to the local chain.
			if (avmonAlarmServer.getAvmonServerUrl() == null || !avmonAlarmServer.updateAlarm(alarm).startsWith("00")) {
				// call next processor
			} else {
				return;
			}
		}
		// Unlike processNewAlarm, this loop does not catch exceptions, so a throwing handler
		// propagates to the caller.
		for (AlarmEventHandler h : alarmHandlerChain) {
			if (!h.onUpdateAlarmEvent(alarm)) {
				break;
			}
		}
		AlarmLog.getLogger().debug("=============== Update Done with Alarm {} " , alarm);
	}

	public void newKpiEvent(KpiEvent event) {
		if (DataManager.canProcess(event.getMoId())) {
			// Same chain rule as new alarms: exceptions are logged and skipped, and a false return
			// stops the chain.
			for (KpiEventHandler h : kpiHandlerChain) {
				try {
					if (!h.onNewKpiEvent(event))
						break;
				} catch (Exception e) {
					logger.error(AvmonUtils.fullErrorMessage(e));
				}
			}
		} else {
			DataManager.exchangeKpiEvent(event);
		}
	}

	public void onIdle() {
	}

	public void init() {
		DataManager.init(this);

		for (AlarmEventHandler h : alarmHandlerChain) {
			h.init();
		}
		for (KpiEventHandler h : kpiHandlerChain) {
			h.init();
		}
	}

	public void closeAlarm(Alarm alarm) {
		logger.debug("close alarm {} " , alarm);
		AlarmLog.getLogger().debug("=============== Close Alarm {} " , alarm);
		if (!Global.isAlarmServer()) {
			if (avmonAlarmServer == null) {
				avmonAlarmServer = new AvmonServer();
				AvmonServerConfig alarmServer = AvmonServerStore.getAlarmServer();
				if (alarmServer != null)
					avmonAlarmServer.init(alarmServer.getServerRmi());
				else
					avmonAlarmServer.setAvmonServerUrl(null);
			}

			// Same remote-first rule as updateAlarmEvent, using the same cached client.
			if (avmonAlarmServer.getAvmonServerUrl() == null || !avmonAlarmServer.closeAlarm(alarm).startsWith("00")) {
				// call next processor
			} else {
				return;
			}
		}

		for (AlarmEventHandler h : alarmHandlerChain) {
			if (!h.onCloseAlarmEvent(alarm)) {
				break;
			}
		}
		AlarmLog.getLogger().debug("=============== Close Done with Alarm {} " , alarm);
	}

	public void afterParser(ParserObject object) {
		
		if (object instanceof HeartObject) {
			// A new handler is made for each object, and other ParserObject types are ignored.
			HeartHandler handler = new HeartHandler();
			handler.afterParser((HeartObject) object);
		} else if (object instanceof HandstakeObject) {
			HandstakeHandler handler = new HandstakeHandler();
			handler.afterParser((HandstakeObject) object);
		}
	}
}
