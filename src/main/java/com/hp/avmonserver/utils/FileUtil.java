/*
 * Reads a whole file into memory as a list of byte-array chunks plus a total size, returned under
 * FILE_CONTENT_MAP and FILE_SIZE_MAP; on failure the map holds only an "error" message.
 */
package com.hp.avmonserver.utils;

import com.hp.avmon.utils.AvmonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

	public static String FILE_SIZE_MAP = "fileSize";
	public static String FILE_CONTENT_MAP = "fileContent";
	private static Logger logger = LoggerFactory.getLogger(FileUtil.class);

	public static Map getBytes(String filePath) {
		Map map = new HashMap();
		List<byte[]> list = new LinkedList<byte[]>();
		File file = new File(filePath);
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
			map.put("error", "File " + filePath + " not Found!");
			return map;
		}
		int size = 1024;
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size);

		byte[] b = new byte[size];
		int n;
		int count = 0;
		int fileSize = 0;
		try {
			// collect the file in chunks of up to ten reads each
			while ((n = fis.read(b)) != -1) {
				count++;
				bos.write(b, 0, n);
				// Every tenth read closes a chunk, so chunks hold at most 10 × 1024 bytes; e.g.
				// 25,000 bytes read in full 1024-byte blocks give chunks of 10240, 10240 and 4520.
				if (count % 10 == 0) {
					list.add(bos.toByteArray());
					fileSize += bos.toByteArray().length;
					bos = new ByteArrayOutputStream(size);
					b = new byte[size];
				}
			}
		} catch (IOException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
			// The read-error path closes the stream and returns without size or content entries.
			map.put("error", "read file " + filePath + " fault!");
			try {
				fis.close();
			} catch (IOException e1) {
				logger.error(AvmonUtils.fullErrorMessage(e1));
			}
			return map;
		}
		// Adds the partial last chunk; when the count ends on a multiple of ten nothing is
		// pending, so an empty file yields an empty list and size 0.
		if (count % 10 != 0) {
			list.add(bos.toByteArray());
			fileSize += bos.toByteArray().length;
		}
		map.put(FILE_SIZE_MAP, fileSize);
		map.put(FILE_CONTENT_MAP, list);
		try {
			fis.close();
		} catch (IOException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
		try {
			bos.close();
		} catch (IOException e) {
			logger.error(AvmonUtils.fullErrorMessage(e));
		}
		count = 0;
		return map;
	}
}
