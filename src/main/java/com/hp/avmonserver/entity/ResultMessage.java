/*
 * Tracks one operation sent to an agent: its id, when it was created, how long to wait, its state
 * and the agent's reply.
 */
package com.hp.avmonserver.entity;

/**
 * The wait for an agent's answer to one operation; returnType and message form the "NN:text" reply.
 */
public class ResultMessage {
	public static final String STATIC_INIT = "INIT";
	public static final String STATIC_RETURN = "RETURN";
	public static final String STATIC_EXPIRE = "EXPIRE";
	public static final String RETURN_TYPE_SUCCESS = "00";
	/**
	 * The same 99 code that AvmonServer puts in its own "99:Cannot reach" text.
	 */
	public static final String RETURN_TYPE_UNKNOWN_ERROR = "99";

	private String operId;
	private long createTime;
	/**
	 * Starts as INIT; setStatus accepts any string, so moving to RETURN or EXPIRE is up to the
	 * caller.
	 */
	private String status = STATIC_INIT;
	private int timeout;
	private String message;
	/**
	 * Joined with message, so a return type of 00 and a message of done give "00:done".
	 */
	private String returnType;

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

}
