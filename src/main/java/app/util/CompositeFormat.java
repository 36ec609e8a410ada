/*
 * Holds the layout of a composite barcode that embeds a quantity or price: a fixed prefix, an item
 * part and an embedded numeric part with an implied number of decimal places. It is built from a
 * JSON settings object and written back with the same keys by toJson. isInvalid and getLength let
 * a parser check a scanned code against the layout. The lengths and decimals are kept as strings
 * and parsed to integers only when used.
 */
package app.util;

import eu.ralsaren.pantheonra.monitor.Log;

import app.enums.BarcodeType;

import api.JsonLoader;

import error.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeFormat {

    public BarcodeType codeType;
    public String prefix;
    public String itemLength;
    public String valueType;
    public String embeddedLength;
    public String decimals;

    public CompositeFormat() {
    }

    /**
     * EAN_13 codes are taken as 13 characters; otherwise the length is prefix length plus item
     * length plus embedded length, so prefix "2", item "6" and embedded "5" give 12. The numeric
     * fields must parse as integers here, so callers check isInvalid first.
     */
    public int getLength() {
        if (codeType == BarcodeType.EAN_13) {
            return 13;
        }
        return Integer.parseInt(itemLength) + Integer.parseInt(embeddedLength) + prefix.length();
    }

    /**
     * The value "Q" marks the embedded part as a quantity; ScannedCode treats any other value as a
     * price.
     */
    public boolean isQuantity() {
        return valueType != null && valueType.equals("Q");
    }

    /**
     * True when the code type is missing or any string field is blank; it does not check that the
     * length and decimal fields parse as numbers.
     */
    public boolean isInvalid() {
        return codeType == null || StringHelper.isBlank(decimals) || StringHelper.isBlank(itemLength)
                || StringHelper.isBlank(embeddedLength) || StringHelper.isBlank(prefix)
                || StringHelper.isBlank(valueType);
    }

    public JSONObject toJson() {
        JSONObject settings = new JSONObject();
        try {
            settings.put("type_of_code", codeType);
            settings.put("prefix_code", prefix);
            settings.put("item_length", itemLength);
            settings.put("qty_or_price_in_embedded_code", valueType);
            settings.put("length_of_embedded_code", embeddedLength);
            settings.put("decimal_places", decimals);
        } catch (JSONException e) {
            Log.errorWithThrowable("CompositeBarCode", "error parsing composite bar code", e);
        }
        return settings;
    }

    /**
     * Compares all six fields with null-safe equality, the same fields hashCode combines with the
     * 31 multiplier, so equal formats hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CompositeFormat.class != o.getClass()) return false;

        CompositeFormat settings = (CompositeFormat) o;

        if (codeType != null ? !codeType.equals(settings.codeType) : settings.codeType != null)
            return false;
        if (prefix != null ? !prefix.equals(settings.prefix) : settings.prefix != null)
            return false;
        if (itemLength != null ? !itemLength.equals(settings.itemLength) : settings.itemLength != null)
            return false;
        if (valueType != null ? !valueType.equals(settings.valueType) : settings.valueType != null)
            return false;
        if (embeddedLength != null ? !embeddedLength.equals(settings.embeddedLength) : settings.embeddedLength != null)
            return false;
        return !(decimals != null ? !decimals.equals(settings.decimals) : settings.decimals != null);

    }

    @Override
    public int hashCode() {
        int result = codeType != null ? codeType.hashCode() : 0;
        result = 31 * result + (prefix != null ? prefix.hashCode() : 0);
        result = 31 * result + (itemLength != null ? itemLength.hashCode() : 0);
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        result = 31 * result + (embeddedLength != null ? embeddedLength.hashCode() : 0);
        result = 31 * result + (decimals != null ? decimals.hashCode() : 0);
        return result;
    }

    /**
     * Reads each field from the keys toJson writes; every reader is passed the field's current
     * value, which is still null at this point.
     */
    public CompositeFormat(JSONObject response) throws AppException {
        codeType = JsonLoader.readScopeTypeOptional(codeType, "type_of_code", response);
        prefix = JsonLoader.readStringOptional(prefix, "prefix_code", response);
        itemLength = JsonLoader.readStringOptional(itemLength, "item_length", response);
        valueType = JsonLoader.readStringOptional(valueType, "qty_or_price_in_embedded_code", response);
        embeddedLength = JsonLoader.readStringOptional(embeddedLength, "length_of_embedded_code", response);
        decimals = JsonLoader.readStringOptional(decimals, "decimal_places", response);
    }
}
