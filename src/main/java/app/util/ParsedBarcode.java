/*
 * Splits a scanned composite barcode into an item code and an embedded quantity or price, using
 * the layout stored in AppSettings. parse returns null whenever the feature is off, the layout is
 * missing or invalid, or the barcode does not match its prefix, length or EAN-13 check digit.
 */
package app.util;

import eu.ralsaren.pantheonra.util.Format;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppSettings;
import app.enums.BarcodeType;
import error.AppException;
import app.model.Product;
import app.money.Money;
import eu.ralsaren.pantheonra.monitor.Log;

public class ParsedBarcode {

    /**
     * Item-code part of the barcode; primaryAmount carries an embedded quantity and
     * secondaryAmount an embedded price, and parse sets only one of the two.
     */
    public String value;
    public Money primaryAmount;
    public Money secondaryAmount;
    public Product format;

    public ParsedBarcode(String value, Money primaryAmount, Money secondaryAmount) {
        this.value = value;
        this.primaryAmount = primaryAmount;
        this.secondaryAmount = secondaryAmount;

    }

    public static ParsedBarcode parse(String barcode) {
        try {

            if (!AppSettings.isComposedBarcodeScan()) {
                return null;
            }

            String bcSettings = AppSettings.getComposedBarCodeSettings();
            if (bcSettings == null) {
                return null;
            }


            CompositeBarcodeInfo cbcInfo = new CompositeBarcodeInfo(new JSONObject(bcSettings));

            if (cbcInfo.isInvalid()) {
                return null;
            }

            if (Format.isEmpty(barcode) || !barcode.startsWith(cbcInfo.prefix) || cbcInfo.length() != barcode.length()) {
                return null;
            }

            if (cbcInfo.codeType == BarcodeType.EAN_13) {
                //validate
                int evenCode = 0;
                int oddCode = 0;

                // Weights the first 12 digits 1 at even indexes and 3 at odd ones; the check digit
                // is then (10 - sum mod 10) mod 10. For "2123456007503": even sum 19, odd sum 16,
                // 16*3+19 = 67, 10-7 = 3, matching the last digit.
                for (int i = 0; i < barcode.length() - 1; i++) {
                    if (i % 2 == 0) {
                        evenCode += Character.getNumericValue(barcode.charAt(i));
                    } else {
                        oddCode += Character.getNumericValue(barcode.charAt(i));
                    }
                }
                int calculatedChecksum = 10 - ((oddCode * 3 + evenCode) % 10);
                if (calculatedChecksum == 10) {
                    calculatedChecksum = 0;
                }

                int checksum = Character.getNumericValue(barcode.charAt(barcode.length() - 1));
                if (calculatedChecksum != checksum) {
                    return null;
                }
            }

            int itemLen = Integer.parseInt(cbcInfo.itemLength);

            String value = barcode.substring(cbcInfo.prefix.length(), cbcInfo.prefix.length() + itemLen);
            int amountCharOffset = cbcInfo.prefix.length() + itemLen;
            // With prefix "2", item length 6 and embedded length 5, "2123456007503" gives value
            // "123456" and amount "00750"; with 3 decimal places that amount is divided by 10^3,
            // giving 0.750.
            String amount = barcode.substring(amountCharOffset, amountCharOffset + Integer.parseInt(cbcInfo.embeddedLength));

            Money primaryQuantity = null;
            Money secondaryAmount = null;

            if (cbcInfo.isQuantity()) {
                primaryQuantity = new Money(amount).divideScaled(BigDecimal.TEN.pow(Integer.parseInt(cbcInfo.decimalPlaces)));
            } else {
                secondaryAmount = new Money(amount).divideScaled(BigDecimal.TEN.pow(Integer.parseInt(cbcInfo.decimalPlaces)));
            }

            return new ParsedBarcode(value, primaryQuantity, secondaryAmount);

        } catch (AppException | JSONException ae) {
            Log.debug("tag", ae.getMessage());
        }
        return null;
    }

}
