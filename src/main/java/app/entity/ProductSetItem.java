/*
 * Holds one component of a product assembly in tRA_SetProdSt: the parent product, the child
 * product, its measure and a quantity. readFields and writeFields share the column names used for
 * cursor, bundle and JSON conversion. Unlike the synced entities, save writes the row straight
 * away with no sync status, and toJson leaves out the local id.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.money.Money;
import app.util.ParamContainer;
import error.AppException;

/**
 * Product assembly item. <br/>
 * Data table <b>tRA_SetProdSt</b>.
 */
public class ProductSetItem extends Entity {
    public Long productId;
    public Long childProductId;
    public Long measureId;
    public Money quantity;

    public ProductSetItem() {
        super();
    }

    /**
     * Copies the id and all four fields. The Money quantity reference is shared with the source,
     * not duplicated.
     */
    public ProductSetItem(ProductSetItem source) {
        super();

        entityId = source.entityId;
        productId = source.productId;
        childProductId = source.childProductId;
        measureId = source.measureId;
        quantity = source.quantity;
    }

    /**
     * The id is read only when loadId is set. Bundle loads can therefore keep the current id.
     */
    private void readFields(ParamContainer container, boolean loadId, boolean readDatabase) throws AppException {
        if (loadId)
            entityId = container.getLong(entityId, "product_part_id", false);

        productId = container.getLong(productId, "product_id", false);
        childProductId = container.getLong(childProductId, "child_product_id", false);
        measureId = container.getLong(measureId, "measure_id", false);
        quantity = container.getDecimal(quantity, "quantity", false);
    }

    /**
     * withId decides whether product_part_id is written. toJson passes false, so exported JSON
     * carries no local key.
     */
    private ParamContainer writeFields(ParamContainer container, boolean withId, boolean writeDatabase) throws JSONException {
        if (withId)
            container.putValue("product_part_id", entityId);

        container.putValue("product_id", productId);
        container.putValue("child_product_id", childProductId);
        container.putValue("measure_id", measureId);
        container.putValue("quantity", quantity);
        return container;
    }

    /**
     * Saves assembly item to the database.
     */
    @Override
    public void save() {
        // All fields go through putToValues into one saveRow call. No status column is involved.
        ContentValues values = new ContentValues();
        putToValues(values, false);
        saveRow("tRA_SetProdSt", "product_part_id", values);
    }

    /**
     * Export assembly item object.
     *
     * @return JSONObject
     * @throws AppException
     */
    public JSONObject toJson() throws AppException {
        try {
            return writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
        } catch (JSONException exception) {
            // A JSON failure is rethrown as the localized cloud save error, with the cause kept.
            throw new AppException(R.string.error_cloud_entity_save, exception);
        }
    }

    /**
     * Compares assembly item with the object.
     * Equal if the base entity and all fields are equal.
     *
     * @param object Other object.
     * @return True if equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        // The base entity check runs before the type test. Each field then matches when both sides
        // are null or equal.
        if (!super.equals(object))
            return false;
        if (!(object instanceof ProductSetItem))
            return false;

        ProductSetItem other = (ProductSetItem) object;
        if (productId == null) {
            if (other.productId != null)
                return false;
        } else if (!productId.equals(other.productId))
            return false;

        if (childProductId == null) {
            if (other.childProductId != null)
                return false;
        } else if (!childProductId.equals(other.childProductId))
            return false;

        if (measureId == null) {
            if (other.measureId != null)
                return false;
        } else if (!measureId.equals(other.measureId))
            return false;

        if (quantity == null) {
            if (other.quantity != null)
                return false;
        } else if (!quantity.equals(other.quantity))
            return false;

        return true;
    }

    @Override
    public String toString() {
        // An item with a null id returns "null" here.
        return String.valueOf(entityId);
    }

    /**
     * Removes assembly item from the database.
     */
    @Override
    public void delete() {
        // Removes the row keyed by product_part_id.
        deleteRow("tRA_SetProdSt", "product_part_id");
    }

    @Override
    protected void putToContainer(ParamContainer container, boolean loadId, boolean copyOwner) {
        try {
            // Its loadId argument is passed on as withId, so bundle writes include the id only
            // when asked.
            writeFields(container, loadId, true);
        } catch (JSONException exception) {
            Log.debugWithThrowable("Entity", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ParamContainer container = new ParamContainer(cursor);
        try {
            // Cursor rows always contain the id, so it is read too. A failure is logged under the
            // tag "Entity" and the object is left partly loaded.
            readFields(container, true, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("Entity", exception.getMessage(), exception);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean loadId) {
        try {
            readFields(new ParamContainer(bundle), loadId, true);
        } catch (AppException exception) {
            Log.debugWithThrowable("Entity", exception.getMessage(), exception);
        }
    }
}
