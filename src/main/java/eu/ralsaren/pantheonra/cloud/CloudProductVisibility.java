/*
 * Applies product visibility lists received from the cloud to the local tRA_SetItem table. The
 * constructor stores a stream, and JsonLoader parses it for one dataset key: either the hidden
 * list or the visible list. Each product_uid in that list is then written through updateProduct.
 * The hidden list only switches the listed products off, while the visible list first switches
 * every row off and then switches the listed ones on. A static routine feeds embedded JSON samples
 * through the same parser and logs the outcome.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.Format;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CloudProductVisibility {
	/**
	 * These are the dataset keys under which JsonLoader looks for the uid array, so each must
	 * match the key inside the JSON's dataset object.
	 */
	private static final String HIDDEN_PRODUCTS = "products_to_hide";
	private static final String VISIBLE_PRODUCTS = "products_visible";
	private static final String LOG = "CloudProductVisibility";

	/**
	 * Both samples share one envelope: a message, a next_generation stamp, and a dataset object
	 * that holds the uid array next to company_unit_uid.
	 */
	private static final String products_to_hide_json =
			"{\"message\":\"Pripremljeno 1368 podataka\",\"next_generation\":\"2016-03-13T19:54:36.2718899+01:00\",\"dataset\":{\"products_to_hide\":[\"935LKc4i0fvVlJvc95A6a3D\",\"101BOkRZO9rPVeQTJSpVKUxR\"],\"company_unit_uid\":\"11lYOQvOX1gBI9zwwYU0wEF\"}}";

	private static final String products_visible =
			"{\"message\":\"Pripremljeno 1368 podataka\",\"next_generation\":\"2016-03-13T19:54:36.2718899+01:00\",\"dataset\":{\"products_visible\":[\"935LKc4i0fvVlJvc95A6a3D\",\"101BOkRZO9rPVeQTJSpVKUxR\"],\"company_unit_uid\":\"11lYOQvOX1gBI9zwwYU0wEF\"}}";
	private final InputStream inputStream;

	public CloudProductVisibility(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public static void testHiddenProductParsing(){

		Log.debug(LOG,"testing hidden product parsing");

		InputStream is;
		// Each of the three checks has its own try block, so an encoding or parse failure is only
		// logged and the next check still runs.
		try {
			is = new ByteArrayInputStream(products_to_hide_json.getBytes("UTF-8"));
			ArrayList<String> product_uids =  JsonLoader.parseObjectsFromDatasetStream(HIDDEN_PRODUCTS,is, String.class);
			Log.debug(LOG,"found strings: "+TextUtils.join(",",product_uids));
		} catch (UnsupportedEncodingException e) {
			Log.debug(LOG,"error creating stream from products_to_hide_json");
		} catch (PantheonError pantheonError) {
			Log.debug(LOG,"error parsing stream products_to_hide_json");
		}

		Log.debug(LOG,"testing visible product parsing");
		try {
			InputStream is2;
			is2 = new ByteArrayInputStream(products_visible.getBytes("UTF-8"));
			ArrayList<String> product_uids =  JsonLoader.parseObjectsFromDatasetStream(VISIBLE_PRODUCTS,is2, String.class);
			Log.debug(LOG,"found strings: "+ TextUtils.join(",",product_uids));
		} catch (UnsupportedEncodingException e) {
			Log.debug(LOG,"error creating stream from products_visible");
		} catch (PantheonError pantheonError) {
			Log.debug(LOG,"error parsing stream products_visible");
		}
		Log.debug(LOG,"testing standard parsing");
		try {
			InputStream is2;
			is2 = new ByteArrayInputStream(products_visible.getBytes("UTF-8"));
			JsonLoader.loadDatasetTable(is2, InvoiceItem.class, "bil_invoice_item", "invoice_item_uid");
			Log.debug(LOG,"parsed invoice items");
		} catch (UnsupportedEncodingException e) {
			Log.debug(LOG,"error creating stream from products_visible");
		} catch (PantheonError pantheonError) {
			Log.debug(LOG,"error parsing stream products_visible");
		}
	}

	protected void parseAndUpdateHiddenProducts() throws PantheonError {
		ArrayList<String> hidden_product_uids = JsonLoader.parseObjectsFromDatasetStream(HIDDEN_PRODUCTS,this.inputStream, String.class);
		// A null result leaves the table untouched, and a listed uid with no matching row updates
		// nothing.
		if (hidden_product_uids == null) return;
		for (String uid : hidden_product_uids){
			updateProduct(uid, false);
		}
	}

	protected void parseAndUpdateVisibleProducts() throws PantheonError {
		ArrayList<String> visible_product_uids = JsonLoader.parseObjectsFromDatasetStream(VISIBLE_PRODUCTS,this.inputStream, String.class);
		if (visible_product_uids == null) return;

		DbSession dbSession = DbSession.getSession();
		SQLiteDatabase db = dbSession.soloDb();
		Log.debug(LOG,"hiding all items");
		// Every row is hidden before the loop, so the received list is the full set of visible
		// products. A product missing from it ends up hidden, and an empty but non-null list hides
		// all rows.
		db.execSQL("update tRA_SetItem set is_visible = 'N'");
		for (String uid : visible_product_uids){
			updateProduct(uid, true);
		}
	}

	private void updateProduct(String uid, boolean is_visible) {
		DbSession dbSession = DbSession.getSession();
		SQLiteDatabase db = dbSession.soloDb();

		ContentValues cv = new ContentValues();
		cv.put("is_visible", Format.sqlBoolean(is_visible));
		Log.debug(LOG,"setting product "+uid+" visivility to "+is_visible);

		// Updates every tRA_SetItem row whose product_uid equals uid; the count of changed rows is
		// not checked.
		db.update("tRA_SetItem", cv, "product_uid=?", new String[]{uid});

	}
}
