package com.dorsadex.utils.ct.date;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;

/**
 * Parses dates written in one of several formats (Joda-Time patterns, US month names in any
 * letter case) and writes them in another.
 */
public final class DateTimeUtils {

	/**
	 * The formats tried for a date of unknown format; "yy" also reads a four-digit year.
	 */
	public static final List<String> DATE_FORMATS = List.of("M/d/yy", "M/d/yy H:mm", "M/d/yy h:mm a", "yyyy-MM-dd",
			"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "d.M.yy", "MMMM d, yy", "MMMM d yy", "d MMMM yy",
			"EEEE, MMMM d, yy", "M/d", "MMMM d", "d MMMM");

	private DateTimeUtils() {
	}

	/**
	 * The date in the first format that parses the whole text; a format without a year takes the
	 * given one.
	 */
	public static Date parseDate(String text, List<String> formats, int year) {
		// The first format that parses wins, so order matters: "1/2/03" reads as January 2 under
		// "M/d/yy".
		for (String format : formats) {
			try {
				// A failed parse throws IllegalArgumentException and moves on; a null text throws
				// NullPointerException from trim, which is not caught.
				return DateTimeFormat.forPattern(format).withLocale(Locale.US).withDefaultYear(year)
						.parseLocalDateTime(text.trim()).toDate();
			} catch (IllegalArgumentException e) {
				// not this format, try the next one
			}
		}
		throw new IllegalArgumentException("Unparseable date: \"" + text + "\"");
	}

	/**
	 * The date read in one of the input formats (a missing year taken as the current one), written
	 * in the output format.
	 */
	public static String reformatDate(String text, List<String> inputFormats, String outputFormat) {
		Date date = parseDate(text, inputFormats, LocalDate.now().getYear());
		// Printing uses the JVM's default time zone, the same one toDate used, so the wall-clock
		// time is kept.
		return DateTimeFormat.forPattern(outputFormat).withLocale(Locale.US).print(date.getTime());
	}
}
