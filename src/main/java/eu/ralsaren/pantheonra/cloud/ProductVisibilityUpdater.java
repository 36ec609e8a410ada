/*
 * Applies product visibility lists, read as JSON from the given stream, to the is_visible column
 * of tRA_SetItem, matching rows by product_uid. hideProducts switches the listed products off,
 * while showProducts treats its list as the complete set of visible products.
 */
package eu.ralsaren.pantheonra.cloud;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;

import db.DbSession;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class updates the items' visible status
 */
public class ProductVisibilityUpdater {

    private final InputStream input;

    public ProductVisibilityUpdater(InputStream input) {
        this.input = input;
    }

    /**
     * Issues one UPDATE per product; a uid with no matching row changes nothing and raises no
     * error.
     */
    private void setProductVisible(String productUid, boolean visible) {
        SQLiteDatabase db = DbSession.getSession().openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_visible", Format.sqlBoolean(visible));
        Log.debug("CloudProductVisibility", "setting product " + productUid + " visivility to " +  visible);
        db.update("tRA_SetItem", values, "product_uid=?", new String[] {productUid});
    }

    /**
     * A null list leaves the table unchanged.
     */
    protected void hideProducts() throws AppException {
        ArrayList<String> productIds = JsonHelper.readObjectList("products_to_hide", input, String.class);
        if (productIds != null) {
            for (String productId : productIds) {
                setProductVisible(productId, false);
            }
        }
    }

    /**
     * Hides every item first, so any product not in the list ends up hidden. An empty list hides
     * everything, and a null list skips the reset entirely. For example, the list [A, B] with A, B
     * and C stored leaves only A and B visible.
     */
    protected void showProducts() throws AppException {
        // Loads string list
        ArrayList<String> productIds = JsonHelper.readObjectList("products_visible", input, String.class);
        if (productIds != null) {
            SQLiteDatabase db = DbSession.getSession().openDatabase();
            Log.debug("CloudProductVisibility", "hiding all items");
            // first hide all items
            db.execSQL("update tRA_SetItem set is_visible = 'N'");

            // make visible the products which are in the list
            for (String productId : productIds) {
                setProductVisible(productId, true);
            }
        }
    }
}
