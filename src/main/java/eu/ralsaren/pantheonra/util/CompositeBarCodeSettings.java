/*
 * Holds the layout of a composite barcode: type, prefix, product code length, embedded value
 * length, decimal places, and whether the embedded value is a quantity or a price. It is read from
 * and written to JSON, checked for completeness by isEmpty, and gives the total length a scanned
 * code must have. Lengths and decimal places stay strings and are parsed only when used.
 */
package eu.ralsaren.pantheonra.util;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.cloud.JsonLoader;
import eu.ralsaren.pantheonra.enums.CompositeBarCodeType;
import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeBarCodeSettings {

	private static final String LOG = "CompositeBarCode";

	/**
	 * Exactly "Q" marks a quantity; any other value, null included, is read as a price.
	 */
	public String qty_or_price_in_embedded_code;
	public String item_length;
	public String length_of_embedded_code;
	public String decimal_places;
	public String prefix_code;
	public CompositeBarCodeType type_of_code;

	public CompositeBarCodeSettings() {

	}

	public boolean isCodeQty() {
		return qty_or_price_in_embedded_code != null && qty_or_price_in_embedded_code.equals("Q");
	}

	/**
	 * EAN-13 is fixed at 13 digits including the check digit; other types have no check digit, so
	 * prefix "21" with lengths 5 and 5 gives 12. Non-numeric lengths make parseInt throw.
	 */
	public int getMaxLength() {
		if (type_of_code == CompositeBarCodeType.EAN_13)
			return 13;
		else
			return Integer.parseInt(item_length) + Integer.parseInt(length_of_embedded_code) + prefix_code.length();
	}

	/**
	 * Fields start null, so each JsonLoader.getItem call receives null as its first argument; a
	 * PantheonError from it reaches the caller.
	 */
	public CompositeBarCodeSettings(JSONObject json) throws PantheonError {
		type_of_code = JsonLoader.getItem(type_of_code, "type_of_code", json);
		prefix_code = JsonLoader.getItem(prefix_code, "prefix_code", json);
		item_length = JsonLoader.getItem(item_length, "item_length", json);
		qty_or_price_in_embedded_code = JsonLoader.getItem(qty_or_price_in_embedded_code, "qty_or_price_in_embedded_code", json);
		length_of_embedded_code = JsonLoader.getItem(length_of_embedded_code, "length_of_embedded_code", json);
		decimal_places = JsonLoader.getItem(decimal_places, "decimal_places", json);
	}

	/**
	 * Any missing or empty field marks the settings unusable, and CompositeBarCodeProduct then
	 * returns null without reading the code.
	 */
	public boolean isEmpty() {
		return type_of_code == null
				|| Format.isEmpty(decimal_places)
				|| Format.isEmpty(item_length)
				|| Format.isEmpty(length_of_embedded_code)
				|| Format.isEmpty(prefix_code)
				|| Format.isEmpty(qty_or_price_in_embedded_code);
	}

	/**
	 * org.json removes a key whose value is null, so unset fields are simply absent from the
	 * output; a JSONException is logged and the partly filled object is still returned.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type_of_code", type_of_code);
			json.put("prefix_code", prefix_code);
			json.put("item_length", item_length);
			json.put("qty_or_price_in_embedded_code", qty_or_price_in_embedded_code);
			json.put("length_of_embedded_code", length_of_embedded_code);
			json.put("decimal_places", decimal_places);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, "error parsing composite bar code", e);
		}
		return json;
	}

	/**
	 * Compares all six fields, with null equal only to null, matching the fields hashCode uses.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CompositeBarCodeSettings that = (CompositeBarCodeSettings) o;

		if (type_of_code != null ? !type_of_code.equals(that.type_of_code) : that.type_of_code != null)
			return false;
		if (prefix_code != null ? !prefix_code.equals(that.prefix_code) : that.prefix_code != null)
			return false;
		if (item_length != null ? !item_length.equals(that.item_length) : that.item_length != null)
			return false;
		if (qty_or_price_in_embedded_code != null ? !qty_or_price_in_embedded_code.equals(that.qty_or_price_in_embedded_code) : that.qty_or_price_in_embedded_code != null)
			return false;
		if (length_of_embedded_code != null ? !length_of_embedded_code.equals(that.length_of_embedded_code) : that.length_of_embedded_code != null)
			return false;
		return decimal_places != null ? decimal_places.equals(that.decimal_places) : that.decimal_places == null;

	}

	@Override
	public int hashCode() {
		// Combines the same six fields with the usual multiply-by-31 scheme, a null field counting
		// as 0, so equal settings hash alike.
		int result = type_of_code != null ? type_of_code.hashCode() : 0;
		result = 31 * result + (prefix_code != null ? prefix_code.hashCode() : 0);
		result = 31 * result + (item_length != null ? item_length.hashCode() : 0);
		result = 31 * result + (qty_or_price_in_embedded_code != null ? qty_or_price_in_embedded_code.hashCode() : 0);
		result = 31 * result + (length_of_embedded_code != null ? length_of_embedded_code.hashCode() : 0);
		result = 31 * result + (decimal_places != null ? decimal_places.hashCode() : 0);
		return result;
	}
}
