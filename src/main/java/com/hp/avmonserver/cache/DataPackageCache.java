/*
 * Holds the pieces of a split data package until the final piece arrives, then joins their bodies.
 * Pieces are grouped under package type, agent id and package id joined with no separator.
 * cachePackageBody stores a piece. mergePackageBody appends the cached bodies in ascending
 * packageNo, then the body of the piece passed in, and drops the group. For example, cached pieces
 * 2:"B" and 1:"A" with final "C" give "ABC".
 */
package com.hp.avmonserver.cache;

import com.hp.avmonserver.minaserver.codec.DataPackageReceiveInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于数据包的缓存，处理分包结构的数据
 */
public class DataPackageCache {
	private static Logger logger = LoggerFactory.getLogger(DataPackageCache.class);
	private static Map<String, List<DataPackageReceiveInfo>> packageCache = new HashMap<String, List<DataPackageReceiveInfo>>();

	
	public static void cachePackageBody(DataPackageReceiveInfo receiveInfo){
		String key = receiveInfo.getPackageType() + receiveInfo.getAgentId() + String.valueOf(receiveInfo.getPackageId());
		synchronized (packageCache) {
			List<DataPackageReceiveInfo> listPackage = packageCache.get(key);
			// A missing or emptied list is replaced by a new one holding this piece.
			if(listPackage == null || listPackage.size() <= 0){
				listPackage = new LinkedList<DataPackageReceiveInfo>();
				listPackage.add(receiveInfo);
				packageCache.put(key, listPackage);
			} else {
				listPackage.add(receiveInfo);
			}
		}
	}
	
	
	//合并数据包
	public static DataPackageReceiveInfo mergePackageBody(DataPackageReceiveInfo receiveInfo){

		String key = receiveInfo.getPackageType() + receiveInfo.getAgentId() + String.valueOf(receiveInfo.getPackageId());
		
		String  packageBody = "";
		synchronized (packageCache) {
			List<DataPackageReceiveInfo> packageList = packageCache.get(key);
			if(packageList == null){
				// Nothing cached for this key means the package arrived whole and is returned
				// unchanged.
				return receiveInfo;
			}
			
			while(packageList != null && packageList.size() > 0){
				DataPackageReceiveInfo info = minPackageInfo(packageList);
				packageBody += info.getPackageBody();
				packageList.remove(info);
			}
			packageCache.remove(key);
		}
		
		packageBody += receiveInfo.getPackageBody();
		receiveInfo.setPackageBody(packageBody);
		
		return receiveInfo;
	}
	
	/**
	 * Returns the piece with the smallest packageNo; on ties the first in the list wins, and an
	 * empty list gives null.
	 */
	private static DataPackageReceiveInfo minPackageInfo(List<DataPackageReceiveInfo> packageList){
		DataPackageReceiveInfo info = null;
		for(DataPackageReceiveInfo packageInfo : packageList){
			short packageNo = packageInfo.getPackageNo();
			if (info == null){
				info = packageInfo;
			} else {
				if (info.getPackageNo() > packageNo){
					info = packageInfo;
				}
			}
		}
		
		return info;
	}
}
