/*
 * Reads a spreadsheet workbook from a URL or a local file and flattens every sheet into one
 * delimited text, returned as a node variable. executePlugin resolves the separator and opens the
 * stream, with url taking precedence over file. POI parses the stream, then sheets, rows and cells
 * are walked in index order: each cell's text is appended followed by the separator, and each
 * present row ends with a newline. getCellValue turns one cell into text, and the workbook and
 * stream are closed on every path.
 */
package com.zallero.crowdcontrol.webharvest.plugin.csv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class ExcelToCsvExtractorPlugin extends WebHarvestPlugin {

  private static final Logger logger = LoggerFactory.getLogger(ExcelToCsvExtractorPlugin.class);
  private static final String PLUGIN_NAME = "to-csv";
  private static final String URL_ATTRIBUTE = "url";
  private static final String FILE_ATTRIBUTE = "file";
  private static final String SEPARATOR_ATTRIBUTE = "separator";
  private static final String DEFAULT_SEPARATOR = ";";
  /**
   * Replaced only when the separator attribute yields a value; otherwise the value already held by
   * the field is kept.
   */
  private String separator = DEFAULT_SEPARATOR;

  @Override
  public String[] getValidAttributes() {
    return new String[]{URL_ATTRIBUTE, FILE_ATTRIBUTE, SEPARATOR_ATTRIBUTE};
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{};
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {

    StringBuilder text = new StringBuilder();
    InputStream input = null;

    String separatorAttribute = CommonUtil.nvl(evaluateAttribute(SEPARATOR_ATTRIBUTE, scraper), null);
    if (separatorAttribute != null) {
      separator = separatorAttribute;
    }

    Workbook wb = null;
    try {
      String url = CommonUtil.nvl(evaluateAttribute(URL_ATTRIBUTE, scraper), null);
      if (url != null) {
        logger.debug("Processing url {}", url);
        input = new URL(url).openStream();
      } else {
        String file = CommonUtil.nvl(evaluateAttribute(FILE_ATTRIBUTE, scraper), null);
        if (file == null) {
          // With neither attribute given this stops before any stream is opened, so the finally
          // block only sees nulls.
          throw new PluginException("Please define either url or file attribute");
        }
        logger.debug("Processing file {}", file);

        input = new FileInputStream(file);
      }

      // WorkbookFactory detects the format from the stream content, so both the older binary and
      // the newer XML spreadsheet formats are accepted.
      wb = WorkbookFactory.create(input);
      for (int i = 0; i < wb.getNumberOfSheets(); i++) {
        Sheet sheet = wb.getSheetAt(i);
        // getLastRowNum is the zero-based index of the last row, hence <=; rows never written come
        // back null and produce no line, so blank rows vanish from the output.
        for (int j = 0; j <= sheet.getLastRowNum(); j++) {
          Row row = sheet.getRow(j);
          if (row != null) {
            // getLastCellNum is one past the last cell index, and every cell, the last included,
            // is followed by the separator: cells a, empty, 7 give "a;;7;".
            for (int k = 0; k < row.getLastCellNum(); k++) {
              // A value holding the separator is quoted, its quotes doubled.
              String value = getCellValue(row.getCell(k));
              // Example with separator ';': x"y;z becomes "x""y;z", while a value holding quotes
              // but no separator is written unchanged.
              text.append(value.contains(separator) ? "\"" + value.replace("\"", "\"\"") + "\"" : value)
                .append(separator);
            }
            text.append('\n');
          }
        }
      }
    } catch (IOException | EncryptedDocumentException e) {
      logger.error(e.getMessage(), e);
      throw new PluginException(e);
    } finally {
      IOUtils.closeQuietly(wb);
      IOUtils.closeQuietly(input);
    }

    return new NodeVariable(text.toString());
  }

  private String getCellValue(Cell cell) {
    if (cell == null) {
      return "";
    }

    switch (cell.getCellType()) {
      case STRING:
        return cell.getStringCellValue();
      case NUMERIC:
        // Numbers are rounded to the nearest whole value, so 2.5 gives 3 and 12.49 gives 12, and
        // any decimals are lost.
        return String.valueOf(Math.round(cell.getNumericCellValue()));
      // Formula, boolean, blank and error cells all become empty text, even when a formula's
      // cached result is a number.
      default:
        return "";
    }
  }

}
