/*
 * Maps a row of tRA_TableItem, which holds a table id, a product id and two quantities, to an
 * entity and back. Static finders query rows by table id. readFields fills the fields from a
 * Bundle or Cursor wrapped in ContainerUtil, and writeFields copies them into a container that
 * save() passes to upsertRow. findMoveItems goes from this item's table to its paid moves and
 * returns their lines for the same product. equals and hashCode cover the same five fields on top
 * of the base entity.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class TableItemEntity extends Entity {
    public String tableItemUid;
    public Long tableId;
    public Long productId;
    public Money totalQuantity;
    public Money partialQuantity;

    /**
     * A null id returns a new empty list without running a query; otherwise the id is bound as a
     * string to the single placeholder.
     */
    public static ArrayList<TableItemEntity> findByTableId(Long tableId) {
        if (tableId == null)
            return new ArrayList<>();
        String[] args = new String[] { String.valueOf(tableId) };
        return queryList("tRA_TableItem", "table_item_id", TableItemEntity.class, "SELECT * FROM tRA_TableItem WHERE table_id = ?", args);
    }

    /**
     * Same as findByTableId, but a row whose total_quantity is 0 or negative is left out.
     */
    public static ArrayList<TableItemEntity> findPositiveByTableId(Long tableId) {
        if (tableId == null)
            return new ArrayList<>();
        String[] args = new String[] { String.valueOf(tableId) };
        return queryList("tRA_TableItem", "table_item_id", TableItemEntity.class, "SELECT * FROM tRA_TableItem WHERE table_id = ? AND total_quantity > 0", args);
    }

    /**
     * rowId is read only when readId is true, so a Bundle load without the id keeps the current
     * one. If a getter throws AppException, the fields set before it keep their new values and the
     * later ones stay as they were.
     */
    private void readFields(ContainerUtil ac, boolean readId) throws AppException {
        if (readId)
            rowId = ac.getLong(rowId, "table_item_id", false);
        tableItemUid = ac.getString(tableItemUid, "table_item_uid", false);
        tableId = ac.getLong(tableId, "table_id", false);
        productId = ac.getLong(productId, "product_id", false);
        totalQuantity = ac.getBDecimal(totalQuantity, "total_quantity", false);
        partialQuantity = ac.getBDecimal(partialQuantity, "partial_quantity", false);
    }

    /**
     * The keys are the same column names readFields reads, so a written container can be read
     * back. The id is left out unless writeId is true, and the same container is returned for
     * chaining.
     */
    private ContainerUtil writeFields(ContainerUtil ac, boolean writeId) throws JSONException {
        if (writeId)
            ac.put("table_item_id", rowId);
        ac.put("table_item_uid", tableItemUid);
        ac.put("table_id", tableId);
        ac.put("product_id", productId);
        ac.put("total_quantity", totalQuantity);
        ac.put("partial_quantity", partialQuantity);
        return ac;
    }

    public ArrayList<InvoiceItem> findMoveItems() {
        // The two arguments match the placeholders in order: the SQL form of true goes to is_paid,
        // and this row's id goes to table_item_id. A move line is returned when its move is paid,
        // that move is linked to this item's table through tRA_TableInvoice, and its product
        // equals this item's product.
        String[] args = new String[]{ Format.sqlBoolean(true), String.valueOf(rowId) };
        return Entity.queryList("tRA_MoveItem", "invoice_item_id", InvoiceItem.class, "SELECT ii.* " +
                "FROM tRA_MoveItem ii " +
                " INNER JOIN tRA_Move i ON ii.invoice_id = i.invoice_id AND i.is_paid = ? " +
                " INNER JOIN tRA_TableInvoice tir ON ii.invoice_id = tir.invoice_id " +
                " INNER JOIN tRA_TableItem ti ON tir.table_id = ti.table_id AND ii.product_id = ti.product_id " +
                " WHERE ti.table_item_id = ?", args);
    }

    @Override
    protected void putToContainer(ContainerUtil ac, boolean includeId, boolean makeJson) {
        // A JSONException is logged and not rethrown, so the caller keeps whatever fields were
        // written before it.
        try {
            writeFields(ac, includeId);
        } catch (JSONException e) {
            Log.errorWithThrowable("TableItemEntity", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        final ContentValues c = new ContentValues();
        // The container is filled without the id; upsertRow then gets the table name and its id
        // column.
        toContainer(c, false);
        upsertRow("tRA_TableItem", "table_item_id", c);
    }

    @Override
    public void loadFromBundle(Bundle b, boolean includeId) {
        try {
            readFields(new ContainerUtil(b), includeId);
        } catch (AppException e) {
            Log.errorWithThrowable("TableItemEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        final ContainerUtil ac = new ContainerUtil(c);
        try {
            // Cursor loads always read the id. As with Bundle loads, a failure is only logged.
            readFields(ac, true);
        } catch (AppException e) {
            Log.errorWithThrowable("TableItemEntity", e.getMessage(), e);
        }
    }

    @Override
    public void delete() {
        deleteRow("tRA_TableItem", "table_item_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass() is used instead of instanceof, so a subclass instance never equals a
        // TableItemEntity. The base entity's equals must also pass before any field is compared.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        TableItemEntity that = (TableItemEntity) o;

        if (tableItemUid != null ? !tableItemUid.equals(that.tableItemUid) : that.tableItemUid != null)
            return false;
        if (tableId != null ? !tableId.equals(that.tableId) : that.tableId != null)
            return false;
        if (productId != null ? !productId.equals(that.productId) : that.productId != null)
            return false;
        if (partialQuantity != null ? !partialQuantity.equals(that.partialQuantity) : that.partialQuantity != null)
            return false;
        return totalQuantity != null ? totalQuantity.equals(that.totalQuantity) : that.totalQuantity == null;
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same five fields that equals compares, each null
        // counting as 0, so equal objects get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (tableItemUid != null ? tableItemUid.hashCode() : 0);
        result = 31 * result + (tableId != null ? tableId.hashCode() : 0);
        result = 31 * result + (productId != null ? productId.hashCode() : 0);
        result = 31 * result + (totalQuantity != null ? totalQuantity.hashCode() : 0);
        result = 31 * result + (partialQuantity != null ? partialQuantity.hashCode() : 0);
        return result;
    }
}
