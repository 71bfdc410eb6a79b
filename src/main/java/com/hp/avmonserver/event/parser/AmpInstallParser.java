/*
 * Parses an AMP install package body into an AmpInstallObject, copying eight delimited fields by
 * position and converting the file size to an int. A body whose field count differs from the
 * configured one yields null, while a missing body yields an object with no fields set.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.AmpInstallObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmpInstallParser extends AbstractParserFactory{
	private static final Logger logger = LoggerFactory.getLogger(AmpInstallParser.class);
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.ampinstall.packageBodyItemCount");
    
	@Override
	public ParserObject parser() {
		AmpInstallObject parserObject = new AmpInstallObject();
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
			parserObject.setOperType(bodyItemArray[4]);
			parserObject.setFileName(bodyItemArray[5]);
			// An empty size leaves fileSize unset; a non-numeric one makes Integer.parseInt throw
			// NumberFormatException out of parser().
			if (bodyItemArray[6]!=null&&!"".equals(bodyItemArray[6])){
				parserObject.setFileSize(Integer.parseInt(bodyItemArray[6]));
			}
			parserObject.setTargetName(bodyItemArray[7]);
		}	
		return parserObject;
	}
	
	@Override
	public void afterParser() {
	}
}
