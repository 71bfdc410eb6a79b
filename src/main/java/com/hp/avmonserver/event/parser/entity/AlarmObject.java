/*
 * Holds the fields of a parsed alarm message and turns them into an Alarm entity through
 * convertToAlarm. The priority text is mapped to a numeric grade, the node key becomes the managed
 * object id, and the alarm time seeds both the first and last occurrence. generalPackageBody
 * yields null, so no outgoing body is built from this object.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.event.parser.base.ParserObject;

import java.util.Date;
import java.util.UUID;

public class AlarmObject extends ParserObject {
	private String type;
	private String version;
	private String source;
	private String alarmId;
	private String nodeKey;
	private Date alarmTime;
	private String activeStatus;
	private String alarmType;
	private String alarmPri;
	private String alarmTitle;
	private String alarmText;
	private String alarmCode;
	private String ampId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public Date getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(Date alarmTime) {
		this.alarmTime = alarmTime;
	}

	public String getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus(String activeStatus) {
		this.activeStatus = activeStatus;
	}

	public String getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(String alarmType) {
		this.alarmType = alarmType;
	}

	public String getAlarmPri() {
		return alarmPri;
	}

	public void setAlarmPri(String alarmPri) {
		this.alarmPri = alarmPri;
	}

	public String getAlarmTitle() {
		return alarmTitle;
	}

	public void setAlarmTitle(String alarmTitle) {
		this.alarmTitle = alarmTitle;
	}

	public String getAlarmText() {
		return alarmText;
	}

	public void setAlarmText(String alarmText) {
		this.alarmText = alarmText;
	}

	public String getAlarmCode() {
		return alarmCode;
	}

	public void setAlarmCode(String alarmCode) {
		this.alarmCode = alarmCode;
	}

	public String getAmpId() {
		return ampId;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	@Override
	public byte[] generalPackageBody() {
		return null;
	}

	@Override
	public int compareTo(ParserObject o) {
		return 0;
	}

	public Alarm convertToAlarm() {
		Alarm alarm = new Alarm();
		// A fresh random id is drawn on every call, so converting the same object twice yields two
		// alarms with different ids.
		alarm.setId(UUID.randomUUID().toString());
		String content = this.getAlarmText();
		alarm.setOriginalContent(content);
		alarm.setContent(content);
		int grade = 100;
		// alarmPri must be non-null, since toLowerCase is called on it; names match
		// case-insensitively, for example "Major" becomes grade 4, and 100 marks that no name
		// matched.
		if (this.getAlarmPri().toLowerCase().equals("critical")) {
			grade = 5;
		} else if (this.getAlarmPri().toLowerCase().equals("major")) {
			grade = 4;
		} else if (this.getAlarmPri().toLowerCase().equals("minor")) {
			grade = 3;
		} else if (this.getAlarmPri().toLowerCase().equals("warn")) {
			grade = 2;
		} else if (this.getAlarmPri().toLowerCase().equals("info")) {
			grade = 1;
		}
		// unknown priority name: try it as a numeric grade, default to 2
		if (grade == 100) {
			try {
				// For example "7" gives grade 7, while "high" throws NumberFormatException and
				// falls back to 2.
				grade = Integer.valueOf(this.getAlarmPri());
			} catch (Exception e) {
				grade = 2;
			}
		}
		alarm.setGrade(grade);
		alarm.setMoId(this.getNodeKey());
		alarm.setFirstOccurTime(this.getAlarmTime());
		// Both occurrence times start at the alarm time and the count at 1, describing a single
		// first occurrence.
		alarm.setLastOccurTime(this.getAlarmTime());
		alarm.setKpiCode("");
		alarm.setOccurTimes(1);
		alarm.setTitle(alarmTitle);
		alarm.setStatus(0);
		alarm.setInstance("");
		alarm.setSource(this.getSource());
		// sourceType starts as the source and may be replaced below, so this line must stay before
		// the SNMP check.
		alarm.setSourceType(this.getSource());
		alarm.setSolutionType("");
		alarm.setCode(this.getAlarmCode());
		// alarmType and source must be non-null here; an alarm of type "1" from source "SNMP" gets
		// sourceType "UNKNOWNTRAP" instead of "SNMP".
		if (this.getAlarmType().equals("1") && this.getSource().equals("SNMP")) {
			alarm.setSourceType("UNKNOWNTRAP");
		}
		return alarm;
	}
}
