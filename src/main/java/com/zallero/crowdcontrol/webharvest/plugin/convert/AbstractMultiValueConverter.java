/*
 * Splits the input on "|", converts each piece through the hook and rejoins the results in order.
 * The first piece that throws aborts the whole value.
 */
package com.zallero.crowdcontrol.webharvest.plugin.convert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

import org.webharvest.runtime.variables.Variable;

public abstract class AbstractMultiValueConverter {
    public String convert(Variable value) throws Exception {
        String inputValueString = value.toString().trim();

        // Only the whole string is trimmed, so "a | b" hands the hook "a " and " b".
        String[] inputValues = inputValueString.split("\\|");

        List<String> outputValues = new ArrayList<String>(inputValues.length);

        for (String v : inputValues) {
            String convertedValue = convertSingleValue(v);
            outputValues.add(convertedValue);
        }

        return Joiner.on("|").join(outputValues);
    }

    protected abstract String convertSingleValue(String value) throws Exception;
}
