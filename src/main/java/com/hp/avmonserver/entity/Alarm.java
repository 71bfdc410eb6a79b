/*
 * Holds one alarm: its managed object and KPI, title and text, grade and status, first and last
 * occurrence with a count, where it came from, and who acknowledged or closed it. It is a plain
 * serializable bean that enforces none of the grade or status rules; those rest with the code that
 * fills it.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An alarm of a managed object. Status 0 is new, 1 acknowledged, 9 closed; grade runs from 1 (info)
 * to 5 (critical).
 */
public class Alarm implements Serializable {
	/**
	 * Kept fixed so that both ends of an RMI call such as updateAlarm agree on the class version.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String moId;
	private String title;
	private String content;
	private String originalContent;
	/**
	 * Reads 0, below the 1 to 5 range, until it is set.
	 */
	private int grade;
	private Date firstOccurTime;
	private Date lastOccurTime;
	/**
	 * A plain count; nothing in this class increments it or ties it to the first and last
	 * occurrence times.
	 */
	private int occurTimes;
	private String kpiCode;
	/**
	 * Reads 0, which means new, by default; setStatus accepts any int, not only 0, 1 and 9.
	 */
	private int status;
	private String instance;
	private String source;
	private String sourceType;
	private String sourceIp;
	private String agentIp;
	private String code;
	private String taskId;
	private String solution;
	private String solutionType;
	/**
	 * The acknowledge and close fields are separate from status: setting status to 9 does not fill
	 * closeBy or closeTime, so callers set both.
	 */
	private String aknowledgeBy;
	private Date aknowledgeTime;
	private String closeBy;
	private Date closeTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(String originalContent) {
		this.originalContent = originalContent;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public Date getFirstOccurTime() {
		return firstOccurTime;
	}

	public void setFirstOccurTime(Date firstOccurTime) {
		this.firstOccurTime = firstOccurTime;
	}

	public Date getLastOccurTime() {
		return lastOccurTime;
	}

	public void setLastOccurTime(Date lastOccurTime) {
		this.lastOccurTime = lastOccurTime;
	}

	public int getOccurTimes() {
		return occurTimes;
	}

	public void setOccurTimes(int occurTimes) {
		this.occurTimes = occurTimes;
	}

	public String getKpiCode() {
		return kpiCode;
	}

	public void setKpiCode(String kpiCode) {
		this.kpiCode = kpiCode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getSourceIp() {
		return sourceIp;
	}

	public void setSourceIp(String sourceIp) {
		this.sourceIp = sourceIp;
	}

	public String getAgentIp() {
		return agentIp;
	}

	public void setAgentIp(String agentIp) {
		this.agentIp = agentIp;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSolution() {
		return solution;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	public String getSolutionType() {
		return solutionType;
	}

	public void setSolutionType(String solutionType) {
		this.solutionType = solutionType;
	}

	public String getAknowledgeBy() {
		return aknowledgeBy;
	}

	public void setAknowledgeBy(String aknowledgeBy) {
		this.aknowledgeBy = aknowledgeBy;
	}

	public Date getAknowledgeTime() {
		return aknowledgeTime;
	}

	public void setAknowledgeTime(Date aknowledgeTime) {
		this.aknowledgeTime = aknowledgeTime;
	}

	public String getCloseBy() {
		return closeBy;
	}

	public void setCloseBy(String closeBy) {
		this.closeBy = closeBy;
	}

	public Date getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(Date closeTime) {
		this.closeTime = closeTime;
	}

	@Override
	public String toString() {
		// Prints eleven of the twenty-four fields. originalContent, the source, sourceType,
		// sourceIp, agentIp, code, taskId and solution fields, and the acknowledge and close
		// fields are left out, so logs show none of them.
		return "Alarm [id=" + id + ", moId=" + moId + ", grade=" + grade + ", status=" + status + ", title=" + title + ", content=" + content + ", kpiCode=" + kpiCode + ", instance=" + instance + ", occurTimes=" + occurTimes + ", firstOccurTime=" + firstOccurTime + ", lastOccurTime=" + lastOccurTime + "]";
	}

}
