package com.hp.avmonserver.entity;

/**
 * An AMP instance of an agent from td_avmon_amp_inst.
 */
public class AmpInstance {
	private String ampId;
	private String agentId;
	private String caption;
	private int enableFlag;
	private String ampInstanceId;
	private String schedule;
	private String version;

	public String getAmpId() {
		return ampId;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setEnableFlag(int enableFlag) {
		this.enableFlag = enableFlag;
	}

	public String getAmpInstanceId() {
		return ampInstanceId;
	}

	public void setAmpInstanceId(String ampInstanceId) {
		this.ampInstanceId = ampInstanceId;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * An instance belongs to its agent, so it is cached under the agent id.
	 */
	public String getMoId() {
		return agentId;
	}

}
