/*
 * Holds one managed object: fixed fields for id, caption, description, type, protocol method and
 * agent, plus an open map of named string attributes.
 */
package com.hp.avmonserver.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A managed object with its attributes (ip, hostName, ...). The attribute map is never null and
 * accepts null values.
 */
public class MO implements Serializable {
	private static final long serialVersionUID = 1L;
	private String moId;
	private String caption;
	private String description;
	private String type;
	private String protocalMethod;
	private String agentId;
	/**
	 * Each get and put locks the map because of Collections.synchronizedMap; a caller iterating
	 * getAttr() must hold that map's lock itself. The inner HashMap allows null keys and values.
	 */
	private Map<String, String> attr = Collections.synchronizedMap(new HashMap<String, String>());

	public String getMoId() {
		return moId;
	}

	public void setMoId(String moId) {
		this.moId = moId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProtocalMethod() {
		return protocalMethod;
	}

	public void setProtocalMethod(String protocalMethod) {
		this.protocalMethod = protocalMethod;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	/**
	 * Returns the live map, so changes made through it show up in this MO.
	 */
	public Map<String, String> getAttr() {
		return attr;
	}

	/**
	 * Returns null both for a missing name and for a name stored with a null value.
	 */
	public String getAttr(String name) {
		return attr.get(name);
	}

	public void setAttr(String name, String value) {
		attr.put(name, value);
	}

	@Override
	public String toString() {
		return "MO [moId=" + moId + ", caption=" + caption + ", description=" + description + ", type=" + type
				+ ", protocalMethod=" + protocalMethod + ", agentId=" + agentId + ", attr=" + attr + "]";
	}
}
