/*
 * Exposes TextUtility.convertToNumber as the number parser for the number converter.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import com.zallero.crowdcontrol.webharvest.util.TextUtility;

public class NumberParseUtils {
    public static Number parseNumber(String number) {
        return TextUtility.convertToNumber(number);
    }
}
