/*
 * Turns the JSON array produced by the plugin body into a CSV document returned as UTF-8 bytes.
 * executePlugin reads the separator, quote and escape attributes, parses the body text into a list
 * of maps and passes it to createCsvDocument. prepareData builds one string row per non-null map
 * while growing a column list from the keys in first-seen order. normalizeResult then places that
 * list first as a header row and pads earlier, shorter rows with empty strings. Any failure,
 * including a body that is not a JSON array of objects, is logged and rethrown as a
 * RuntimeException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.csv;

import au.com.bytecode.opencsv.CSVWriter;

import com.zallero.crowdcontrol.webharvest.plugin.MachinePlugin;
import com.dorsadex.utils.gson.GsonUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.CharEncoding;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;

@MachinePlugin
public class ListToCsvPlugin extends WebHarvestPlugin {

  private static final Logger logger = LoggerFactory.getLogger(ListToCsvPlugin.class);

  private static final String PLUGIN_NAME = "list-to-csv";

  /**
   * Attribute names; each attribute's value counts only when it is exactly one character long.
   */
  private static final String SEPARATOR = "separator";

  private static final String QUOTE_SYMBOL = "quote-symbol";
  private static final String ESCAPE_SYMBOL = "escape-symbol";

  @Override
  public String[] getValidAttributes() {
    return new String[]{SEPARATOR, QUOTE_SYMBOL, ESCAPE_SYMBOL};
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{};
  }

  public String getName() {
    return PLUGIN_NAME;
  }

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext context) {
    try {
      // get attributes
      char separator = getSeparator(scraper);
      char quoteChar = getQuoteChar(scraper);
      char escapeChar = getEscapeChar(scraper);

      // execute body and get input data
      Variable bodyResult = executeBody(scraper, context);
      String json = bodyResult.toString();
      // Parsed with List.class, so element types are not checked here; a non-object element fails
      // later with a ClassCastException in prepareData, which the catch below wraps.
      @SuppressWarnings("unchecked") List<Map<String, Object>> records = (List<Map<String, Object>>) GsonUtils.GSON.fromJson(json, List.class);

      // create CSV document and return it
      byte[] doc = createCsvDocument(records, separator, quoteChar, escapeChar);
      return new NodeVariable(doc);
    } catch (Exception e) {
      logger.error("Error during conversion to csv", e);
      throw new RuntimeException(e);
    }
  }

  private char getSeparator(Scraper scraper) {
    String separatorString = evaluateAttribute(SEPARATOR, scraper);
    // Null, empty or longer values fall back to a comma: "|" gives '|', but "||" gives ','.
    return StringUtils.length(separatorString) == 1 ? separatorString.charAt(0) : ',';
  }

  private char getQuoteChar(Scraper scraper) {
    String quoteString = evaluateAttribute(QUOTE_SYMBOL, scraper);
    // Without a one-character value the quote character is CSVWriter.NO_QUOTE_CHARACTER, which is
    // passed to CSVWriter unchanged.
    return StringUtils.length(quoteString) == 1 ? quoteString.charAt(0) : CSVWriter.NO_QUOTE_CHARACTER;
  }

  private char getEscapeChar(Scraper scraper) {
    String escapeString = evaluateAttribute(ESCAPE_SYMBOL, scraper);
    // Same one-character rule as the separator; otherwise no escape character is used.
    return StringUtils.length(escapeString) == 1 ? escapeString.charAt(0) : CSVWriter.NO_ESCAPE_CHARACTER;
  }

  private byte[] createCsvDocument(List<Map<String, Object>> records, char separator, char quoteChar, char escapeChar) throws UnsupportedEncodingException {
    StringWriter stringWriter = new StringWriter();
    // Quote and escape characters go straight to CSVWriter; with NO_QUOTE_CHARACTER it writes
    // values without surrounding quotes and relies on normalizeCell.
    CSVWriter writer = new CSVWriter(stringWriter, separator, quoteChar, escapeChar);

    // Values are pre-escaped there only when no quote character is set, which is why the separator
    // and quote character are passed along.
    List<String[]> preparedData = prepareData(records, separator, quoteChar);

    writer.writeAll(preparedData);
    // The whole document is built in memory; every JVM supports UTF-8, so the declared encoding
    // exception does not arise here.
    return stringWriter.getBuffer().toString().getBytes(CharEncoding.UTF_8);
  }

  private List<String[]> prepareData(List<Map<String, Object>> records, char separator, char quoteChar) {
    List<String[]> result = new ArrayList<>();
    List<String> columnNames = new ArrayList<>(); // to avoid set random-order

    for (Map<String, Object> line : records) {
      // Null entries are skipped, so they add neither a row nor any columns.
      if (line == null) {
        continue;
      }
      // The column list only grows, and a row gets the columns known so far: {a:"x"} then
      // {a:"y",b:"z"} give rows [x] and [y,z], and the first is later padded to [x,""].
      updateColumnNames(columnNames, line.keySet()); //get new added columns

      String[] resultLine = new String[columnNames.size()];
      for (int i = 0; i < columnNames.size(); i++) {
        String columnName = columnNames.get(i);
        // A missing key and a JSON null both give an empty cell.
        Object columnValue = line.get(columnName);
        // Without a quote character the values are CSV-escaped here; with one, CSVWriter quotes
        // every value itself.
        resultLine[i] = (columnValue == null) ? "" : normalizeCell(String.valueOf(columnValue), separator, quoteChar);
      }
      result.add(resultLine);
    }
    return normalizeResult(columnNames, result);
  }

  private void updateColumnNames(List<String> columnNames, Set<String> keySet) {
    for (String currentColumnName : keySet) {
      if (!columnNames.contains(currentColumnName)) {
        columnNames.add(currentColumnName);
      }
    }
  }

  private List<String[]> normalizeResult(List<String> columnNames, List<String[]> records) {
    List<String[]> result = new ArrayList<>();
    int columnsNumber = columnNames.size();
    // The header row comes first, in the column order that prepareData recorded.
    result.add(columnNames.toArray(new String[columnsNumber]));

    for (String[] line : records) {
      result.add(normalizeLine(line, columnsNumber));
    }
    return result;
  }

  private String[] normalizeLine(String[] line, int lineSize) {
    String[] result = new String[lineSize];
    // A row already at full width is reused as is, not copied.
    if (line.length == lineSize) {
      result = line;
    } else if (line.length >= lineSize) {
      String errMessage = String.format("Too much columns in this line. %s awaiting, %s exists", lineSize, line.length);
      logger.error(errMessage);
      throw new RuntimeException(errMessage);
    } else {
      // Pads with empty strings up to the header width, for example [x] with 3 columns becomes [x,
      // "", ""].
      for (int i = 0; i < lineSize; i++) {
        if (line.length > i) {
          result[i] = line[i];
        } else {
          result[i] = StringUtils.EMPTY;
        }
      }
    }
    return result;
  }

  private String normalizeCell(String columnValue, char separator, char quoteChar) {
    if (quoteChar != CSVWriter.NO_QUOTE_CHARACTER) {
      return columnValue;
    }
    // escapeCsv quotes a value holding a comma, a quote or a line break; one holding another
    // separator is quoted too.
    String escaped = StringEscapeUtils.escapeCsv(columnValue);
    // Example with separator ';' and no quote character: x;y is unchanged by escapeCsv, so it
    // becomes "x;y"; a,b becomes "a,b" and say "hi" becomes "say ""hi""" through escapeCsv alone.
    return escaped.equals(columnValue) && columnValue.indexOf(separator) >= 0 ? "\"" + columnValue + "\"" : escaped;
  }

}
