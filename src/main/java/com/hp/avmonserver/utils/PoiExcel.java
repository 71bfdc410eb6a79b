package com.hp.avmonserver.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class PoiExcel {
	private PoiExcel() {
	}

	/**
	 * Reads sheet number sheet (1 is the first) of an Excel file. The first row is the header; each
	 * row holds its cells up to the header's width, or to its last cell that is not blank when that
	 * lies further; blank cells are null, numbers are as shown in the sheet.
	 */
	public static ImportExcelResult importExcel(String fileName, int sheet) {
		ImportExcelResult result = new ImportExcelResult();
		DataFormatter formatter = new DataFormatter();
		try (Workbook wb = WorkbookFactory.create(new File(fileName), null, true)) {
			Sheet s = wb.getSheetAt(sheet - 1);
			for (int i = s.getFirstRowNum(); i <= s.getLastRowNum(); i++) {
				Row row = s.getRow(i);
				if (row == null || row.getLastCellNum() <= 0) {
					continue;
				}
				ArrayList<String> cells = new ArrayList<String>();
				for (int c = 0; c < row.getLastCellNum(); c++) {
					String value = formatter.formatCellValue(row.getCell(c)).trim();
					cells.add(value.length() == 0 ? null : value);
				}
				// blank cells at the end are no columns, but a row is as wide as the header
				int width = result.rows.isEmpty() ? 0 : result.rows.get(0).size();
				while (cells.size() > width && cells.get(cells.size() - 1) == null) {
					cells.remove(cells.size() - 1);
				}
				while (cells.size() < width) {
					cells.add(null);
				}
				result.rows.add(cells);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + fileName, e);
		}
		result.rowCount = result.rows.size();
		result.colCount = result.rowCount == 0 ? 0 : result.rows.get(0).size();
		return result;
	}
}
