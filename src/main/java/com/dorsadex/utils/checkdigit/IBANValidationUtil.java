package com.dorsadex.utils.checkdigit;

import org.apache.commons.validator.routines.IBANValidator;
import org.apache.commons.validator.routines.checkdigit.IBANCheckDigit;

/**
 * Checks an IBAN (spaces of the printed form allowed): its country, the country's format and
 * length, and the ISO 7064 mod 97 check digits.
 */
public final class IBANValidationUtil {

	private IBANValidationUtil() {
	}

	public static void validate(String iban) throws IBANInvalidException {
		// All whitespace is removed, so "DE89 3704" is checked as "DE893704".
		String code = iban == null ? "" : iban.replaceAll("\\s", "");
		// The validator is chosen by the country code in the first two letters.
		IBANValidator.Validator format = IBANValidator.getInstance().getValidator(code);
		if (format == null) {
			throw new IBANInvalidException("Unknown IBAN country code: " + iban);
		}
		if (!format.getRegexValidator().isValid(code)) {
			throw new IBANInvalidException("Invalid IBAN format or length: " + iban);
		}
		// The format check comes first, so check digits are only computed on a value of the right
		// shape.
		if (!IBANCheckDigit.IBAN_CHECK_DIGIT.isValid(code)) {
			throw new IBANInvalidException("Invalid IBAN check digits: " + iban);
		}
	}
}
