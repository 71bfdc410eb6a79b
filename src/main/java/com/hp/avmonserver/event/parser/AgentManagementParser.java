/*
 * Turns the split body of an agent-management package into an AgentObject holding the agent id,
 * agent IP and gateway IP. A body with the wrong field count yields null, while a missing body
 * yields an object with no fields set.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.AgentObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentManagementParser extends AbstractParserFactory {
	/**
	 * Read once when the class loads, so the expected field count stays fixed for the life of the
	 * process.
	 */
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.gatewayagent.packageBodyItemCount");
	private static final Logger logger = LoggerFactory.getLogger(AgentManagementParser.class);
	
	@Override
	public ParserObject parser() {
		AgentObject agentObject = new AgentObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			if(packageBodyItemCount!=bodyItemArray.length){
				logger.warn("Data format is error ,please check agent or gateway!");
				return null;
			}
			// Fields 0 and 1 are not copied; only positions 2 to 4 are read.
			agentObject.setAgentId(bodyItemArray[2]);
			agentObject.setAgentIp(bodyItemArray[3]);
			agentObject.setGatewayIp(bodyItemArray[4]);
		}
		return agentObject;
	}
	
	@Override
	public void afterParser() {
	}
}
