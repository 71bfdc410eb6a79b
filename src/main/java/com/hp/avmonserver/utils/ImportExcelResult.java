package com.hp.avmonserver.utils;

import java.util.ArrayList;

/**
 * The cells of one sheet as text: rows.get(0) is the header row.
 */
public class ImportExcelResult {
	public int colCount;
	public int rowCount;
	public ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
}
