/*
 * Parses an operation result package into a ResultObject by copying seven delimited fields by
 * position: type, version, source, operId, result, msg and ampId. A field count other than the
 * configured one logs a warning and returns null. A missing body returns an object with no fields
 * set.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.ResultObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultParser extends AbstractParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(ResultParser.class);
	/**
	 * Read once at class load, so a change to the configured count takes effect only in a new
	 * process.
	 */
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.result.packageBodyItemCount");
	
	@Override
	public ParserObject parser() {
		ResultObject parserObject = new ResultObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			if(packageBodyItemCount!=bodyItemArray.length){
				logger.warn("Data format is error ,please check agent or gateway!");
				return null;
			}
			parserObject.setType(bodyItemArray[0]);
			parserObject.setVersion(bodyItemArray[1]);
			parserObject.setSource(bodyItemArray[2]);
			parserObject.setOperId(bodyItemArray[3]);
			parserObject.setResult(bodyItemArray[4]);
			parserObject.setMsg(bodyItemArray[5]);
			parserObject.setAmpId(bodyItemArray[6]);
		}	
		return parserObject;
	}	
	
	@Override
	public void afterParser() {
		
	}
}
