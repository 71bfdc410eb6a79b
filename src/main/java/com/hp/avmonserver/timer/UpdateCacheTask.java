/*
 * Refreshes a shared UpdateCache on each run and logs how long the refresh took in milliseconds.
 */
package com.hp.avmonserver.timer;

import com.hp.avmonserver.cache.UpdateCache;
import com.hp.avmonserver.timer.base.BaseTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateCacheTask extends BaseTask {
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Static, so every instance shares one cache, and initCache runs only on the first run.
	 */
	private static UpdateCache updateCache = null;

	public void runTask() {
		if (updateCache == null) {
			updateCache = new UpdateCache();
			updateCache.initCache();
		}
		long beginTime = System.currentTimeMillis();
		updateCache.updateData();
		long endTime = System.currentTimeMillis();
		logger.debug("Update cache total effort is :" + (endTime - beginTime) + "ms");
	}
}
