/*
 * Normalises a new alarm before later handlers see it. It cleans and shortens the content, fills a
 * missing title and source, cuts the instance, and resolves the alarm's MO id through the MO
 * cache. An alarm whose MO cannot be resolved is logged and reported as false; close events only
 * set status 9.
 */
package com.hp.avmonserver.event.handler.alarm;

import com.hp.avmonserver.cache.MoCache;
import com.hp.avmonserver.entity.Alarm;
import com.hp.avmonserver.entity.MO;
import com.hp.avmonserver.event.handler.base.AlarmEventHandler;

public class PrepareHandler extends AlarmEventHandler {



	@Override
	public boolean onNewAlarmEvent(Alarm e) throws Exception {
		
		//避免单引号问题
		e.setContent(e.getContent().replaceAll("'", " "));
		
		//避免内容过长
		if (e.getContent().length()>3900)
			e.setContent(e.getContent().substring(0,3899));
		
		
		
		e.setContent(e.getContent().replaceAll("'", "\""));
		
		//调试用的
		String oldMoId=e.getMoId();
		
		//1. 如果标题为空，则取内容前20字符作为标题
		if ((e.getTitle()==null || e.getTitle().equals("")) && 
				e.getContent()!=null )
		{
			e.setTitle(e.getContent().substring(0,Math.min(e.getContent().length(), 20)));
		}
//		1.1 遍历所有MO属性下的 原始网管IP和hostName
		MO mo = MoCache.getMoById(e.getMoId());
		if (mo ==null)
			mo = MoCache.getMoByAttr("ip", e.getMoId());
		if (mo ==null)
			mo= MoCache.getMoByAttr("hostName", e.getMoId());
		if (mo ==null)
			mo= MoCache.getMoById(e.getAgentIp());

		if (mo !=null)
		{
			e.setMoId( mo.getMoId() );
			e.setSourceIp(mo.getAttr("ip"));
		}
		
		//2. 如果source为空，则填入
		if (e.getSource()==null || 
				e.getSource().equals("") || 
				e.getSource().equals("null"))
		{
			// An empty source, or the literal text "null", is replaced.
			e.setSource( "Avmon" );
		}
		//3. 截断instance
		if (e.getInstance()!=null && e.getInstance().length()>50)
		{
			e.setInstance( e.getInstance().substring(0,50) );
		}
		
		if (mo != null)
		{
			log.debug("Mo-Mapping {} -> {}.",oldMoId,e.getMoId() );
			e.setMoId( mo.getMoId() );

			return true;
		}
		else
		{
			log.warn("Alarm has been ignored because can not match moId {} ! ({})",oldMoId,e);
			return false;
		}
		
	}

	@Override
	public boolean onCloseAlarmEvent(Alarm alarm) {
		alarm.setStatus(9);
		return true;		
	}	


}
