/*
 * Turns the body of a schedule-policy package into a PolicySendObject. The base class supplies the
 * body through getPackageBody, so the caller must set it before calling parser. The body is split
 * on the message-item separator, and the pieces are copied by position into the object's fields.
 * When the number of pieces differs from the configured count, a warning is logged and no object
 * is produced. afterParser does nothing here.
 */
package com.hp.avmonserver.event.parser;

import com.hp.avmonserver.event.parser.base.AbstractParserFactory;
import com.hp.avmonserver.event.parser.base.ParserObject;
import com.hp.avmonserver.event.parser.entity.PolicySendObject;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendScheduleParser extends AbstractParserFactory {
    private static final Logger logger = LoggerFactory
            .getLogger(SendScheduleParser.class);
    /**
     * Expected number of items in a schedule body, read once from the "config" properties when the
     * class loads; it must be at least 10, because parser reads indexes 0 through 9.
     */
    private static int packageBodyItemCount = PropUtil.getInt("config",
            "avmon.protocol.package.schedule.packageBodyItemCount");

    @Override
    public void afterParser() {

    }

    @Override
    public ParserObject parser() {
        PolicySendObject parserObject = new PolicySendObject();
        String mainMessageString = getPackageBody();
        String[] messageItem;
        // A null body skips all parsing and returns a PolicySendObject whose fields are all unset,
        // not null.
        if (null != mainMessageString) {
            // String.split reads the separator as a regular expression and drops trailing empty
            // strings, so a body such as "a;b;;" yields two items, not four, and is then rejected
            // by the count check below.
            messageItem = mainMessageString.split(Constrains.MESSAGE_ITEM_SPLIT);
            // Any mismatch, too few or too many items, returns null instead of a partly filled
            // object.
            if (packageBodyItemCount != messageItem.length) {
                logger.warn("Data format is error ,please check agent or " +
                        "gateway!");
                return null;
            }
            // Item positions are fixed: type, version, source, policy id, status, interval, node
            // key, instance, KPI code, then amp id.
            parserObject.setType(messageItem[0]);
            parserObject.setVersion(messageItem[1]);
            parserObject.setSource(messageItem[2]);
            parserObject.setPolicyId(messageItem[3]);
            parserObject.setStatus(messageItem[4]);
            parserObject.setInterval(messageItem[5]);
            parserObject.setNodeKey(messageItem[6]);
            parserObject.setInstance(messageItem[7]);
            parserObject.setKpiCode(messageItem[8]);
            parserObject.setAmpId(messageItem[9]);
            
        }
        return parserObject;
    }

}
