/*
 * Holds one AMP type; only id has a getter, while caption, type and schedule can be set but not
 * read back through this class.
 */
package com.hp.avmonserver.entity;

/**
 * An AMP type from td_avmon_amp.
 */
public class AmpType {
	private String id;
	private String caption;
	private String type;
	private String schedule;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

}
