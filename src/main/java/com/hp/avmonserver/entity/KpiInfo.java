/*
 * Holds one KPI definition: code, name, caption, calculation and aggregation methods, data type,
 * precision, unit and storage settings. It is serializable because IRemoteService.getKpiDefine
 * returns a list of it. isStore, storePeriod and aggMethod have setters but no getters, so they
 * can be filled but not read back through this class.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;

/**
 * A KPI definition from td_avmon_kpi_info.
 */
public class KpiInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String code;
	private String name;
	private String calcMethod;
	private String caption;
	private int dataType;
	private int isStore;
	/**
	 * An int that reads 0 until it is set.
	 */
	private int precision;
	private int storePeriod;
	private String aggMethod;
	private String unit;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCalcMethod() {
		return calcMethod;
	}

	public void setCalcMethod(String calcMethod) {
		this.calcMethod = calcMethod;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setIsStore(int isStore) {
		this.isStore = isStore;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setStorePeriod(int storePeriod) {
		this.storePeriod = storePeriod;
	}

	public void setAggMethod(String aggMethod) {
		this.aggMethod = aggMethod;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

}
