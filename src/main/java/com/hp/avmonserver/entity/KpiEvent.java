/*
 * Carries one measured KPI value together with the agent, AMP, managed object, instance and time
 * it belongs to, plus the threshold outcome. The value is held in three forms, value, numValue and
 * strValue, and the class keeps them apart: setting one never changes the others.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One KPI value of a managed object. ampId is the AMP type, ampInstId the AMP instance. Written to the
 * KPI cache file, so serialVersionUID stays fixed.
 */
public class KpiEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String agentId;
	private String alarmId;
	private String ampId;
	private String ampInstId;
	private String kpiCode;
	private Date kpiTime;
	private String moId;
	private String instance;
	/**
	 * Because the three value fields are independent, reading numValue gives 0.0 when only value
	 * or strValue was set.
	 */
	private String value;
	private String dataGroup;
	private String ip;
	private String hostName;
	/**
	 * A float, so large counts lose precision: above 16777216 not every integer can be stored, and
	 * 16777217 reads back as 16777216.
	 */
	private float numValue;
	private String strValue;
	/**
	 * Reads 0 until it is set; threshold below holds the threshold itself as text.
	 */
	private int thresholdLevel;
	private String threshold;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(String alarmId) {
		this.alarmId = alarmId;
	}

	public String getAmpId() {
		return ampId;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	public String getAmpInstId() {
		return ampInstId;
	}

	public void setAmpInstId(String ampInstId) {
		this.ampInstId = ampInstId;
	}

	public String getKpiCode() {
		return kpiCode;
	}

	public void setKpiCode(String kpiCode) {
		this.kpiCode = kpiCode;
	}

	public Date getKpiTime() {
		return kpiTime;
	}

	public void setKpiTime(Date kpiTime) {
		this.kpiTime = kpiTime;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDataGroup() {
		return dataGroup;
	}

	public void setDataGroup(String dataGroup) {
		this.dataGroup = dataGroup;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public float getNumValue() {
		return numValue;
	}

	public void setNumValue(float numValue) {
		this.numValue = numValue;
	}

	public String getStrValue() {
		return strValue;
	}

	public void setStrValue(String strValue) {
		this.strValue = strValue;
	}

	public int getThresholdLevel() {
		return thresholdLevel;
	}

	public void setThresholdLevel(int thresholdLevel) {
		this.thresholdLevel = thresholdLevel;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Prints ten of the eighteen fields; id, alarmId, ampId, dataGroup, ip, hostName,
		// threshold and description do not appear in logs.
		return "KpiEvent [moId=" + moId + ", kpiCode=" + kpiCode + ", instance=" + instance + ", kpiTime=" + kpiTime + ", value=" + value + ", numValue=" + numValue + ", strValue=" + strValue + ", thresholdLevel=" + thresholdLevel + ", agentId=" + agentId + ", ampInstId=" + ampInstId + "]";
	}

}
