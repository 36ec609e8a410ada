/*
 * Checks a VAT or tax number against the rule for one country, chosen from a Country enum or model
 * at construction. isValidVatNumber strips a listed two-letter prefix and surrounding spaces, then
 * dispatches on the country code. The rule is a digit-length range, the Austrian U-prefix format,
 * or the ISO 7064 MOD 11,10 check digit for HR. Country codes without a rule accept any non-empty
 * number.
 */
package app.validation;

import android.text.TextUtils;

import app.enums.Country;

import java.util.Arrays;
import java.util.HashSet;

import eu.ralsaren.pantheonra.util.Format;

public class VatNumberValidator {

     /**
      * Prefixes removed from the front of a number before validation; only its first two
      * characters are compared with this set, whatever the configured country.
      */
     public static final HashSet<String> COUNTRY_CODES = new HashSet<String>(Arrays.asList(new String[]{
            "AT", "ATU", "BE",  "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "EL", "HU",
            "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "MK", "ME", "UA", "BA", "RS"
    }));

    /**
     * Two-letter code that selects the rule in isValidVatNumber.
     */
    private String countryCode;
    /**
     * When true, isValidVatNumber accepts any input, null included, before any other check.
     */
    private boolean validationDisabled = false;

    public VatNumberValidator(Country country) {
        this.countryCode = country.getCode();
    }

    public VatNumberValidator(app.model.Country country) {
        this.countryCode = country.countryCode;
    }

    /**
     * Applies ISO 7064 MOD 11,10 to an 11-digit number: the first ten digits update a running
     * value, and the eleventh digit must equal the check digit derived from it.
     */
    private boolean isValidOib(String vatNumber) {
        boolean legal = false;
        if (isNumeric(vatNumber) && vatNumber.length() == 11) {
            double a = 10;
            int t;
            double num;
            for (int i = 0; i < 10; i++) {
                t = i + 1;
                num = Double.parseDouble(vatNumber.substring(i, t));
                // Adds the digit mod 10 and treats a result of 0 as 10; from the starting 10, a
                // first digit of 1 gives 1.
                a = (a + num) % 10;
                if (a == 0) {
                    a = 10;
                }
                // Doubling mod 11 keeps the value between 1 and 10; in the example, 1 becomes 2.
                a = (a * 2) % 11;
            }
            // The check digit is 11 minus the final value, with 10 mapped to 0: a final value of 4
            // requires 7, and a final value of 1 requires 0.
            double kontr = 11 - a;
            if (kontr == 10) {
                kontr = 0;
            }

            if (kontr == Integer.parseInt(vatNumber.substring(vatNumber.length() - 1))) {
                legal = true;
            }
        }

        return legal;
    }

    /**
     * Trims the number, then requires it to pass Format.isNumeric with a length from min to max
     * inclusive, e.g. 9 or 10 digits for BG.
     */
    private boolean isValidLengthRange(String vatNumber, int min, int max) {

        vatNumber = vatNumber.trim();
        boolean numeric = isNumeric(vatNumber);

        if (!numeric) {
            return false;
        }

        if (vatNumber.length() >= min && vatNumber.length() <= max) {
            return true;
        }

        return false;
    }

    private boolean isValidAtVat(String vatNumber) {
        // Alphanumeric, 9 characters long; the letter "U" plus 8 digits
        // old format contains only 8 digits

        // TODO: parametarske dužine
        if (vatNumber == null || vatNumber.length() < 8) {

            return false;
        }

        boolean numeric = isNumeric(vatNumber);

        if (!numeric) {

            // extract digits only
            if (vatNumber.startsWith("ATU") && vatNumber.length() == 11) {
                // After isValidVatNumber has removed AT, ATU12345678 arrives here as U12345678 and
                // takes the U branch below, leaving 12345678; this branch handles input passed
                // here with the full ATU prefix.
                vatNumber = vatNumber.substring(3);
            } else if (vatNumber.startsWith("U") && vatNumber.length() == 9) {
                vatNumber = vatNumber.substring(1);
            } else {
                vatNumber = "";
            }

            return isNumeric(vatNumber);
        }

        // A fully numeric value must have exactly 8 digits, so a bare 9-digit number fails.
        return (vatNumber.length() == 8);
    }

    /**
     * MK numbers need exactly 13 characters that pass Format.isNumeric.
     */
    private boolean isValidMkTax(String vatNumber) {
        return isNumeric(vatNumber) && vatNumber.length() == 13;
    }

    public boolean isValidVatNumber(String vatNumber) {
        if (validationDisabled) {
            return true;
        }
        // Null or empty input fails before any prefix handling or country rule.
        if (vatNumber == null || TextUtils.isEmpty(vatNumber)) {
            return false;
        }

        // Input of two characters or fewer goes on untrimmed and unstripped. Longer input loses a
        // listed prefix, e.g. RS123456789 becomes 123456789 and then passes the 9-digit RS rule.
        if (vatNumber.length() > 2) {
            String prefix = vatNumber.substring(0, 2);
            if (COUNTRY_CODES.contains(prefix)) {
                // The rest after the prefix is trimmed, so HR 12345678901 still yields 11 digits
                // for the check-digit test.
                vatNumber = vatNumber.substring(2, vatNumber.length()).trim();
            } else {
                vatNumber = vatNumber.trim();
            }
        }

        switch(countryCode) {
//TODO: sve validacije u strategy obrazac!!!
            case "IT": // Italy
                return isValidLengthRange(vatNumber, 11, 11);
            case "AT": // Austria
                return isValidAtVat(vatNumber);
            case "HR": // Croatia
                return isValidOib(vatNumber);
            case "BG": // Bulgaria
                return isValidLengthRange(vatNumber, 9, 10);
            case "CY": // Cyprus
                return isValidLengthRange(vatNumber, 9, 9);
            case "HU": // Hungary
            // These codes share one rule: exactly 8 or exactly 13 digits.
            case "BA":
            case "SI":
            case "ME":
            case "YU":
                return (isValidLengthRange(vatNumber, 8, 8)
                   || isValidLengthRange(vatNumber, 13, 13));
            case "MK": // Macedonia
                return isValidMkTax(vatNumber);
            case "RS":
                return (isValidLengthRange(vatNumber, 9, 9) || isValidLengthRange(vatNumber, 13, 13));
            case "RO": // Romania
                return isValidLengthRange(vatNumber, 2, 10);
            case "UA": // Ukraine
                return isValidLengthRange(vatNumber, 10, 10);
        }

        return true;
    }

    private boolean isNumeric(String str) {
        return Format.isNumeric(str);
    }
}
