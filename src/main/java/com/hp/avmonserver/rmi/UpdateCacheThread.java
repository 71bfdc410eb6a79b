/*
 * Runs on its own thread to ask the injected remote service to refresh the cache named by
 * cacheType, then repeats the same refresh request on each server that AvmonServerStore lists as
 * non-main. Both remoteService and cacheType must be set before start(). A RemoteException from
 * the first call is only logged, so the fan-out to the other servers still happens.
 */
package com.hp.avmonserver.rmi;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.api.AvmonServer;
import com.hp.avmonserver.entity.AvmonServerConfig;
import com.hp.avmonserver.store.AvmonServerStore;

import java.rmi.RemoteException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCacheThread extends Thread{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	private RemoteService remoteService;
	private String cacheType;
	
	public String getCacheType() {
		return cacheType;
	}

	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}

	@Override
	public void run() {
		try {
			logger.debug("UpdateCacheThread!!");
			remoteService.serverUpdateCache(cacheType);	
		} catch (RemoteException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
		
		// Notify every non-main server to refresh its cache as well
		List<AvmonServerConfig> list = AvmonServerStore.getAvmonServerList();
		for (int i = 0; i < list.size(); i++) {
			AvmonServerConfig inst = list.get(i);
			// A new client is built for each row and pointed at that row's RMI address before the
			// refresh call.
			AvmonServer server = new AvmonServer();
			server.init(inst.getServerRmi());
			server.serverUpdateCache(cacheType);			
		}		
	}

	public RemoteService getRemoteService() {
		return remoteService;
	}

	public void setRemoteService(RemoteService remoteService) {
		this.remoteService = remoteService;
	}
	
	
}
