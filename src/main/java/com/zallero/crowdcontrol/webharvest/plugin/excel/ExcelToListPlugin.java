package com.zallero.crowdcontrol.webharvest.plugin.excel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Types;
import java.text.DateFormat;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.processors.plugins.DbColumnDescription;
import org.webharvest.runtime.processors.plugins.DbRowVariable;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.Variable;

public class ExcelToListPlugin extends WebHarvestPlugin {
	private static final Logger logger = LoggerFactory.getLogger(ExcelToListPlugin.class);
	// DateFormat is not thread-safe, so each thread formats with its own instance.
	private static final ThreadLocal<DateFormat> DATE_FORMATTER = ThreadLocal.withInitial(() -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US));
	
	private static final String PLUGIN_NAME = "excel-to-list";

	public String[] getValidAttributes() {
		return new String[] {};
	}

	@Override
	public String[] getRequiredAttributes() {
		return new String[] {};
	}

	@Override
	public String getName() {
		return PLUGIN_NAME;
	}
	
	/**
	 * Excel To List Web Harvest plugin executor.
	 *  Works in following manner:
	 *   1. Take result of the plugin body
	 *   2. Handles it as excel binary data
	 *   3. Converts it to DbRowVariable objects time by the time
	 *   4. Adds it to the ListVariable
	 *   5. Result is ListVariable object. Which now can be used by other plugins & nodes.
	 */
	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
		Variable bodyResult = executeBody(scraper, scraperContext);
		byte[] content = bodyResult.toBinary();
		InputStream input = new ByteArrayInputStream(content);
		try {
			Workbook wb = WorkbookFactory.create(input);
			return convertResult(wb);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any parse failure, including unreadable or non-Excel bytes, is logged and rethrown
			// unchecked so the run stops.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns "" for a missing cell and for any type other than STRING or NUMERIC, such as
	 * boolean, formula or blank.
	 */
	private String getCellValue(Cell cell) {
		if(cell == null) {
			return "";
		}
        switch (cell.getCellType()) {
            case STRING:
            	return cell.getStringCellValue();
            case NUMERIC:
            	if(DateUtil.isCellDateFormatted(cell)) {
                    // Dates use the US medium style, for example "Jan 5, 2020".
                    return DATE_FORMATTER.get().format(cell.getDateCellValue());
                } else {
                    // Non-date numbers are rounded to a whole value, so 2.5 becomes "3" and 1234.4
                    // becomes "1234"; fractions are lost.
                    return String.valueOf(Math.round(cell.getNumericCellValue()));
                }
            default:
            	return "";
        }
	}
	
	private ListVariable convertResult(final Workbook wb) {
		// *** Excel To List parsing &  === begin ===
		ListVariable listResult = new ListVariable();
		// Only the first sheet is read; any further sheets are ignored.
		Sheet sheet = wb.getSheetAt(0);
		// columns
		Row head = sheet.getRow(0);
		// Row 0 is the header and fixes the column count for every data row; getLastCellNum is one
		// past the last used cell, so a header with cells A to C gives 3. A sheet with no row 0
		// makes head null and fails here.
		int numCols = head.getLastCellNum();
		DbColumnDescription[] columnDescriptions = new DbColumnDescription[numCols];
		for (int col = 0; col < numCols; col++) {
			String colName = getCellValue(head.getCell(col));
			// Every column is typed VARCHAR because getCellValue always yields a String.
			columnDescriptions[col] = new DbColumnDescription(colName, Types.VARCHAR);
		}
		// rows
		for (int j = 1; j <= sheet.getLastRowNum(); j++) {
			Row row = sheet.getRow(j);
			// Rows never written in the file come back null and are skipped, not emitted as empty
			// records.
			if (row != null) {
				// Cells beyond the header width are dropped, and missing cells become empty
				// strings, so every record has exactly numCols values.
				Object[] rowData = new Object[numCols];
				for (int k = 0; k < numCols; k++) {
					rowData[k] = getCellValue(row.getCell(k));
				}
				listResult.addVariable(new DbRowVariable(columnDescriptions, rowData));
			}
		}
		// *** Excel To List parse &  === end ===
		return listResult;
	}
}
