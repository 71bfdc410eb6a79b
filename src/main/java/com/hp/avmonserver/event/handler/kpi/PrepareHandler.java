/*
 * Prepares a raw KPI event for the handlers that follow. SELFMON events only mark their
 * selfmon_track row and stop the chain. Other events get their MO resolved, the amp id and KPI
 * info attached, long fields trimmed and the display value built. An event whose MO or KPI code
 * cannot be resolved is recorded with the current time in an ignored map and stopped by returning
 * false. For numeric KPIs it fills numValue, the value CheckThresholdHandler compares, and a
 * strValue formatted by precision and unit.
 */
package com.hp.avmonserver.event.handler.kpi;

import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.AmpCache;
import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.entity.AmpInstance;
import com.hp.avmonserver.entity.KpiEvent;
import com.hp.avmonserver.entity.KpiInfo;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.KpiEventHandler;
import com.hp.avmonserver.utils.Constrains;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 *
 * 根据mo和kpi信息来修改指标对外展现的指标内容
 *     如果kpi部分内容为字符串值则：string
 *     如果kpi部分内容为数字值则：精确(precision)值+unit
 *
 * @see KpiEventHandler
 *
 */
public class PrepareHandler extends KpiEventHandler {
    @Autowired
    @Qualifier("jdbcTemplate")
    private JdbcTemplate jdbcTemplate;
    /**
     * These map a mismatched key to the Date it was last ignored, and are only read by
     * dumpIgnoredList.
     */
    public static Map<String, Object> ignoredMoList = new ConcurrentHashMap<String, Object>();
    public static Map<String, Object> ignoredKpiList = new ConcurrentHashMap<String, Object>();
    public static Map<String, Object> ignoredAmpList = new ConcurrentHashMap<String, Object>();

    @Override
    public boolean onNewKpiEvent(KpiEvent event) throws Exception {

        // For SELFMON the event value carries the track id. Returning false keeps the watchdog
        // event away from threshold checks.
        if(event.getKpiCode().equals("SELFMON")) {
            //Handle self watchdog messages;
            String sql = "update selfmon_track set complete_time=?,process_result=1 where track_id=?";
            jdbcTemplate.update(sql,new Date(),event.getValue());
            return false;
        }

        Agent agent = AgentCache.getAgent(event.getAgentId());
        if(agent != null) {
            // Refreshed for every non-SELFMON event from a known agent, including events later
            // ignored.
            agent.setLastUpdateTime(new Date());
        }

		MO mo = MoCache.getMoById(event.getMoId());
		//通过IP查找对应的监控点
		if (mo == null){
			// The incoming moId may hold an MO id, an ip or a host name; they are tried in that
			// order.
			mo = MoCache.getMoByAttr("ip",event.getMoId());
			
		}
		if (mo == null){
			mo = MoCache.getMoByAttr("hostName",event.getMoId());
		}
		
		if (mo == null) {
			mo = MoCache.getMoByAttr("hostName",event.getMoId());
		}
		if (mo == null) {
			log.info("Kpi-Event has been ignored! because {} Mismatch moId or ip!",event.getMoId());
			ignoredMoList.put(event.getMoId(), new Date());
			return false;
		}
		// Rewritten to the canonical id so later handlers can find the MO with getMoById.
		event.setMoId(mo.getMoId());
		//Attach Amp Instance
		AmpInstance ampInstance = AmpCache.getAmpInstance(event.getAgentId(),event.getAmpInstId());
		if (ampInstance != null) {
			event.setAmpId(ampInstance.getAmpId());
		}else{
			event.setAmpId("NA");
		}
		//Attach KPI attributes
		KpiInfo kpiInfo =AmpCache.getKpiInfo(event.getKpiCode());
		if (kpiInfo == null) {
			log.info("Kpi-Event has been ignored! because (kpiCode={}) Mismatch! ",event.getKpiCode());
			ignoredKpiList.put(event.getKpiCode(), new Date());
			return false;
		}
		
		// A null instance becomes "All", and instance and value are cut to 1000 characters before
		// any formatting.
		if (event.getInstance()== null) event.setInstance("All");
		if (event.getInstance().length() > 1000){
			event.setInstance(event.getInstance().substring(0,1000));
			log.warn("Event instance {} is too long, only fetch first 1000 bytes.",event.getInstance());
		}
		if (event.getValue() != null && event.getValue().length() > 1000){
			event.setValue(event.getValue().substring(0,1000));
			log.warn("Event Value {} is too long, only fetch first 1000 bytes.",event.getValue());
		}
		
		float numValue = 0;
		String strValue = event.getValue();
		if (kpiInfo.getDataType() == Constrains.KPI_DATA_TYPE_NUMBER) {
			try {
				// A value that cannot be parsed counts as 0.
				numValue = Float.valueOf(event.getValue());
			} catch(Exception e) {
				//无法转成浮点数时，数值按0处理。
			}
			if (kpiInfo.getCalcMethod() != null && kpiInfo.getCalcMethod().toUpperCase().equals("PERCENT")) {
				// PERCENT scales the value by 100. For example, "0.256" becomes 25.6, and with
				// precision 1 and unit "%" the shown text is "25.6%".
				numValue = numValue * 100;
				strValue = String.format("%.2f%%", numValue);
			}
			// Rounds to 4 decimals. Locale.ROOT keeps '.' as the decimal mark so Float.valueOf can
			// parse the text back.
			numValue = Float.valueOf(String.format(Locale.ROOT, "%.4f", numValue));
			event.setNumValue(numValue);
			//格式化浮点数值，保留小数位数;
			if (kpiInfo.getPrecision() == 0) {
				// Precision 0 truncates toward zero, so 12.9 is shown as "12".
				int intValue = (int) numValue;
				strValue = String.valueOf(intValue);
			} else {
				strValue = String.format("%." + kpiInfo.getPrecision() + "f",numValue); 
			}
			// The unit is appended only when set.
			if (!"".equals(strValue) && kpiInfo.getUnit() != null)
				strValue += kpiInfo.getUnit();
			event.setStrValue(strValue);
		} else {
			event.setStrValue(strValue);   //例如：running状态 
		}
		//limit the value length to 1024.
		if (event.getValue() != null && event.getValue().length() > 1024) {
			event.setValue(event.getValue().substring(0, 1024));
			event.setStrValue(event.getValue());
		}
        return true;
    }

    /**
     * 描述:(打印被忽略的列表)
     * <p/>
     *
     * @param type
     * @return
     */
    public static String dumpIgnoredList(int type) {
        // Type 0 lists MOs, 1 amps and 2 KPI codes; any other type returns an empty string.
        String s = "";
        if (type == 0) {
            s += String.format("Mismatch MO List\n\r");
            s += String.format("====================\n\r");
            for (String key : ignoredMoList.keySet()) {
                s += String.format("\t%s\t%s\n\r", key, ignoredMoList.get(key));
            }
        }

        if (type == 1) {
            s += String.format("Mismatch Amp List\n\r");
            s += String.format("====================\n\r");
            for (String key : ignoredAmpList.keySet()) {
                s += String.format("\t%s\t%s\n\r", key, ignoredAmpList.get(key));
            }
        }

        if (type == 2) {
            s += String.format("Mismatch Kpi List\n\r");
            s += String.format("====================\n\r");
            for (String key : ignoredKpiList.keySet()) {
                s += String.format("\t%s\t%s\n\r", key, ignoredKpiList.get(key));
            }
        }
        return s;
    }

}
