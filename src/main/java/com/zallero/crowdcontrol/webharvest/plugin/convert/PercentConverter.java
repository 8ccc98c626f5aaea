/*
 * Normalizes a percentage answer. It keeps the text before the first "%" and then before the first
 * "percent" in any case, parses that as a number and appends "%". Blank input throws
 * IllegalArgumentException.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import com.zallero.crowdcontrol.webharvest.util.TextUtility;

import org.apache.commons.lang3.StringUtils;

public class PercentConverter {

    public static String convertAnswer(String answer) {
        if (StringUtils.isBlank(answer)) {
            throw new IllegalArgumentException("percent answer is null or empty");
        }
        
        String answerWithoutPercentSymbol = StringUtils.substringBefore(answer, "%");
        String answerWithoutPercentWord = StringUtils.substringBefore(StringUtils.lowerCase(answerWithoutPercentSymbol), "percent");
        
        Number number = TextUtility.convertToNumber(answerWithoutPercentWord);
        return StringUtils.join(number, "%"); 
    }
    
}
