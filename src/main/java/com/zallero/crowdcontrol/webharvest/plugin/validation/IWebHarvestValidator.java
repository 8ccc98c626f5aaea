package com.zallero.crowdcontrol.webharvest.plugin.validation;

/**
 * Interface for a validator used with the web harvest {@link ValidationPlugin}
 *
 */
public interface IWebHarvestValidator {

    /**
     * Validates the specified value
     *
     * @param value The value to validate
     * @return The validation result
     */
    ValidationResult validate(Object value);
}
