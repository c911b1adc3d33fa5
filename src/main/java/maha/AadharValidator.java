package maha;

import org.apache.commons.validator.routines.checkdigit.VerhoeffCheckDigit;

/** An Aadhaar number (12 digits, not starting with 0 or 1) or a VID (16 digits), each ending in its Verhoeff check digit. */
public class AadharValidator {
    public static boolean isValid(String digits) {
        return digits.matches("[2-9]\\d{11}|\\d{16}") && VerhoeffCheckDigit.VERHOEFF_CHECK_DIGIT.isValid(digits);
    }
}
