/*
 * Parses the result of a command into a CommandResultObject by copying nine delimited fields by
 * position, carrying the command id, command code and node key alongside the result and message. A
 * field count other than the configured one returns null after a warning; a missing body returns
 * an object with no fields set.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.CommandResultObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandResultParser extends AbstractParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(CommandResultParser.class);
	/**
	 * Read once at class load from the "config" properties, so every instance checks against the
	 * same count.
	 */
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.commandResult.packageBodyItemCount");
	
	@Override
	public ParserObject parser() {
		CommandResultObject parserObject = new CommandResultObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			// Trailing empty fields are dropped by String.split, so a result with an empty final
			// field fails the count check.
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			if(packageBodyItemCount!=bodyItemArray.length){
				logger.warn("Data format is error ,please check agent or gateway!");
				return null;
			}
			parserObject.setType(bodyItemArray[0]);
			parserObject.setVersion(bodyItemArray[1]);
			parserObject.setSource(bodyItemArray[2]);
			parserObject.setCmdId(bodyItemArray[3]);
			parserObject.setCmdCode(bodyItemArray[4]);
			parserObject.setNodeKey(bodyItemArray[5]);
			parserObject.setResult(bodyItemArray[6]);
			parserObject.setMsg(bodyItemArray[7]);
			parserObject.setAmpId(bodyItemArray[8]);
		}	
		return parserObject;
	}
	
	@Override
	public void afterParser() {
		

		
		
	}
}
