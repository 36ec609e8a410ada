/*
 * Maps rows of tRA_SetProdSt, each linking productId to childProductId with a measureId and a
 * Money quantity, to and from cursors, bundles, JSON and ContentValues. Every path goes through
 * the private readFields and writeFields pair, so the column names product_part_id, product_id,
 * child_product_id, measure_id and quantity are defined only in those two methods. A flag decides
 * whether the id takes part: toJson leaves it out, loadFromCursor always reads it, and the bundle
 * and container paths let the caller choose.
 */
package app.model;

import eu.ralsaren.pantheonra.R;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPart extends Entity {


    public Long productId;
    public Long childProductId;
    public Long measureId;
    public Money quantity;

    public ProductPart() {
    }

    /**
     * Reads the id column only when readId is set, so a caller can load the other columns without
     * touching rowId. An AppException from any getter stops the remaining reads, so fields
     * assigned before the failing one keep their new values.
     */
    private void readFields(ContainerUtil va, boolean readId, boolean all) throws AppException {
        if (readId) {
            this.rowId = va.getLong(this.rowId, "product_part_id", false);
        }

        this.productId = va.getLong(this.productId, "product_id", false);
        this.childProductId = va.getLong(this.childProductId, "child_product_id", false);
        this.measureId = va.getLong(this.measureId, "measure_id", false);
        this.quantity = va.getBDecimal(this.quantity, "quantity", false);
    }

    /**
     * Mirror of readFields under the same keys; it fills the container it was given and returns
     * that same container, so callers can reassign or chain it.
     */
    private ContainerUtil writeFields(ContainerUtil va, boolean writeId, boolean all) throws JSONException {
        if (writeId) {
            va.put("product_part_id", this.rowId);
        }

        va.put("product_id", this.productId);
        va.put("child_product_id", this.childProductId);
        va.put("measure_id", this.measureId);
        va.put("quantity", this.quantity);

        return va;
    }

    /**
     * Serialises without the product_part_id key; a JSONException is rewrapped as an AppException
     * carrying the ex_db string resource.
     */
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil va = new ContainerUtil(new JSONObject());
            va = this.writeFields(va, false, false);
            return va.getJsonObject();
        } catch (JSONException je) {
            throw new AppException(R.string.ex_db, je);
        }
    }

    /**
     * super.equals must pass before the type check; then productId, childProductId, measureId and
     * quantity are compared, with null counting as equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!super.equals(o)) {
            return false;
        } else if (!(o instanceof ProductPart)) {
            return false;
        } else {
            ProductPart other = (ProductPart) o;
            if (this.productId == null) {
                if (other.productId != null) {
                    return false;
                }
            } else if (!this.productId.equals(other.productId)) {
                return false;
            }

            if (this.childProductId == null) {
                if (other.childProductId != null) {
                    return false;
                }
            } else if (!this.childProductId.equals(other.childProductId)) {
                return false;
            }

            if (this.measureId == null) {
                if (other.measureId != null) {
                    return false;
                }
            } else if (!this.measureId.equals(other.measureId)) {
                return false;
            }

            if (this.quantity == null) {
                if (other.quantity != null) {
                    return false;
                }
            } else if (!this.quantity.equals(other.quantity)) {
                return false;
            }


            return true;
        }
    }

    @Override
    public void delete() {
        // Removes this part's row from tRA_SetProdSt, matched on product_part_id.
        this.deleteRow("tRA_SetProdSt", "product_part_id");
    }

    /**
     * Shallow copy: each field is assigned by reference, so quantity points to the same Money
     * instance as in other.
     */
    public ProductPart(final ProductPart other) {
        this.rowId = other.rowId;
        this.productId = other.productId;
        this.childProductId = other.childProductId;

        this.measureId = other.measureId;
        this.quantity = other.quantity;
    }

    @Override
    public String toString() {
        // Yields the text "null" for a part whose rowId has not been set.
        return String.valueOf(this.rowId);
    }

    @Override
    public void loadFromBundle(Bundle src, boolean includeId) {
        // Read errors are logged under the Entity tag, not thrown, so a failed load can leave the
        // object partly filled.
        try {
            ContainerUtil vs = new ContainerUtil(src);
            this.readFields(vs, includeId, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor src) {
        ContainerUtil vs = new ContainerUtil(src);
        try {
            // A cursor row is always read with its id, unlike the bundle path, where includeId
            // decides.
            this.readFields(vs, true, true);
        } catch (AppException e) {
            Log.errorWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean all, boolean sent) {
        try {
            // The all flag is passed on as writeId, so product_part_id is written only when all is
            // true; reassigning values is local, but writeFields has already filled the caller's
            // container.
            values = this.writeFields(values, all, true);
        } catch (JSONException e) {
            Log.errorWithThrowable("Entity", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        // Builds the values through the inherited toContainer and upserts them into tRA_SetProdSt
        // keyed by product_part_id.
        ContentValues cv = new ContentValues();
        this.toContainer(cv, false);

        this.upsertRow("tRA_SetProdSt", "product_part_id", cv);
    }
}
