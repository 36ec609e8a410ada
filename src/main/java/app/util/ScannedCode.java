/*
 * Decodes a scanned composite barcode into an item part plus an embedded quantity or price, using
 * the CompositeFormat stored in app settings.
 */
package app.util;

import eu.ralsaren.pantheonra.monitor.Log;

import entity.Product;
import app.enums.BarcodeType;
import app.money.Money;
import app.settings.AppSettings;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import error.AppException;

public class ScannedCode {
    public String prefix;
    public Money quantity;
    public Money price;
    public Product format;

    public ScannedCode(String prefix, Money quantity, Money price) {
        this.prefix = prefix;
        this.quantity = quantity;
        this.price = price;
    }

    /**
     * Returns null unless composite scanning is on, the stored format is valid, and the code
     * starts with the format's prefix and has its exact length; JSON and settings errors are
     * logged and also give null.
     */
    public static ScannedCode parse(String code) {

        try {
            if (!AppSettings.isComposedBarcodeScan()) {
                return null;
            }

            String compositeSettings = AppSettings.getComposedBarCodeSettings();
            if (compositeSettings == null) {
                return null;
            }

            CompositeFormat settings = new CompositeFormat(new JSONObject(compositeSettings));
            if (settings.isInvalid()) {
                return null;
            }

            if (StringHelper.isBlank(code) || !code.startsWith(settings.prefix) || settings.getLength() != code.length()) {
                return null;
            }

            // Verifies the EAN-13 check digit: over the first 12 digits, even indexes weigh 1 and
            // odd indexes weigh 3. For 4006381333931 the sums are 20 and 23, so 20 + 69 = 89 and
            // the last digit must be 1.
            if (settings.codeType == BarcodeType.EAN_13) {
                int countEven = 0;
                int countOdd = 0;

                for (int i = 0; i < code.length() - 1; i++) {
                    if (i % 2 == 0) {
                        countEven += Character.getNumericValue(code.charAt(i));
                    } else {
                        countOdd += Character.getNumericValue(code.charAt(i));
                    }
                }

                int count = countEven + (countOdd * 3);
                int checkDigit = 10 - (count % 10);

                if (checkDigit == 10) {
                    checkDigit = 0;
                }

                if (checkDigit != Character.getNumericValue(code.charAt(code.length() - 1))) {
                    return null;
                }

            }

            // The prefix local and field hold the item part after the configured prefix: with
            // prefix "2", item length 6 and embedded length 5, code 2123456012347 gives item
            // 123456 and digits 01234.
            int itemLength = Integer.parseInt(settings.itemLength);
            String prefix = code.substring(settings.prefix.length(), settings.prefix.length() + itemLength);
            String digitsPart = code.substring(settings.prefix.length() + itemLength, settings.prefix.length()
                    + itemLength + Integer.parseInt(settings.embeddedLength));

            // The embedded digits are divided by ten to the power of the decimals setting, so
            // 01234 is divided by 1000 for 3 decimals.
            if (settings.isQuantity()) {
                return new ScannedCode(prefix, new Money(digitsPart).divideScaled(BigDecimal.TEN.pow(
                        Integer.parseInt(settings.decimals))), null);
            } else {
                return new ScannedCode(prefix, null, new Money(digitsPart).divideScaled(BigDecimal.TEN.pow(
                        Integer.parseInt(settings.decimals))));
            }

        } catch (AppException | JSONException e) {
            Log.debug("tag", e.getMessage());
        }

        return null;
    }
}
