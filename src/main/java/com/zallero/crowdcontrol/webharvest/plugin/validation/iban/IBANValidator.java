/*
 * Adapts IBANValidationUtil to the validator interface. The value is cast to String and checked; a
 * normal return marks the result valid, and an IBANInvalidException marks it invalid with the
 * exception message as its error.
 */
package com.zallero.crowdcontrol.webharvest.plugin.validation.iban;

import com.zallero.crowdcontrol.webharvest.plugin.validation.IWebHarvestValidator;
import com.zallero.crowdcontrol.webharvest.plugin.validation.ValidationResult;
import com.dorsadex.utils.checkdigit.IBANInvalidException;
import com.dorsadex.utils.checkdigit.IBANValidationUtil;

/**
 * Validates IBAN using {@link IBANValidationUtil}
 *
 */
public class IBANValidator implements IWebHarvestValidator {

    @Override
    public ValidationResult validate(Object value) {
        ValidationResult result = new ValidationResult();
        try {
            // A non-String value throws ClassCastException here, which this method does not catch.
            IBANValidationUtil.validate((String) value);
            result.setValid(true);
        } catch (IBANInvalidException e) {
            result.setValid(false);
            result.addError(e.getMessage());
        }
        return result;
    }
}
