package com.zallero.crowdcontrol.webharvest.plugin.s3;

import java.util.regex.Pattern;

import org.webharvest.exception.PluginException;

/**
 * Refuses an S3 path with a character that S3 object keys should avoid.
 */
public class S3FilepathValidator {

    private static final Pattern AVOIDED_CHARACTERS = Pattern.compile("[\\\\{}^%`\\[\\]\"<>~#|\\p{Cntrl}]");

    public static void validate(String path) {
        // find, not matches, so one such character anywhere refuses the path. A null path throws
        // NullPointerException.
        if (AVOIDED_CHARACTERS.matcher(path).find()) {
            throw new PluginException(String.format("S3 path '%s' must not contain \\ { } ^ %% ` [ ] \" < > ~ # | or control characters", path));
        }
    }
}
