/*
 * Holds the layout settings for barcodes that embed a quantity or price after an item code, read
 * from and written to JSON under the same six keys. All layout values are strings; length and the
 * parsing code turn the numeric ones into ints, and isInvalid only checks that each is present.
 */
package app.util;

import eu.ralsaren.pantheonra.util.Format;
import app.api.JsonHelper;
import app.enums.BarcodeType;
import error.AppException;
import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeBarcodeInfo {

    public BarcodeType codeType;
    public String prefix;
    public String itemLength;
    public String quantityOrPrice;
    public String embeddedLength;
    public String decimalPlaces;

    /**
     * Expected barcode length: always 13 for EAN_13, else prefix characters plus item and embedded
     * lengths, e.g. prefix "2", item "6", embedded "5" gives 12. Integer.parseInt throws
     * NumberFormatException if a length is not a decimal integer.
     */
    public int length() {
        if (codeType == BarcodeType.EAN_13) {
            return 13;
        }
        return Integer.parseInt(itemLength) + Integer.parseInt(embeddedLength) + prefix.length();
    }

    /**
     * "Q" marks the embedded digits as a quantity; any other value, or null, means a price.
     */
    public boolean isQuantity() {
        return quantityOrPrice != null
                && quantityOrPrice.equals("Q");
    }

    public boolean isInvalid() {
        // Checks presence only, not that the length and decimal fields are numeric.
        return codeType == null
                || Format.isEmpty(decimalPlaces)
                || Format.isEmpty(itemLength)
                || Format.isEmpty(embeddedLength)
                || Format.isEmpty(prefix)
                || Format.isEmpty(quantityOrPrice);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is caught and logged, so a partly filled object can be returned.
        try {
            jsonObject.put("type_of_code", codeType);
            jsonObject.put("prefix_code", prefix);
            jsonObject.put("item_length", itemLength);
            jsonObject.put("qty_or_price_in_embedded_code", quantityOrPrice);
            jsonObject.put("length_of_embedded_code", embeddedLength);
            jsonObject.put("decimal_places", decimalPlaces);

        } catch (JSONException e) {
            Log.debugWithThrowable("CompositeBarCode", "error parsing composite bar code", e);
        }
        return jsonObject;
    }

    public CompositeBarcodeInfo(){
    }

    public CompositeBarcodeInfo(JSONObject json) throws AppException {
        // Each field is still null here, so null is what is passed to the JsonHelper calls along
        // with the key.
        codeType = JsonHelper.optEnum(codeType, "type_of_code", json);
        prefix = JsonHelper.optString(prefix, "prefix_code", json);
        itemLength = JsonHelper.optString(itemLength, "item_length", json);
        quantityOrPrice = JsonHelper.optString(quantityOrPrice, "qty_or_price_in_embedded_code", json);
        embeddedLength = JsonHelper.optString(embeddedLength, "length_of_embedded_code", json);
        decimalPlaces = JsonHelper.optString(decimalPlaces, "decimal_places", json);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompositeBarcodeInfo that = (CompositeBarcodeInfo) o;

        // Compares all six fields null-safely, matching hashCode, which combines the same fields
        // with the usual multiplier 31.
        if (codeType != null ? !codeType.equals(that.codeType) : that.codeType != null) return false;
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
        if (itemLength != null ? !itemLength.equals(that.itemLength) : that.itemLength != null)
            return false;
        if (quantityOrPrice != null ? !quantityOrPrice.equals(that.quantityOrPrice) : that.quantityOrPrice != null)
            return false;
        if (embeddedLength != null ? !embeddedLength.equals(that.embeddedLength) : that.embeddedLength != null)
            return false;
        return decimalPlaces != null ? decimalPlaces.equals(that.decimalPlaces) : that.decimalPlaces == null;
    }

    @Override
    public int hashCode() {
        int result = codeType != null ? codeType.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (itemLength != null ? itemLength.hashCode() : 0);
        result = 31 * result + (quantityOrPrice != null ? quantityOrPrice.hashCode() : 0);
        result = 31 * result + (embeddedLength != null ? embeddedLength.hashCode() : 0);
        result = 31 * result + (decimalPlaces != null ? decimalPlaces.hashCode() : 0);
        return result;
    }

}
