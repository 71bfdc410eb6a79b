/*
 * Holds the result of an operation as a parser fills it through the setters; readers get back
 * operId, result and msg. The object is never sent, so generalPackageBody yields null, and
 * compareTo treats every pair as equal.
 */
package com.hp.avmonserver.event.parser.entity;

import com.hp.avmonserver.event.parser.base.ParserObject;

/**
 * The result of an operation: type|version|source|operId|result|msg|ampId; result is SUCCESS when it worked.
 */
public class ResultObject extends ParserObject {
	private String type;
	private String version;
	private String source;
	private String operId;
	private String result;
	private String msg;
	private String ampId;

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setAmpId(String ampId) {
		this.ampId = ampId;
	}

	@Override
	public int compareTo(ParserObject o) {
		// Every pair compares equal, so this gives no order between objects.
		return 0;
	}

	/**
	 * Received only, so there is no body to build.
	 */
	@Override
	public byte[] generalPackageBody() {
		return null;
	}

}
