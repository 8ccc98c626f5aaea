package com.zallero.crowdcontrol.webharvest.util;

import java.math.BigDecimal;

public class TextUtility {

    /**
     * The number written in the text, thousands separators allowed: a Long when it is whole, else
     * a Double, so "1,234.50" gives 1234.5 and " 12 " gives 12.
     *
     * @throws NumberFormatException when the text is no number
     */
    public static Number convertToNumber(String text) {
        BigDecimal number = new BigDecimal(text.trim().replace(",", ""));
        // stripTrailingZeros makes "12.00" whole with scale 0, so it returns the Long 12.
        if (number.stripTrailingZeros().scale() <= 0) {
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                // too large for a Long
            }
        }
        // A whole number beyond Long's range also ends here, as a Double.
        return number.doubleValue();
    }
}
