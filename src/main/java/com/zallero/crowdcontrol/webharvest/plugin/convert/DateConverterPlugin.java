/*
 * Converts one or more pipe-separated date strings into an output pattern, MM/dd/yyyy unless
 * output-format is set. If current-date is given, a weekday name resolves to the latest such day
 * on or before that date, and YESTERDAY, TODAY or TOMORROW resolve to a day offset from it. All
 * other text goes to DateTimeUtils.parseDate with the shared format list and the current year. A
 * failure is logged and handed to the inherited on-error policy.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import com.dorsadex.utils.ct.date.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

public class DateConverterPlugin extends AbstractConverterPlugin {
    private static final Logger logger = LoggerFactory.getLogger(DateConverterPlugin.class);

    private static final String PLUGIN_NAME = "convert-date";

    private static final String CURRENT_DATE = "current-date";
    private static final String DEFAULT_FORMAT = "MM/dd/yyyy";
    private static final int HALF_CENTURY = 50;

    /**
     * Weekday names map to Joda's ISO numbering, from Monday 1 to Sunday 7, which getDate compares
     * with the current date's weekday.
     */
    private static final Map<String, Integer> PREV_DAYS_OF_WEEK = initPrevDaysOfWeek();
    private static final Map<String, Integer> NEAREST_DAYS = initNearestDays();

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        String[] validAttributes = super.getValidAttributes();
        return ArrayUtils.addAll(validAttributes, CURRENT_DATE);
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @Override
    public Variable executePlugin(final Scraper scraper, ScraperContext context) {
        Variable inputVar = executeBody(scraper, context);
        final String outputDateFormat = CommonUtil.nvl(evaluateAttribute(OUTPUT_FORMAT, scraper), DEFAULT_FORMAT);
        final String currentDateString = evaluateAttribute(CURRENT_DATE, scraper);

        String outputValue;
        try {
            outputValue = new AbstractMultiValueConverter() {
                @Override
                protected String convertSingleValue(String value) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(outputDateFormat);

                    Date date = getDate(value, currentDateString);

                    return dateFormat.format(date);
                }
            }.convert(inputVar);

        } catch (Exception e) {
            // The whole input is logged, not the failing piece, because one bad piece aborts the
            // whole conversion.
            logger.error("Cannot convert '" + inputVar.toString() + "' to Date.", e);
            return handleErrorValue(scraper, inputVar, e);
        }

        return new NodeVariable(outputValue);
    }

    private static Map<String, Integer> initPrevDaysOfWeek() {
        Map<String, Integer> out = new HashMap<String, Integer>();

        out.put("MONDAY", DateTimeConstants.MONDAY);
        out.put("TUESDAY", DateTimeConstants.TUESDAY);
        out.put("WEDNESDAY", DateTimeConstants.WEDNESDAY);
        out.put("THURSDAY", DateTimeConstants.THURSDAY);
        out.put("FRIDAY", DateTimeConstants.FRIDAY);
        out.put("SATURDAY", DateTimeConstants.SATURDAY);
        out.put("SUNDAY", DateTimeConstants.SUNDAY);

        return out;
    }

    private static Map<String, Integer> initNearestDays() {
        Map<String, Integer> out = new HashMap<String, Integer>();

        out.put("YESTERDAY", -1);
        out.put("TODAY", 0);
        out.put("TOMORROW", 1);

        return out;
    }

    /**
     * Keywords match case-insensitively through toUpperCase. Without a current date, "monday" or
     * "today" go to the parser like any other text.
     */
    private Date getDate(String inputDateString, String currentDateString) {
        // Special processing for currentDate, which should be provided with this tag.
        if (StringUtils.isNotBlank(currentDateString)) {
            Date currentDate = DateTimeUtils.parseDate(currentDateString, getFormats(), getCurrentYear());
            LocalDate currentLocalDate = new LocalDate(currentDate);

            if (PREV_DAYS_OF_WEEK.keySet().contains(inputDateString.toUpperCase())) {
                Integer dayOfWeek = PREV_DAYS_OF_WEEK.get(inputDateString.toUpperCase());

                // Say the current date is a Thursday (4). For "monday" (1), 4 > 1, so Monday of
                // the same week comes back. For "friday" (5), the date first goes back one week,
                // which gives the previous Friday.
                if (currentLocalDate.getDayOfWeek() > dayOfWeek) {
                    return currentLocalDate.withDayOfWeek(dayOfWeek).toDate();
                } else if (currentLocalDate.getDayOfWeek() == dayOfWeek) {
                    // The parsed current date is returned as is, keeping any time part. The other
                    // branches pass through LocalDate.toDate and come back at the start of the
                    // day.
                    return currentDate;
                } else {
                    return currentLocalDate.minusWeeks(1).withDayOfWeek(dayOfWeek).toDate();
                }

            } else if (NEAREST_DAYS.keySet().contains(inputDateString.toUpperCase())) {
                Integer nearestDay = NEAREST_DAYS.get(inputDateString.toUpperCase());
                // For example, YESTERDAY adds -1 day to the current date.
                return currentLocalDate.plusDays(nearestDay).toDate();
            }
        }

        // default behavior
        return DateTimeUtils.parseDate(inputDateString, getFormats(), getCurrentYear());
    }

    /**
     * Returns a new ArrayList copy of DATE_FORMATS on every call, so the parser never gets the
     * shared list itself.
     */
    private static List<String> getFormats() {
        return new ArrayList<String>(DateTimeUtils.DATE_FORMATS);
    }

    private static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Current year minus 50; unused.
     */
    private static int getPivotYear() {
        return getCurrentYear() - HALF_CENTURY;
    }

}
