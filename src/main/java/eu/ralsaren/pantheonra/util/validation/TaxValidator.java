/*
 * Checks a tax id against per-country length and digit rules chosen by countryCode. Both
 * Country-based constructors set override, which makes validate accept any input; only the
 * (String, boolean) constructor with false turns the checks on. validate first drops a two-letter
 * VAT prefix, then dispatches on the country code to a helper, and codes without a case accept any
 * non-empty id.
 */
package eu.ralsaren.pantheonra.util.validation;

import android.text.TextUtils;

import app.model.Country;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Arrays;
import java.util.HashSet;

public class TaxValidator
{
    private String countryCode;

    private boolean override = false;

    public final static HashSet<String> COUNTRY_VAT_CODES = new HashSet<String>(
            Arrays.asList("AT", "ATU", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "EL", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "MK", "ME", "UA", "BA", "RS")
    );

    public TaxValidator(Country country)
    {
        countryCode = country.countryCode;
        override = true;
    }
    public TaxValidator(app.enums.Country country)
    {
        override = true;
        countryCode = country.getCode();
    }

    public TaxValidator(String countryCode, boolean override)
    {
        this.countryCode = countryCode;
        this.override = override;
    }

    public boolean validate(String tax)
    {
        if(override)
            return true;

        if(tax == null || TextUtils.isEmpty(tax))
            return false;

        // Handle case when tax ID starts with country tax code abbreviation, i.e. IE1234567F, LT123456789018, etc...
        if(tax.length() > 2) {
            // Prefix handling applies only to ids longer than two characters, so a one- or
            // two-character id reaches the switch untrimmed; for example "LT123456789018" becomes
            // "123456789018".
            String taxIdPrefix = tax.substring(0, 2);
            if(COUNTRY_VAT_CODES.contains(taxIdPrefix)) {
                tax = tax.substring(2, tax.length()).trim();
            }
            else {
                tax = tax.trim();
            }
        }

        // With override false, countryCode must be non-null, since switching on a null String
        // throws NullPointerException.
        switch (this.countryCode)
        {
            case "AT":
                return isIdValidAT(tax);
            case "IT":
                return isIdValid(tax, 11, 11);
            case "HR":
                return isHrIdValid(tax);
            case "BG":
                return isIdValid(tax, 9, 10);
            case "CY":
                return isIdValid(tax, 9, 9);
            case "RO":
                return isIdValid(tax, 2, 10);
            case "UA":
                return isIdValid(tax, 10, 10);
            case "SI":
            case "BA":
            case "YU":
            case "HU":
            case "ME":
                // These codes accept exactly 8 or 13 digits, and RS below accepts 9 or 13.
                return isIdValid(tax, 8, 8) || isIdValid(tax, 13, 13);
            case "RS":
                return isIdValid(tax, 9, 9) || isIdValid(tax, 13, 13);
            case "MK":
                return isIdValidMK(tax);
        }

        return true;
    }

    /**
     * Needs exactly 11 digits. A running value starts at 10, and for each of the first ten digits
     * it becomes (value + digit) mod 10, with 0 replaced by 10, then doubled mod 11. Eleven minus
     * the final value, with 10 mapped to 0, must equal the last digit. Example: "00000000001" ends
     * with value 10, giving control 1, which matches.
     */
    private boolean isHrIdValid(String OIB)
    {
        if (!isNumeric(OIB) || OIB.length() != 11)
        {
            return false;
        }

        int a = 10;

        for (int i = 0; i < 10; i++)
        {
            a = a + (int)Double.parseDouble(OIB.substring(i, i + 1));
            a = a % 10;

            if (a == 0)
            {
                a = 10;
            }

            a *= 2;
            a %= 11;
        }

        int control = 11 - a;

        if (control == 10)
        {
            control = 0;
        }

        int lastNum = Integer.parseInt(OIB.substring(OIB.length() - 1));

        return (control == lastNum);
    }

    /**
     * Both bounds are inclusive, so RO accepts 2 to 10 digits.
     */
    private boolean isIdValid(String id, int minLen, int maxLen)
    {
        String val = id.trim();

        if (!isNumeric(val))
        {
            return false;
        }

        if (val.length() < minLen || val.length() > maxLen)
        {
            return false;
        }

        return true;
    }

    private boolean controlNumberCheck8(String UID)
    {
        if (UID == null || UID.length() != 8)
        {
            return false;
        }

        int c;
        int sum = 0;
        int t = 8;

        for (int j = 0; j < UID.length() - 1; j++)
        {
            c = Integer.parseInt(UID.substring(j, j + 1));
            sum += (c * t--);
        }

        c = 11 - (sum % 11);

        if (c == 0)
        {
            return false;
        }

        if (c == 10)
        {
            c = 0;
        }

        return (c == Integer.parseInt(UID.substring(7, 8)));
    }

    /**
     * Example: "ATU12345678" loses "AT" in validate and arrives as "U12345678", which is
     * non-numeric, starts with U and has length 9, so it passes because "12345678" is numeric.
     */
    private boolean isIdValidAT(String id)
    {
        if (id == null || id.length() < 8)
        {
            return false;
        }

        if (!isNumeric(id))
        {
            String numPart = "";

            if (id.startsWith("ATU") && id.length() == 11)
            {
                numPart = id.substring(3);
            }
            else if (id.startsWith("U") && id.length() == 9)
            {
                numPart = id.substring(1);
            }

            return isNumeric(numPart);
        }

        // A purely numeric id passes at exactly eight digits; no check digit is computed.
        return id.length() == 8;
    }

    private boolean isIdValidMK(String id)
    {
        return (isNumeric(id) && id.length() == 13);
    }

    private boolean isNumeric(String str)
    {
        return Format.isNumeric(str);
    }
}
