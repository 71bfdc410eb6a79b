/*
 * Parses an alarm package body into an AlarmObject. Thirteen delimited fields are copied by
 * position, the timestamp field is rebuilt and parsed to a Date, and the alarm text is
 * base64-decoded. A body whose field count differs from the configured one is rejected with null.
 * Alarms produce nothing to send back, so generalSendObj returns null.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.AlarmObject;
import com.hp.avmonserver.minaserver.codec.DataPackageSendInfo;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmParser extends AbstractParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(AlarmParser.class);
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.alarm.packageBodyItemCount");
	
	@Override
	public ParserObject parser() {
		AlarmObject parserObject = new AlarmObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			// String.split drops trailing empty strings, so a body ending in empty fields has
			// fewer items and fails the count check below.
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);
			if(packageBodyItemCount!=bodyItemArray.length){
				logger.warn("Data format is error ,please check agent or gateway!");
				return null;
			}
			parserObject.setType(bodyItemArray[0]);
			parserObject.setVersion(bodyItemArray[1]);
			parserObject.setSource(bodyItemArray[2]);
			parserObject.setAlarmId(bodyItemArray[3]);
			parserObject.setNodeKey(bodyItemArray[4]);
			if (bodyItemArray[5]!=null){
				// Adds separators to a compact yyyyMMddHHmmss value: characters 0–7, then 8–9,
				// 10–11 and 12–13 become "yyyyMMdd HH:mm:ss".
				String date =  bodyItemArray[5].substring(0, 8)+" "+bodyItemArray[5].substring(8, 10)+":"+bodyItemArray[5].substring(10, 12)+":"+bodyItemArray[5].substring(12, 14);
				try {
					// A new formatter is made per call because SimpleDateFormat instances are not
					// thread-safe. On ParseException the error is logged, alarmTime stays unset
					// and the remaining fields are still copied.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
					parserObject.setAlarmTime(sdf.parse(date));
				} catch (ParseException e) {
					logger.error(AvmonUtils.fullErrorMessage(e));
				}
			}
			parserObject.setActiveStatus(bodyItemArray[6]);
			parserObject.setAlarmType(bodyItemArray[7]);
			parserObject.setAlarmPri(bodyItemArray[8]);
			parserObject.setAlarmTitle(bodyItemArray[9]);
			parserObject.setAlarmText(AvmonUtils.base64Decode(bodyItemArray[10]));
			parserObject.setAlarmCode(bodyItemArray[11]);
			parserObject.setAmpId(bodyItemArray[12]);
		}	
		return parserObject;
	}
	
	@Override
	public void afterParser() {
	}
	
	@Override
	public DataPackageSendInfo generalSendObj(){
		logger.info("unsupport this business!");
		return null;
	}
}
