/*
 * Runs small bot configs through the convert-number, convert-percent, convert-price, convert-date
 * and convert-json elements and compares the outputs with fixed strings. The last test calls
 * DateTimeUtils and TextUtility directly. The run helper gives each element its own numbered
 * var-def in a single config and reads the vars back in that order, so the expected lists line up
 * with the elements by position. A pipe-separated input is expected back pipe-separated, with each
 * part converted on its own.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorsadex.utils.ct.date.DateTimeUtils;
import com.zallero.crowdcontrol.webharvest.util.TextUtility;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import standin.Bots;

class ConvertersTest {

    /** Runs each element in one bot config and gives their results in order. */
    static List<String> run(String... elements) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            // The var name comes from the loop index, which is how the second loop finds each
            // result again.
            body.append("<var-def name='v").append(i).append("'>").append(elements[i]).append("</var-def>");
        }
        Scraper scraper = Bots.run(body.toString());
        List<String> results = new ArrayList<>();
        for (int i = 0; i < elements.length; i++) {
            results.add(Bots.var(scraper, "v" + i));
        }
        return results;
    }

    @Test
    void convertNumberFormatsRoundsAndConvertsEachValue() {
        // With no format, 3.14159 comes out as 3.14 after its spaces are trimmed. For 2.5 and
        // -2.5, round gives 3, floor gives -3 and ceil gives -2.
        assertEquals(List.of("1,234.57|2.00", "3.14", "3", "-3", "-2"), run(
                "<convert-number output-format='#,##0.00'>1,234.567|2</convert-number>",
                "<convert-number> 3.14159 </convert-number>",
                "<convert-number rounding='round'>2.5</convert-number>",
                "<convert-number rounding='floor'>-2.5</convert-number>",
                "<convert-number rounding='ceil'>-2.5</convert-number>"));
    }

    @Test
    void convertPercentKeepsTheNumber() {
        assertEquals(List.of("12.5%|7%"), run("<convert-percent>12.5 Percent|7 %</convert-percent>"));
    }

    @Test
    void convertPriceWritesTheCurrencyThePatternAsks() {
        // In output-format, CCC writes a three-letter code, CCCCC a currency word and C a symbol.
        // Amounts in words add up, so 5 dollars and 25 cents is 5.25, and default-currency
        // supplies the code for a bare number. A format with no currency letters, or with
        // lower-case ccc, fails and takes on-error-default-value.
        assertEquals(List.of("$5.25", "EUR 7.5", "12 pound", "$0.3", "EUR 9.99", "refused", "CAD 5", "none"), run(
                "<convert-price>5 dollars and 25 cents</convert-price>",
                "<convert-price output-format='CCC #.##'>\u20AC 7.5</convert-price>",
                "<convert-price output-format='#.## CCCCC'>12 GBP</convert-price>",
                "<convert-price output-format='C#.##'>30 cents</convert-price>",
                "<convert-price output-format='CCC #.##' default-currency='EUR'>9.99</convert-price>",
                "<convert-price output-format='##' on-error='DEFAULT_VALUE' on-error-default-value='refused'>9.99</convert-price>",
                "<convert-price output-format='CCC #.##'>CA$5</convert-price>",
                "<convert-price output-format='ccc #.##' on-error='DEFAULT_VALUE' on-error-default-value='none'>$5</convert-price>"));
    }

    @Test
    void convertDateReadsKnownFormatsAndWordsAgainstTheCurrentDate() {
        // With current-date fixed to Wednesday 8 May 2024, a weekday name in any case gives that
        // day or the latest one before it (monday is 6 May, FRIDAY is 3 May). Yesterday and
        // tomorrow are one day either side, and without output-format 2021-03-04 prints as
        // 03/04/2021.
        assertEquals(List.of("03/04/2021", "2410-08-12|2020-12-31", "2024-05-06|2024-05-08|2024-05-03|2024-05-07|2024-05-09"), run(
                "<convert-date>2021-03-04</convert-date>",
                "<convert-date output-format='yyyy-MM-dd'>August 12, 2410|12/31/20</convert-date>",
                "<convert-date current-date='Wednesday, May 8, 2024' output-format='yyyy-MM-dd'>monday|Wednesday|FRIDAY|yesterday|Tomorrow</convert-date>"));
    }

    @Test
    void convertJsonRunsEachNestedConverterOnTheFieldsItNames() {
        // convert-price skips the blank and absent names in its for list, and convert-date's for
        // is evaluated to When. convert-number without for leaves Note as 7, so its 0.0 format is
        // never applied.
        String json = "{\"rows\":[{\"Price\":\"$1,000.5\",\"When\":\"Aug 12, 2410\",\"Note\":\"7\"},{\"Price\":\"2 dollars\",\"When\":\"1/2/21\"}]}";
        Scraper scraper = Bots.run("<var-def name='field'>When</var-def><var-def name='out'><convert-json value='" + json + "'>"
                + "<convert-price for='Price, ,Other' output-format='#.##'/><convert-date for='${field}' output-format='yyyy-MM-dd'/>"
                + "<convert-number output-format='0.0'/></convert-json></var-def>");
        assertEquals("{\"rows\":[{\"Price\":\"1000.5\",\"When\":\"2410-08-12\",\"Note\":\"7\"},{\"Price\":\"2\",\"When\":\"2021-01-02\"}]}",
                Bots.var(scraper, "out"));
    }

    @Test
    void onErrorPoliciesForAValueThatDoesNotConvert() {
        // EMPTY_VALUE gives an empty string, ORIGINAL_VALUE gives the input and DEFAULT_VALUE
        // gives on-error-default-value, also for a convert-json that has nothing to convert.
        assertEquals(List.of("", "abc", "0", "none"), run("<convert-number on-error='EMPTY_VALUE'>abc</convert-number>",
                "<convert-percent on-error='ORIGINAL_VALUE'>abc</convert-percent>",
                "<convert-date on-error='DEFAULT_VALUE' on-error-default-value='0'>abc</convert-date>",
                "<convert-json on-error='DEFAULT_VALUE' on-error-default-value='none'/>"));
        // With no policy, or with DEFAULT_VALUE but no default value, the failure is thrown as
        // PluginException.
        assertThrows(PluginException.class, () -> run("<convert-number>abc</convert-number>"));
        assertThrows(PluginException.class, () -> run("<convert-price on-error='DEFAULT_VALUE'>abc</convert-price>"));
    }

    @Test
    void parsingRules() {
        // A date without a year takes the third argument as its year. The format that fits the
        // whole string is the one used, and a string no format fits throws.
        assertEquals(LocalDateTime.of(2020, 3, 4, 0, 0), local(DateTimeUtils.parseDate("March 4", DateTimeUtils.DATE_FORMATS, 2020)));
        assertEquals(LocalDateTime.of(2021, 3, 4, 10, 11), local(DateTimeUtils.parseDate("2021-03-04 10:11",
                List.of("yyyy-MM-dd", "d.M.yy", "yyyy-MM-dd HH:mm"), 2000)));
        assertThrows(IllegalArgumentException.class, () -> DateTimeUtils.parseDate("2021-03-04", List.of("d.M.yy"), 2000));
        // Surrounding spaces and grouping commas are ignored, while trailing text throws
        // NumberFormatException.
        assertEquals(1234L, TextUtility.convertToNumber(" 1,234 "));
        assertEquals(1234.5, TextUtility.convertToNumber("1,234.50"));
        assertThrows(NumberFormatException.class, () -> TextUtility.convertToNumber("12 apples"));
    }

    /**
     * Reads the Date in the JVM default zone, the same zone the expected LocalDateTime values
     * assume.
     */
    private static LocalDateTime local(java.util.Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
