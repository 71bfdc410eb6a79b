/*
 * Base for parsers that take one received package and build a ParserObject from its body. A caller
 * sets the raw type, version and body, then calls parser, which subclasses implement by reading
 * those fields. Once a ParserObject has been stored with setParserObject, generalSendObj copies
 * its header fields and encoded body into a DataPackageSendInfo for sending. The EventManager is
 * only held here for subclasses or callers to use.
 */
package com.hp.avmonserver.event.parser.base;

import com.hp.avmonserver.event.manager.EventManager;
import com.hp.avmonserver.minaserver.codec.DataPackageSendInfo;

public abstract class AbstractParserFactory {
	
	/**
	 * Source for generalSendObj; this field is separate from whatever parser returns, and only
	 * setParserObject fills it.
	 */
	private ParserObject parserObject;
	private EventManager eventManager;
	
	/**
	 * Raw values of the incoming package, kept apart from the type and version stored inside
	 * parserObject.
	 */
	private String packageType;
	private String packageVersion;
	private String packageBody;
	
	/**
	 * With no parserObject set, returns an empty DataPackageSendInfo; otherwise generalPackageBody
	 * is called afresh to encode the body on each call.
	 */
	public DataPackageSendInfo generalSendObj(){
		DataPackageSendInfo sendInfo = new DataPackageSendInfo();
		if(getParserObject()!=null){
			sendInfo.setPackageType(getParserObject().getPackageType());
			sendInfo.setPackageVersion(getParserObject().getPackageVersion());
			sendInfo.setPackageHeader(getParserObject().getPackageHeader());
			sendInfo.setPackageId(getParserObject().getPackageId());
			sendInfo.setPackageNo(getParserObject().getPackageNo());
			sendInfo.setAgentId(getParserObject().getAgentId());
			sendInfo.setPackageBody(getParserObject().generalPackageBody());
			sendInfo.setPackageLength(getParserObject().getPackageLength());
		}
		return sendInfo;
	}
	
	public abstract void afterParser();
	
	/**
	 * Builds the result from getPackageBody; implementations here may return null for malformed
	 * input.
	 */
	public abstract ParserObject parser();
	
	public EventManager getEventManager() {
		return eventManager;
	}

	public void setEventManager(EventManager eventManager) {
		this.eventManager = eventManager;
	}

	public ParserObject getParserObject() {
		return parserObject;
	}

	public void setParserObject(ParserObject parserObject) {
		this.parserObject = parserObject;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}

	public String getPackageType() {
		return packageType;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public String getPackageBody() {
		return packageBody;
	}

	public void setPackageBody(String packageBody) {
		this.packageBody = packageBody;
	}

	
	
}
