package com.zallero.crowdcontrol.webharvest.plugin.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an {@link IWebHarvestValidator}: whether the value is valid and, if not, why.
 */
public class ValidationResult {

    /**
     * Starts false, so a result counts as invalid until setValid(true) is called; addError never
     * changes it.
     */
    private boolean valid;
    private final List<String> errors = new ArrayList<>();

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
