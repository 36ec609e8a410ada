/*
 * Applies product visibility lists from the JSON input to the is_visible flag of tRA_SetItem rows.
 * hideProducts clears the flag for each listed product_uid. showOnlyProducts first clears it on
 * every row and then sets it for each listed product, so the list becomes the exact visible set.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import db.DbSession;
import app.util.FormatUtil;

import api.JsonLoader;

import error.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.util.ArrayList;

public class ProductVisibility {
	
	private final InputStream input;

	public ProductVisibility(InputStream input) {
		this.input = input;
	}

	/**
	 * Opens the session database on each call and stores the boolean through FormatUtil, matching
	 * every row that carries the product UID.
	 */
	private void setProductVisible(String productUid, boolean status) {
		SQLiteDatabase db = DbSession.getSession().openDatabase();
		ContentValues values = new ContentValues();
		values.put("is_visible", FormatUtil.boolToString(status));
		Log.debug("CloudProductVisibility", "setting product " + productUid + " visivility to " + String.valueOf(status));
		db.update("tRA_SetItem", values, "product_uid=?", new String[] { productUid });
	}

	protected void hideProducts() throws AppException {
		ArrayList<String> productUids = JsonLoader.readObjectList("products_to_hide", input, String.class);
		if (productUids != null) {
			for (String productUid : productUids) {
				setProductVisible(productUid, false);
			}
		}
	}

	protected void showOnlyProducts() throws AppException {
		ArrayList<String> productUids = JsonLoader.readObjectList("products_visible", input, String.class);
		// A null list leaves visibility untouched, but an empty list still hides every item.
		if (productUids != null) {
			SQLiteDatabase db = DbSession.getSession().openDatabase();
			Log.debug("CloudProductVisibility", "hiding all items");
			db.execSQL("update tRA_SetItem set is_visible = 'N'");
			for (String productUid : productUids) {
				setProductVisible(productUid, true);
			}
		}
	}
}
