/*
 * Pairs a caller waiting for an asynchronous result with the code that delivers it, keyed by an
 * operation id. The waiter registers an INIT entry with a timeout, then fetchResultMessage polls
 * every 50 ms until the status is RETURN or the timeout passes and the entry is marked EXPIRE. The
 * deliverer calls updateResultMessage with a ResultMessage or a "type:message" string, and the
 * waiter gets a combined string and removes the entry. A result delivered before registration is
 * stored and picked up, because getResult and getVmResult keep an existing entry.
 */
package com.hp.avmonserver.cache;

import com.hp.avmon.utils.AvmonUtils;
import com.hp.avmonserver.entity.ResultMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultCache {
	private static final Logger logger = LoggerFactory.getLogger(ResultCache.class);
	/**
	 * Default wait in milliseconds.
	 */
	private static final int timeout = 15000;

	public static Map<String, ResultMessage> cache = new ConcurrentHashMap<String, ResultMessage>();

	public static void addResultMessage(String key) {
		addResultMessage(key, timeout);
	}

	/**
	 * Overwrites any entry with the same key, including a result already delivered.
	 */
	public static void addResultMessage(String key, int timeout) {
		ResultMessage resultMessage = new ResultMessage();
		resultMessage.setOperId(key);
		resultMessage.setCreateTime(System.currentTimeMillis());
		resultMessage.setStatus(ResultMessage.STATIC_INIT);
		resultMessage.setTimeout(timeout);
		cache.put(key, resultMessage);
	}

	public static void updateResultMessage(ResultMessage message) {
		// Updating in place keeps the original create time and timeout.
		ResultMessage resultMessage = cache.get(message.getOperId());
		if (resultMessage != null) {
			resultMessage.setStatus(message.getStatus());
			resultMessage.setMessage(message.getMessage());
			resultMessage.setReturnType(message.getReturnType());
		} else {
			cache.put(message.getOperId(), message);
		}
	}

	public static void updateResultMessage(String operId, String errMsg) {
		String returnType = errMsg;
		String msg = errMsg;
		// Splits at the first colon: "2E:disk full" gives type "2E" and message "disk full",
		// "a:b:c" gives "a" and "b:c", and with no colon both are the whole string; a null errMsg
		// throws.
		int n = errMsg.indexOf(":");
		if (n >= 0) {
			returnType = errMsg.substring(0, n);
			msg = errMsg.substring(n + 1);
		}
		ResultMessage resultMessage = cache.get(operId);
		if (resultMessage != null) {
			resultMessage.setReturnType(returnType);
			resultMessage.setMessage(msg);
			resultMessage.setStatus(ResultMessage.STATIC_RETURN);
		} else {
			ResultMessage message = new ResultMessage();
			message.setOperId(operId);
			message.setReturnType(returnType);
			message.setMessage(msg);
			message.setStatus(ResultMessage.STATIC_RETURN);
			message.setCreateTime(System.currentTimeMillis());
			// Status is already RETURN, so a later fetch returns it at once whatever this timeout
			// is.
			message.setTimeout(1000);
			cache.put(operId, message);
		}
	}

	public static void removeResultMessage(String key) {
		cache.remove(key);
	}

	public static ResultMessage fetchResultMessage(String key) {
		ResultMessage message = null;
		while (true) {
			// Re-read on every pass, so removal or replacement by another thread is seen; a
			// missing entry ends the wait with null.
			message = cache.get(key);
			if (message == null) {
				logger.error("ResultMessage fetch message object fault!");
				return null;
			}
			long lastUpdatetime = System.currentTimeMillis();
			long beginTime = message.getCreateTime();
			long total = lastUpdatetime - beginTime;
			// RETURN is checked before the timeout, so a result present at this check wins even if
			// the time is already up.
			if ((message != null)
					&& (message.getStatus().equals(ResultMessage.STATIC_RETURN))) {
				return message;
			}
			// With timeout 15000 and the entry created at time t, a check at t + 15050 gives total
			// 15050 > 15000, and the entry is marked EXPIRE in place.
			if (total > message.getTimeout()) {
				message.setMessage("Waiting for result overtime.");
				message.setReturnType(ResultMessage.RETURN_TYPE_UNKNOWN_ERROR);
				message.setStatus(ResultMessage.STATIC_EXPIRE);
				return message;
			}
			try {
				// An interrupt is logged and polling carries on.
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				logger.error(AvmonUtils.fullErrorMessage(e));
			}
		}
	}

	public static String getResult(String key, int timeout) {
		// An existing entry is reused, so its own create time and timeout apply instead of the
		// argument.
		if (cache.get(key) == null) {
			addResultMessage(key, timeout);
		}
		ResultMessage message = fetchResultMessage(key);
		if (message != null) {
			String returnMessage = message.getReturnType() + ":"
					+ message.getMessage();
			// Removed in both the RETURN and EXPIRE cases, so a delivery after expiry creates a
			// new unclaimed entry.
			removeResultMessage(key);
			return returnMessage;
		}
		// Reached only when the entry disappeared while waiting.
		return "4E:Internal Error, Can not find ResultMessage Object.";
	}

	public static String getVmResult(String key, int timeout) {
		// An existing entry is reused, as in getResult. Only the message is returned, without the
		// return type.
		if (cache.get(key) == null) {
			addResultMessage(key, timeout);
		}
		ResultMessage message = fetchResultMessage(key);
		if (message != null) {
			String returnMessage = message.getMessage();
			removeResultMessage(key);
			return returnMessage;
		}
		// This fallback keeps its type prefix, unlike the plain message returned above.
		return "4E:Internal Error, Can not find ResultMessage Object.";
	}
}
