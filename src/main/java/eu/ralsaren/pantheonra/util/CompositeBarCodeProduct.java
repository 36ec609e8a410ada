/*
 * Splits a scanned code that embeds a price or quantity into a product code and a decimal value,
 * using the composite barcode layout stored in app settings. The code must start with the
 * configured prefix and have the configured total length, and for EAN-13 its check digit must
 * match. It returns null when the feature is off, the settings are incomplete, the code does not
 * fit or the check digit fails.
 */
package eu.ralsaren.pantheonra.util;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.enums.CompositeBarCodeType;
import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeBarCodeProduct {
	public Product product;
	public BDecimal price;
	public String searchText;
	public BDecimal quantity;

	public CompositeBarCodeProduct(String searchtext, BDecimal qty, BDecimal price) {
		searchText = searchtext;
		quantity = qty;
		this.price = price;
	}

	public static CompositeBarCodeProduct checkCompositeBarCodeProduct(String searchText) {
		try {
			if (AppSettings.isComposedBarcodeScan()) {
				String barcodeSetting = AppSettings.getComposedBarCodeSettings();
				if (barcodeSetting != null) {
					CompositeBarCodeSettings compositeBarCodeSettings =
							new CompositeBarCodeSettings(new JSONObject(barcodeSetting));
					if (compositeBarCodeSettings.isEmpty()) return null;
					if (!(Format.isEmpty(searchText)) &&
							searchText.startsWith(compositeBarCodeSettings.prefix_code) &&
							compositeBarCodeSettings.getMaxLength() == searchText.length()) {
						boolean checkToRead = true;

						// Check to read for EAN_13
						if (compositeBarCodeSettings.type_of_code == CompositeBarCodeType.EAN_13) {
							// get the sum
							int sumOddPosition = 0, sumEvenPositions = 0;
							// Index 0 is the first digit, so even indices get weight 1 and odd
							// ones weight 3; the last digit is the check digit and is left out.
							for (int i = 0; i < searchText.length() - 1; i++) {
								if (i % 2 == 0)
									sumOddPosition += Character.getNumericValue(searchText.charAt(i));
								else
									sumEvenPositions += Character.getNumericValue(searchText.charAt(i));
							}
							int total = sumEvenPositions * 3 + sumOddPosition;
							// get the control digit
							int lastDigit = total % 10;
							// For "2112345012506" the weight-1 digits sum to 17 and the weight-3
							// digits to 9, so the total is 17 + 27 = 44 and 10 - 4 gives 6,
							// matching the last digit; a total ending in 0 gives 0.
							int controlDigit = 10 - lastDigit;
							if (controlDigit == 10)
								controlDigit = 0;
							// compare if calculated control digit is the same with the control digit of bar code
							if (controlDigit != Character.getNumericValue(searchText.charAt(searchText.length() - 1)))
								checkToRead = false;
						}

						if (checkToRead) {
							// get the item value
							int position = Integer.parseInt(compositeBarCodeSettings.item_length);
							// With prefix "21", item length 5, embedded length 5 and 2 decimal
							// places, "2112345012506" gives product code "12345" and embedded
							// "01250", read as 1250 / 10^2 = 12.50; the trailing check digit is
							// not used.
							String productCode = searchText.substring(compositeBarCodeSettings.prefix_code.length(), compositeBarCodeSettings.prefix_code.length() + position);
							position += compositeBarCodeSettings.prefix_code.length();
							// get the embedded value a.k.a price/quantity
							String priceOrQuatntyValue = searchText.substring(position, Integer.parseInt(compositeBarCodeSettings.length_of_embedded_code) + position);
							BDecimal quantity = null, price = null;
							// Only one of quantity and price is set; the other stays null in the
							// result.
							if (compositeBarCodeSettings.isCodeQty()) {
								quantity = new BDecimal(priceOrQuatntyValue).divC(BDecimal.TEN.pow(Integer.parseInt(compositeBarCodeSettings.decimal_places)));
							} else {
								price = new BDecimal(priceOrQuatntyValue).divC(BDecimal.TEN.pow(Integer.parseInt(compositeBarCodeSettings.decimal_places)));
							}
							return new CompositeBarCodeProduct(productCode, quantity, price);
						}
					}
				}
			}
		} catch (PantheonError | JSONException e) {
			// Settings and JSON errors are only logged and end in null; a NumberFormatException
			// from a non-numeric length setting is not caught here.
			Log.debug("tag", e.getMessage());
		}
		return null;
	}
}
