/*
 * Parses a command package body into a CommandSendObject, copying nine delimited fields by
 * position and turning the timeout field into an int. A body whose field count differs from the
 * configured one is rejected with null, while a missing body gives an object with no fields set.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.CommandSendObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandParser extends AbstractParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(CommandParser.class);
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.command.packageBodyItemCount");
	
	@Override
	public ParserObject parser() {
		CommandSendObject parserObject = new CommandSendObject();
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
			parserObject.setCmdId(bodyItemArray[3]);
			parserObject.setCmdCode(bodyItemArray[4]);
			parserObject.setNodeKey(bodyItemArray[5]);
			// An empty timeout leaves the field unset; a non-numeric value makes Integer.parseInt
			// throw NumberFormatException out of parser().
			if (bodyItemArray[6]!=null && !"".equals(bodyItemArray[6])){
				parserObject.setTimeout(Integer.parseInt(bodyItemArray[6]));
			}
			parserObject.setTransType(bodyItemArray[7]);
			parserObject.setAmpId(bodyItemArray[8]);
		}	
		return parserObject;
	}
	
	@Override
	public void afterParser() {
	}
}
