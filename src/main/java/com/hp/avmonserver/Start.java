/*
 * Boots the server process: configures log4j, logs the settings, registers this server in the
 * database, loads caches, then starts the event server endpoints, the RMI service, timed tasks,
 * batch SQL and JMX, in that order. A database connection failure during registration ends the
 * process with status 1, and an IOException from the event server ends it with status 0. A JMX
 * failure is only logged, so startup still completes. The private helpers build sample alarms, KPI
 * events and RMI queries, and main calls none of them.
 */
package com.hp.avmonserver;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.batchsql.BatchSql;
import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.KpiDataCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.common.Global;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.jmx.JmxService;
import com.hp.avmonserver.minaserver.EventServer;
import com.hp.avmonserver.rmi.RemoteService;
import com.hp.avmonserver.store.AlarmStore;
import com.hp.avmonserver.store.AvmonServerStore;
import com.hp.avmonserver.timer.base.TaskManager;
import com.hp.avmonserver.utils.PropUtil;
import com.hp.avmonserver.utils.SpringContainer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.CannotGetJdbcConnectionException;

public class Start {
  private static final Logger log = LoggerFactory.getLogger(Start.class);

  /**
   * Printed in the first startup log line.
   */
  public static String version = "1.3.20141124";

  public static void main(String[] args) throws SQLException {
    // Logging is configured first, from the log4j.properties file in the conf directory that
    // Global resolves, so every later log call uses it.
    String confPath = Global.getConfPath("conf") + "log4j.properties";
    PropertyConfigurator.configure(confPath);

    log.warn("Avmon Server({}) Start ...", version);
    log.warn("\tServer Role = {}", Global.getAvmonServerRoles());

    log.warn("\tServer Port = {}", Global.getAvmonServerPort());
    log.warn("\tServer Rmi = {}", Global.getAvmonServerRmi());
    log.warn("\tConsole Port = {}", Global.getConsolePort());

    // Registration is the first database access, so a JDBC connection failure stops startup before
    // any cache is loaded; the logged URL is read from the jdbc properties.
    try {
      AvmonServerStore.registerLocalServer();
    } catch (CannotGetJdbcConnectionException e) {
      log.error("Cannot Connect to Database({}), please check!",
          PropUtil.getString("jdbc", "connection.url"));
      System.exit(1);
    }
    // The caches are loaded before any listener or remote service is started.
    AmpCache.init();
    MoCache.init();
    AlarmStore.init();
    KpiDataCache.init();

    EventServer server = (EventServer) SpringContainer.getBean("eventServer");

    // The three init calls run in this order; an IOException from any of them logs only its
    // message and exits.
    try {
      server.init();
      server.initForConsole();
      server.initForAlarmSubscribe();
    } catch (IOException e) {
      log.error(e.getMessage());
      System.exit(0);
    }

    RemoteService remoteService = (RemoteService) SpringContainer
        .getBean("remoteService");
    // The URL is set before init is called.
    remoteService.setUrl(Global.getAvmonServerRmi());
    remoteService.init();

    TaskManager taskManager = (TaskManager) SpringContainer
        .getBean("taskManager");
    taskManager.init();

    BatchSql.init();

    // A JMX failure is caught here so the services already started keep running.
    try {
      JmxService.init();
    } catch (Exception e1) {
      log.error(e1.getMessage());
    }

    log.warn("Avmon Server Started!");

  }

  /**
   * Queries the remote service for high alerts on CI simtest with KPI code 1002001001 and logs the
   * result; a RemoteException is printed, not rethrown.
   */
  @SuppressWarnings("unused")
private static void testRmiFunc() {
    log.debug("test rmi");

    RemoteService remoteService = (RemoteService) SpringContainer
        .getBean("remoteService");

    String ciName = "simtest";

    List<String> ciNames = new ArrayList<String>();
    ciNames.add("simtest");
    String kpiCode = "1002001001";
    try {
      List list = remoteService.getHighAlertByCi(ciNames, kpiCode);
      log.debug("rmi result {}" + list);
    } catch (RemoteException e) {
      e.printStackTrace();
    }

  }

  @SuppressWarnings("unused")
private static void testCacheServer() {
  }

  /**
   * Loops forever, doing 1000 MO cache lookups per pass and printing the pass count, so it never
   * returns.
   */
  private static void testForWorkersDead() {
    long n = 0;
    while (true) {
      n++;
      for (int i = 0; i < 1000; i++) {
        MoCache.getMoById("hello");
      }
      System.out.format("%d \n", n);
    }
  }
  
  /**
   * Builds a grade 1 alarm with a random UUID id, source TEST and status 0, with both occurrence
   * times set to now, and passes it to the event manager.
   */
  private static void testAlarm(EventManager eventManager) {
    Alarm alarm = new Alarm();

    alarm.setId(UUID.randomUUID().toString());
    String content = "测试告警内容";
    alarm.setOriginalContent(content);
    alarm.setContent(content);
    int grade = 1;
    alarm.setGrade(grade);
    alarm.setMoId("10.208.229.22");
    alarm.setFirstOccurTime(new Date());
    alarm.setLastOccurTime(new Date());
    alarm.setKpiCode("");
    alarm.setOccurTimes(1);
    alarm.setTitle(content);
    alarm.setStatus(0);
    alarm.setInstance("");

    alarm.setSource("TEST");
    alarm.setSolutionType("");

    eventManager.newAlarmEvent(alarm);
  }

  /**
   * Builds a KPI event with a time-based id, KPI code 5101001 and value 82.1, and hands it to the
   * event manager.
   */
  private static void testKpiEvent(EventManager eventManager) {
    EventServer server = (EventServer) SpringContainer.getBean("eventServer");
    KpiEvent event = new KpiEvent();
    event.setId(AvmonUtils.generateTimeId());
    event.setAgentId("10.208.229.22");
    event.setAlarmId("");
    event.setAmpInstId("vcenter_01");
    event.setDataGroup("aa");
    event.setDescription("N/A");
    event.setInstance("");
    event.setKpiCode("5101001");
    event.setKpiTime(new Date());
    event.setMoId("10.208.229.22");
    event.setValue("82.1");

    eventManager.newKpiEvent(event);
  }
}
