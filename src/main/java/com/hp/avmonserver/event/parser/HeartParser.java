/*
 * Parses a heartbeat package into a HeartObject holding id, arising time, status, agent IP and
 * gateway IP. The longer layouts also carry OS and host details. Bodies with the configured field
 * count or with seven, nine or eleven fields are accepted. Any other count returns null without a
 * log entry.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.HeartObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartParser extends AbstractParserFactory {
	
	/**
	 * Read once when the class loads; it adds one more accepted length beside 7, 9 and 11.
	 */
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.heart.packageBodyItemCount");
	private static final Logger logger = LoggerFactory.getLogger(HeartParser.class);
	
	@Override
	public ParserObject parser() {
		HeartObject heartObject = new HeartObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){					
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			if(packageBodyItemCount==bodyItemArray.length||bodyItemArray.length==7||bodyItemArray.length==9||bodyItemArray.length==11){
				heartObject.setType(bodyItemArray[0]);
				heartObject.setVersion(bodyItemArray[1]);
				heartObject.setId(bodyItemArray[2]);
				// Values under 15 characters are skipped and leave arisingTime unset. From longer
				// ones only the first 14 (yyyyMMddHHmmss) are parsed.
				if (bodyItemArray[3]!=null&&bodyItemArray[3].length()>=15){
					// Builds "yyyyMMdd HH:mm:ss" from characters 0–7, 8–9, 10–11 and 12–13, so
					// anything past the fourteenth character is ignored.
					String date =  bodyItemArray[3].substring(0, 8)+" "+bodyItemArray[3].substring(8, 10)+":"+bodyItemArray[3].substring(10, 12)+":"+bodyItemArray[3].substring(12, 14);
					try {
						// A formatter is created per call because SimpleDateFormat is not
						// thread-safe. A parse failure is logged, and the heartbeat is still
						// returned without a time.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
						heartObject.setArisingTime(sdf.parse(date));
					} catch (ParseException e) {
						logger.error(AvmonUtils.fullErrorMessage(e));
					}
				}
				// Status, agent IP and gateway IP are always the last three fields. Nine fields
				// add OS and OS version before them, and eleven also add host name and agent
				// version. A configured count outside these lengths sets only type, version, id
				// and time.
				if(bodyItemArray.length==7){
					heartObject.setStatus(bodyItemArray[4]);
					heartObject.setAgentIp(bodyItemArray[5]);
					heartObject.setGatewayIp(bodyItemArray[6]);
				}else if(bodyItemArray.length==9){
					heartObject.setOs(bodyItemArray[4]);
					heartObject.setOsVersion(bodyItemArray[5]);
					heartObject.setStatus(bodyItemArray[6]);
					heartObject.setAgentIp(bodyItemArray[7]);
					heartObject.setGatewayIp(bodyItemArray[8]);
				}else if(bodyItemArray.length==11){
					heartObject.setOs(bodyItemArray[4]);
					heartObject.setOsVersion(bodyItemArray[5]);
					heartObject.setHostName(bodyItemArray[6]);
					heartObject.setAgentVersion(bodyItemArray[7]);
					heartObject.setStatus(bodyItemArray[8]);
					heartObject.setAgentIp(bodyItemArray[9]);
					heartObject.setGatewayIp(bodyItemArray[10]);
				}	
			}else{
				return null;
			}
		}
		return heartObject;
	}
	
	@Override
	public void afterParser() {
	}
}
