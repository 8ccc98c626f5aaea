/*
 * Lists object keys in the bucket of the enclosing S3Plugin, filtered by prefix, optional
 * last-modified bounds and a regular expression, and returns them as a list of nodes sorted by
 * key. Date bounds are parsed with DATE_FORMAT. Without an enclosing S3Plugin the list is empty.
 */
package com.zallero.crowdcontrol.webharvest.plugin.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dorsadex.utils.S3Client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.processors.WebHarvestPlugin;
import org.webharvest.runtime.variables.ListVariable;
import org.webharvest.runtime.variables.NodeVariable;
import org.webharvest.runtime.variables.Variable;
import org.webharvest.utils.CommonUtil;

/**
 * <p>
 * Can get list of files with given pattern or prefix, where:
 *   <b>Recursive</b> means iterate over file names also in subfolders
 *   <b>pattern</b> only returns file names matching the pattern
 *   <b>prefix</b> only returns file names which contain the prefix in the beginning of the object key
 * </p>
 */
public class S3ListPlugin extends WebHarvestPlugin {

    /**
     * Orders summaries by key in plain string order, so "a/10" comes before "a/2".
     */
    public static final Comparator<S3ObjectSummary> S3_OBJECT_SUMMARY_COMPARATOR = Comparator.comparing(S3ObjectSummary::getKey);
    private static final Logger logger = LoggerFactory.getLogger(S3ListPlugin.class);

    private static final String PATTERN_ATTRIBUTE = "pattern";
    private static final String PREFIX_ATTRIBUTE = "prefix";

    private static final String IS_RECURSIVE_ATTRIBUTE = "recursive";

    private static final String MINDATE_ATTRIBUTE = "min-date";
    private static final String MAXDATE_ATTRIBUTE = "max-date";
    /**
     * Day/month/year followed by a 12-hour time, an am/pm marker and a time zone; min-date and
     * max-date must match it to take effect.
     */
    public static final String DATE_FORMAT = "dd/MM/yyyy hh:mm:ss aaa z";

    public String[] getValidAttributes() {
        return new String[]{PATTERN_ATTRIBUTE, PREFIX_ATTRIBUTE, MINDATE_ATTRIBUTE, MAXDATE_ATTRIBUTE, IS_RECURSIVE_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @Override
    public String getName() {
        return "s3-list";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("{} plugin start executing...", this.getName());

        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
        ListVariable result = new ListVariable();
        if (parentPlugin != null) {
            // The default ".*" keeps every key; an invalid expression makes Pattern.compile throw
            // PatternSyntaxException.
            String namePattern = CommonUtil.nvl(evaluateAttribute(PATTERN_ATTRIBUTE, scraper), ".*");
            Pattern pattern = Pattern.compile(namePattern);
            String prefix = CommonUtil.nvl(evaluateAttribute(PREFIX_ATTRIBUTE, scraper), "");
            // Subfolders are included unless the attribute says otherwise.
            boolean isRecursive = CommonUtil.getBooleanValue(evaluateAttribute(IS_RECURSIVE_ATTRIBUTE, scraper), true);
            String minDateValue = CommonUtil.nvl(evaluateAttribute(MINDATE_ATTRIBUTE, scraper), "");
            String maxDateValue = CommonUtil.nvl(evaluateAttribute(MAXDATE_ATTRIBUTE, scraper), "");

            Date minDate = null;
            Date maxDate = null;
            // A bad date is logged and ignored, and that bound stays open. If min-date fails,
            // max-date is not parsed at all; if only max-date fails, min-date still applies.
            try {
                if (StringUtils.isNotBlank(minDateValue)) {
                    minDate = new SimpleDateFormat(DATE_FORMAT).parse(minDateValue);
                }
                if (StringUtils.isNotBlank(maxDateValue)) {
                    maxDate = new SimpleDateFormat(DATE_FORMAT).parse(maxDateValue);
                }
            } catch (ParseException e) {
                logger.error("Can not parse date. Ignoring...", e);
            }

            S3Client s3Client = parentPlugin.getS3Client(scraper);
            logger.trace("Listing files from {}/{}", parentPlugin.getBucket(), pattern);
            logger.trace("Filtering by dates from {} to {}, with value: {} - {}", minDateValue, maxDateValue, minDate, maxDate);

            // Copied into a new list so sorting does not reorder the list the client returned.
            List<S3ObjectSummary> objectSummaries = new ArrayList<>(s3Client.listFilesByPrefix(parentPlugin.getBucket(), prefix, isRecursive));
            objectSummaries.sort(S3_OBJECT_SUMMARY_COMPARATOR);

            // The lambda below needs effectively final copies of the bounds.
            final Date finalMinDate = minDate;
            final Date finalMaxDate = maxDate;
            objectSummaries
                    .stream()
                    .filter(item -> (finalMinDate == null || item.getLastModified().after(finalMinDate)) &&
                                    (finalMaxDate == null || item.getLastModified().before(finalMaxDate))
                    )
                    .map(S3ObjectSummary::getKey)
                    .filter(pattern.asPredicate())
                    .forEach(filename -> result.addVariable(new NodeVariable(filename)));
        }
        // Empty when there is no enclosing S3Plugin or when nothing passes the filters.
        return result;
    }
}
