/*
 * Holds file contents as byte chunks per request id; fetchFileContent returns and removes the
 * entry in one synchronized step, so a given content is handed out at most once.
 */
package com.hp.avmonserver.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileInstallCache {
	
	public static int timeout = 60;//Agent安装文件超时时间（秒）
	public static Map<String,List<byte[]>> cache = new HashMap<String,List<byte[]>>();
	
	public static synchronized void addFileContent(String requestId, List<byte[]> fileContent){
		cache.put(requestId, fileContent);
	}
	
	public static synchronized void removeFileContent(String requestId){
		cache.remove(requestId);
	}
	
	public static synchronized List<byte[]> fetchFileContent(String requestId){
		List<byte[]> fileContent = cache.get(requestId);
		if ( fileContent != null ){
			removeFileContent(requestId);
		}
		return fileContent;
	}
}
