/*
 * Maps rows of tRA_TableItem, each holding a product on a table with a total and a partial
 * quantity, to TableItem objects and back. Loading and saving go through ContainerUtil, and
 * lookups go through the Entity query helpers using this class's table and id-column names. An
 * item points at its table by storing the table's id under Table.ID, the same column name
 * tRA_TableInvoice uses. That shared name is what lets getRelatedInvoiceItems join from an item,
 * through its table and that table's linked invoices, to the invoice items of paid invoices for
 * the same product.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;

public class TableItem extends Entity {
    public static final String LOG = "TableItemEntity";

    /* Tables associated */
    public static final String TABLE = "tRA_TableItem";

    /* Fields */
    public static final String ID = "table_item_id";
    public static final String UID = "table_item_uid";

    public String table_item_uid;
    /**
     * Holds the owning table's id and is stored in the table_id column, which is also the join key
     * against tRA_TableInvoice.
     */
    public Long table_id;
    public Long product_id;
    /**
     * Quantities are kept as BDecimal and read or written through the container's BDecimal
     * methods.
     */
    public BDecimal total_quantity;
    public BDecimal partial_quantity;
    
    /**
     * Retrieve a TableItem by id
     *
     * @param id The TableItem id
     * @return The TableItem object
     */
    public static TableItem get(long id) {
        // Looks up the tRA_TableItem row whose table_item_id equals the given id.
        return _get(TableItem.TABLE, TableItem.ID, TableItem.class, id);
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean deepSave, boolean cleanIds) {
        try
        {
            // A JSONException is logged and swallowed, leaving the container filled only up to the
            // field that failed.
            saveData(cu, deepSave);
        }
        catch (JSONException ex)
        {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    private void loadData(ContainerUtil cu, boolean deepLoad)
            throws PantheonError
    {
        // Only a deep load replaces id; a shallow Bundle load keeps the current id.
        if(deepLoad)
        { id = cu.getLong(id, ID, false);}
        table_item_uid = cu.getString(table_item_uid, UID, false);
        // The owning table's id is read from the table_id column, named by Table.ID rather than by
        // this class's ID.
        table_id = cu.getLong(table_id, Table.ID, false);
        product_id = cu.getLong(product_id, "product_id", false);
        total_quantity = cu.getBDecimal(total_quantity, "total_quantity", false);
        partial_quantity = cu.getBDecimal(partial_quantity, "partial_quantity", false);
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean deepSave)
            throws JSONException
    {
        // The id column is written only on a deep save; the other five fields are written every
        // time.
        if(deepSave)
        { cu.put(ID, id);}
        cu.put(UID, table_item_uid);
        cu.put(Table.ID, table_id);
        cu.put("product_id", product_id);
        cu.put("total_quantity", total_quantity);
        cu.put("partial_quantity", partial_quantity);
        return cu;
    }

    /**
     * Get the table item with the specified uid
     *
     * @param uid The uid
     * @return The table item
     */
    public TableItem get(String uid) {
        // The uid is bound through the ? placeholder, and the first matching row is returned.
        final String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        final String[] arg = {uid};
        return _queryFirst(TableItem.TABLE, TableItem.ID, TableItem.class, query, arg);
    }
    
    public static ArrayList<TableItem> queryBySyncStatus(SyncStatus syncStatus) {
        final String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        // Format.sqlEnum turns the status into the text form that is compared against the
        // sync_status column.
        final String[] arg = {Format.sqlEnum(syncStatus)};
        return TableItem._queryAll(TABLE, ID, TableItem.class, query, arg);
    }

    /**
     * Retrieve a list TableItems
     *
     * @return List of TableItems
     */
    public static ArrayList<TableItem> queryAll() {
        final String query = "SELECT * FROM " + TABLE;
        return _queryAll(TableItem.TABLE, TableItem.ID, TableItem.class, query, null);
    }

    /**
     * Query all table items for the specified table
     * @param table_id The table id to query for
     * @return A table item list
     */
    public static ArrayList<TableItem> queryByTable(Long table_id) {
        // A null table id returns a new empty list without querying, so a table with no id yet has
        // no items.
        if(table_id == null)
        {
            return new ArrayList<TableItem>();
        }
        final String query = "SELECT * FROM " + TABLE + " WHERE " + Table.ID + " = ?";
        final String[] arg = {String.valueOf(table_id)};
        return TableItem._queryAll(TABLE, ID, TableItem.class, query, arg);
    }

    /**
     * Query all table items for the specified table with a quantity > 0
     * @param table_id The table id to query for
     * @return A table item list
     */
    public static ArrayList<TableItem> queryByTableForReport(Long table_id) {
        if(table_id == null)
        {
            return new ArrayList<TableItem>();
        }
        // Only rows with total_quantity above zero are kept; an item with a total of 0 is left out
        // of the report.
        String query = "SELECT * FROM " + TABLE + " WHERE " + Table.ID + " = ? AND total_quantity > 0" ;
        String[] arg = {String.valueOf(table_id)};
        return TableItem._queryAll(TABLE, ID, TableItem.class, query, arg);
    }

    /**
     * Get the list of paid Invoice Items related with this Table item
     *
     * @return The list of InvoiceItem
     */
    public ArrayList<InvoiceItem> getRelatedInvoiceItems() {
        // Traced for an item on table 3 with product 12, the query keeps invoice items whose
        // invoice has the given is_paid value, is linked to table 3 in tRA_TableInvoice, and whose
        // product_id is 12.
        String query = "SELECT ii.* FROM tRA_MoveItem ii "
                + " INNER JOIN tRA_Move i ON ii.invoice_id = i.invoice_id AND i.is_paid = ? "
                + " INNER JOIN " + Table.TABLE_REFERENCE_INVOICE + " tir ON ii.invoice_id = tir.invoice_id "
                + " INNER JOIN " + TableItem.TABLE + " ti ON tir." + Table.ID + " = ti." + Table.ID + " AND ii.product_id = ti.product_id "
                + " WHERE ti." + ID + " = ?";
        // The arguments bind in placeholder order: the paid flag from Format.sqlBoolean(true) for
        // is_paid, then this item's id for the WHERE clause.
        String[] arg = {Format.sqlBoolean(true), String.valueOf(id)};
        return InvoiceItem._queryAll("tRA_MoveItem", "invoice_item_id", InvoiceItem.class, query, arg);
    }
    
    /**
     * Save this table item
     */
    public void save() {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        // _save writes the collected values into tRA_TableItem, keyed by table_item_id.
        _save(TableItem.TABLE, TableItem.ID, cv);
    }

    /**
     * Delete this table item
     */
    public void delete() {
        // Removes only this row; deleteCascadeAndCommit in Table calls this for each item of a
        // table being deleted.
        _delete(TableItem.TABLE, TableItem.ID);
    }

    @Override
    public void loadFromCursor(Cursor cursor)
    {
        final ContainerUtil cu = new ContainerUtil(cursor);
        try{
            // A Cursor load is always deep, so the row's table_item_id is copied into id.
            loadData(cu, true);
        }
        catch (PantheonError ex)
        {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean deepLoad)
    {
        try
        {
            // deepLoad is passed through, so the caller decides whether the Bundle's id replaces
            // the current one.
            loadData(new ContainerUtil(bundle), deepLoad);
        }
        catch (PantheonError ex)
        {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base Entity state must be equal before the item's own fields are compared.
        if (!super.equals(o)) return false;

        TableItem tableItem = (TableItem) o;

        // Each field is compared null-safely: two nulls are equal, and a null never equals a set
        // value.
        if (table_item_uid != null ? !table_item_uid.equals(tableItem.table_item_uid) : tableItem.table_item_uid != null)
            return false;
        if (table_id != null ? !table_id.equals(tableItem.table_id) : tableItem.table_id != null)
            return false;
        if (product_id != null ? !product_id.equals(tableItem.product_id) : tableItem.product_id != null)
            return false;
        if (partial_quantity != null ? !partial_quantity.equals(tableItem.partial_quantity) : tableItem.partial_quantity != null)
            return false;
        return total_quantity != null ? total_quantity.equals(tableItem.total_quantity) : tableItem.total_quantity == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals uses, each multiplied by 31 with 0 for null,
        // so equal items hash the same.
        int result = super.hashCode();
        result = 31 * result + (table_item_uid != null ? table_item_uid.hashCode() : 0);
        result = 31 * result + (table_id != null ? table_id.hashCode() : 0);
        result = 31 * result + (product_id != null ? product_id.hashCode() : 0);
        result = 31 * result + (total_quantity != null ? total_quantity.hashCode() : 0);
        result = 31 * result + (partial_quantity != null ? partial_quantity.hashCode() : 0);
        return result;
    }
}
