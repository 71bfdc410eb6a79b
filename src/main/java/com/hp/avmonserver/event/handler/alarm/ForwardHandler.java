/*
 * Turns each new alarm into one syslog-style text line and sends it as a single UDP datagram to
 * the configured server and port. The line combines the alarm with attributes of its cached MO.
 * Alarms whose raised severity appears in ignoreLevels are skipped, and KPI events are accepted
 * without action.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 告警转发到第三方服务器
 *
 */
public class ForwardHandler extends AlarmEventHandler {
	/** 填写要忽略的告警级别, 以逗号分隔 */
	private String ignoreLevels = "1,2";
	public String getIgnoreLevels() {
		return ignoreLevels;
	}
	public void setIgnoreLevels(String ignoreLevels) {
		this.ignoreLevels = ignoreLevels;
	}
	
	// 第三方服务器的地址与端口
	private String zhanhuaServer;
	private int zhanhuaPort;
	
	public String getZhanhuaServer() {
		return zhanhuaServer;
	}
	public void setZhanhuaServer(String zhanhuaServer) {
		this.zhanhuaServer = zhanhuaServer;
	}
	public int getZhanhuaPort() {
		return zhanhuaPort;
	}
	public void setZhanhuaPort(int zhanhuaPort) {
		this.zhanhuaPort = zhanhuaPort;
	}

	@Override
	public boolean onNewAlarmEvent(Alarm alarm) throws Exception {
		MO mo = MoCache.getMoById(alarm.getMoId());
		// 设备当前位置
		String position = mo.getAttr("position");
		if( position == null || "".equals(position) )
			position = "Unknown";
		// 设备归属业务系统
		String bizSys = mo.getAttr("businessSystem");
		if( bizSys == null || "".equals(bizSys) )
			bizSys = mo.getCaption();
		// 告警指标对应的监测项
		String moCaption = mo.getCaption();
		/**
		 * facility 设为-1, pri = (-1*8)+实际level
		 * */
		int facility = -1;
		// 告警等级加 1 后发给第三方
		int severity = alarm.getGrade();
		severity += 1;
		// 忽略的告警级别不送
		if(ignoreLevels.indexOf(String.valueOf(severity)) >= 0) {
			log.warn("send to zhanhua ignored level={},ignoreLevels={}", severity, ignoreLevels);
			return true;
		}
		// 级别 = facility*8+severity
		int pri = facility * 8 + severity;
		// 日志时间格式: yyyy-MM-dd HH:mm:ss
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.format(new Date());
		// 设备ip（主机ip）
		String hostIp = alarm.getAgentIp();
		
		// 网元ip
		String sourceIp = alarm.getSourceIp();
		// The text "null" counts as a missing source IP, so the agent IP is reported instead.
		if(sourceIp == null || "".equals(sourceIp) || sourceIp.equals("null")) {
			sourceIp = hostIp;
		}
		/**
		 * 告警内容格式
		 * IP|&|告警发生时间|&|告警故障类型|&|告警发生单元|&|告警对象CODE|&|故障等级|&|操作标志|&|设备类型|&|MSG:告警信息内容
		 **/
		String msg = "";
		// 故障标志：0-发生 1-清除
		int clearFlag = 0;
		String kcValue = mo.getAttr("position");
		kcValue = kcValue == null ? "" : kcValue;
		String deviceType = mo.getAttr("class");
		deviceType = deviceType == null ? "HPPC" : deviceType;
		// KCVALUE uses the raw position attribute, which is empty when absent, unlike the
		// bracketed position that defaults to Unknown. STIME is the alarm's first occurrence,
		// while the header time is the send time.
		msg = String.format("SIP:%s|&|STIME:%s|&|ATTR:%s|&|FIELD:%s|&|KCVALUE:%s|&|LEVEL:%d|&|FLAG:%d|&|DEVTYPE:%s|&|MSG:[%s](%s,%s)%s", 
				sourceIp, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(alarm.getFirstOccurTime()), 
				"HardwareState", "Others", kcValue, severity, clearFlag, deviceType, position, bizSys, moCaption, alarm.getContent());
		
		// <pri> 时间 地址 HPSYSLOG:告警正文
		String sysLog = String.format("<%d> %s %s HPSYSLOG:%s", pri, time, "203.0.113.5", msg);
		
		String s = new String(sysLog.getBytes("UTF-8"),"UTF-8");
		
		sendUdpToZhanHua(s);
		log.warn("sent to zhanhua:{}", s);
		return true;
	}
	
	public boolean onNewKpiEvent(KpiEvent event) throws Exception {
		return true;
	}
	
	/**
	 * Resolves the host name and opens a new socket on every call. Any IOException, including an
	 * unknown host, is only logged, so onNewAlarmEvent still returns true.
	 */
	public void sendUdpToZhanHua(String s) {
		try {
			// 建立client的报文
			byte[] buf = s.getBytes("UTF-8");
			InetAddress ip = InetAddress.getByName(zhanhuaServer);// 服务器设备的ip
			DatagramPacket datapack = new DatagramPacket(buf, 0, buf.length, ip, zhanhuaPort);
			try (DatagramSocket datasock = new DatagramSocket()) {
				datasock.send(datapack);
			}
		} catch (IOException e) {
			log.error(e.getMessage());
		}
	}
}
