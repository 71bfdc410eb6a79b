/*
 * Holds a parsed KPI sample, serialises it as a pipe-separated body and converts it into a
 * KpiEvent. The body carries ten fields, with the arising time compacted to digits, and its byte
 * length is stored as the package length. Conversion copies the sample fields and, through
 * AgentCache, adds the agent's IP and host name when the sample is about the agent's own node.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.event.parser.base.ParserObject;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KPIObject extends ParserObject {
	private String type;
	private String version;
	private String source;
	private String kpiCode;
	private String nodeKey;
	private String kpiValue;
	private String instance;
	private Date arisingTime;
	private String groupId;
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

	public String getKpiCode() {
		return kpiCode;
	}

	public void setKpiCode(String kpiCode) {
		this.kpiCode = kpiCode;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getKpiValue() {
		return kpiValue;
	}

	public void setKpiValue(String kpiValue) {
		this.kpiValue = kpiValue;
	}

	public String getInstance() {
		return instance;
	}

	public void setInstance(String instance) {
		this.instance = instance;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAmpId() {
		return ampId;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	@Override
	public byte[] generalPackageBody() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getPackageType()).append("|");
		sb.append(this.getPackageVersion()).append("|");
		sb.append(this.getSource()).append("|");
		sb.append(this.getKpiCode()).append("|");
		sb.append(this.getNodeKey()).append("|");
		sb.append(this.getKpiValue()).append("|");
		sb.append(this.getInstance()).append("|");
		// A new SimpleDateFormat per call means no formatter instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		// With no arising time, the time field is left empty.
		if (this.getArisingTime() != null) {
			// time is sent as yyyyMMddHHmmss
			String time = sdf.format(this.getArisingTime());
			time = time.replaceAll(" ", "").replaceAll(":", "");
			sb.append(time);
		}
		// The separator is written whether or not a time was, so the later fields keep their
		// positions.
		sb.append("|");
		sb.append(this.getGroupId()).append("|");
		sb.append(this.getAmpId());
		String byteString = sb.toString();
		// Byte length uses the platform default charset, matching the returned array.
		this.setPackageLength(byteString.getBytes().length);
		return byteString.getBytes();
	}

	public Date getArisingTime() {
		return arisingTime;
	}

	public void setArisingTime(Date arisingTime) {
		this.arisingTime = arisingTime;
	}

	public KpiEvent convertToKpiEvent() {
		KpiEvent event = new KpiEvent();
		event.setAgentId(this.getAgentId());
		event.setAlarmId("");
		// The object's ampId goes to ampInstId, while ampId, id and alarmId are set to empty
		// strings.
		event.setAmpId("");
		event.setAmpInstId(this.getAmpId());
		event.setId("");
		event.setKpiCode(this.getKpiCode());
		event.setKpiTime(this.getArisingTime());
		event.setMoId(this.getNodeKey());
		event.setInstance(this.getInstance());
		event.setValue(this.getKpiValue());
		event.setDataGroup(this.getGroupId());
		// agentId comes from the inherited ParserObject state; a cache miss leaves ip and hostName
		// unset.
		Agent agent = AgentCache.getAgent(this.getAgentId());
		if (agent != null) {
			// host details only apply when the event is about the agent itself
			if(this.getAgentId().equals(event.getMoId())) {
				event.setIp(agent.getIp());
				event.setHostName(agent.getHostName());
			}
		}
		return event;
	}

	@Override
	public int compareTo(ParserObject o) {
		return -1;
	}
}
