/*
 * Prefixes each line of a text with its 1-based number and four spaces; for example, "a\nb"
 * becomes "1    a\n2    b".
 */
package com.zallero.crowdcontrol.webharvest.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LineNumberUtil {

    private static final Pattern newLine = Pattern.compile("\\n");

    public static String putLineNumbers(String s) {
        // Only "\n" splits lines, so a "\r" from "\r\n" stays at the end of the preceding line.
        Matcher m = newLine.matcher("1    " + s);
        StringBuffer sb = new StringBuffer();
        int i = 1;
        while (m.find()) {
            // Upper-casing the matched newline leaves it unchanged.
            m.appendReplacement(sb, String.format("%S%d    ", m.group(), ++i));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
