/*
 * Resends the schedule policies of every agent that the agent cache lists with status 1. Each
 * agent's policies go out as one group of packets sharing a time-based package id. Every packet
 * carries a fresh operation id that is registered in the result cache before the write. Afterwards
 * the task looks for the first non-success result among those ids, then removes all of them from
 * the cache.
 */
package com.hp.avmonserver.timer;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.cache.AgentCache;
import com.hp.avmonserver.cache.ResultCache;
import com.hp.avmonserver.deploy.DeployAmp;
import com.hp.avmonserver.entity.Agent;
import com.hp.avmonserver.entity.ResultMessage;
import com.hp.avmonserver.entity.SchedulePolicy;
import com.hp.avmonserver.event.parser.entity.PolicySendObject;
import com.hp.avmonserver.minaserver.AgentEventHandler;
import com.hp.avmonserver.timer.base.BaseTask;
import com.hp.avmonserver.utils.Constrains;
import com.hp.avmonserver.utils.PropUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeployScheduleTask extends BaseTask{
	@Override
	public  void runTask() {
	
		List<Agent> agentList = AgentCache.getListByStatus(1);
		for (Agent agent : agentList) {
			List<SchedulePolicy> scheduleList = DeployAmp.getAgentScheduleList(agent.getAgentId());
			List<String> list = new ArrayList<String>();
			if(scheduleList != null && scheduleList.size() > 0){
	    		int packageNo = AvmonUtils.generateTimeIntId();
	    		int i = 1;
	    		int totalSize = scheduleList.size();
	    		for(SchedulePolicy policy : scheduleList){
	    			PolicySendObject policyObject = new PolicySendObject();
	    			policyObject.setPackageHeader(Constrains.PACKAGE_HEADER);
	    			policyObject.setPackageType(Short.parseShort(Constrains.PROTOCOL_SCHEDULE_TASK_TYPE));
	    			policyObject.setPackageVersion(Constrains.PROTOCOL_SCHEDULE_TASK_VERSION);
	    			policyObject.setPackageId(packageNo);
	    			// the last package of the group is numbered 0
	    			if(i==totalSize){
	    				// Packet numbers count up from 1 and the last packet gets 0, so three
	    				// policies are numbered 1, 2, 0 and a single policy is numbered 0.
	    				policyObject.setPackageNo((short)0);
	    			}else{
	    				policyObject.setPackageNo((short)i++);
	    			}
	    			policyObject.setPackageLength(0);
	    			policyObject.setAgentId(policy.getAgentId());
	    			policyObject.setAmpId(policy.getAmpInstId());
	    			policyObject.setInstance(policy.getInstance());
	    			policyObject.setInterval(policy.getSchedule());
	    			policyObject.setKpiCode(policy.getKpiCode());
	    			policyObject.setNodeKey(policy.getNodeKey());
	    			String operId = UUID.randomUUID().toString();
	    			policyObject.setOperId(operId);
	    			// The policy id is the AMP instance id, KPI code and instance joined with no
	    			// separator.
	    			String policyid = policy.getAmpInstId()+policy.getKpiCode()+policy.getInstance();
	    			policyObject.setPolicyId(policyid);
	    			policyObject.setSource("07");
	    			policyObject.setStatus("MOD");
	    			
	    			list.add(operId);
	    			int time = PropUtil.getInt("config", "avmon.receiveResult.schedule.waitTime");
	    			// The wait time is configured in seconds and is read again for each policy.
	    			// The cache entry exists before the write so that a failed write can store its
	    			// text under the same id.
	    			ResultCache.addResultMessage(operId, time*1000);
	    			String writeResult = AgentEventHandler.write(policyObject);
	    			// Write results starting with "00:" are taken as sent; any other text is
	    			// stored in the result cache for this operation.
	    			if(!writeResult.startsWith("00:")){
	    				ResultCache.updateResultMessage(operId, writeResult);
	    			}
	    		}
	    		
			}
			String returnMessage = "SUCCESS";
			for(String policyId : list){
				ResultMessage message = ResultCache.fetchResultMessage(policyId);
				if(message!=null && !message.getReturnType().equals(ResultMessage.RETURN_TYPE_SUCCESS)){
					returnMessage = message.getReturnType()+":"+message.getMessage();
					break;
				}
			}
			for(String policyId : list){
				ResultCache.removeResultMessage(policyId);
			}
		}
	}
}
