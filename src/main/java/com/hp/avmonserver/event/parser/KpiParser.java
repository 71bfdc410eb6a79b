/*
 * Parses a KPI package into a KPIObject, copying ten delimited fields by position and converting
 * the 14-character timestamp in field 7 to a Date. Any of these returns null: an empty split, a
 * wrong field count, a timestamp of the wrong length, or one that fails to parse.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.KPIObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiParser extends AbstractParserFactory {
	private static final Logger logger = LoggerFactory.getLogger(KpiParser.class);
	private static int packageBodyItemCount = PropUtil.getInt("config","avmon.protocol.package.kpi.packageBodyItemCount");
	
	@Override
	public ParserObject parser() {
		KPIObject kpiObject = new KPIObject();
		String packageBody = getPackageBody();
		if (packageBody!=null){
			String[] bodyItemArray = packageBody.split(Constrains.MESSAGE_ITEM_SPLIT);	
			// Split yields no items only when the body is made up solely of separators. An empty
			// string gives one empty item and fails the count check instead.
			if (bodyItemArray.length==0){
				logger.warn("Receive Empty KPI Body.");
				return null;
			}else if (packageBodyItemCount!=bodyItemArray.length){
				logger.warn("Data format is error ,please check agent or gateway! body={}",packageBody);
				return null;
			}else{
				kpiObject.setType(bodyItemArray[0]);
				kpiObject.setVersion(bodyItemArray[1]);
				kpiObject.setSource(bodyItemArray[2]);
				kpiObject.setKpiCode(bodyItemArray[3]);
				kpiObject.setNodeKey(bodyItemArray[4]);
				kpiObject.setKpiValue(bodyItemArray[5]);
				kpiObject.setInstance(bodyItemArray[6]);	
				// The length check runs first so only values of yyyyMMddHHmmss size reach the
				// formatter.
				if(bodyItemArray[7]==null||bodyItemArray[7].length()!=14){
					logger.warn("Date {} format is error ,please check agent or gateway! body={}",bodyItemArray[7],packageBody);
					return null;
				}
				if (bodyItemArray[7]!=null){
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
						// SimpleDateFormat is lenient by default, so out-of-range parts such as
						// minute 61 roll over rather than failing. A ParseException rejects the
						// whole package, unlike the alarm and heartbeat parsers.
						kpiObject.setArisingTime(sdf.parse(bodyItemArray[7]));
					} catch (ParseException e) {
						logger.error(AvmonUtils.fullErrorMessage(e));
						return null;
					}
				}
				kpiObject.setGroupId(bodyItemArray[8]);
				kpiObject.setAmpId(bodyItemArray[9]);
			}
		}	
		return kpiObject;
	}
	
	@Override
	public void afterParser() {
	}
}
