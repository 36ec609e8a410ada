/*
 * Maps rows of tRA_Table to Table objects and back, and reaches the invoices and table items tied
 * to a table. Fields are read from a ContainerUtil built over a Cursor or a Bundle, and written
 * into one that is being filled. The Entity base helpers (_get, _queryAll, _save, _delete and the
 * relation helpers) do the database work from the table and id-column names passed in. Invoices
 * are linked to a table through rows of tRA_TableInvoice, while items point at their table through
 * their own table_id column. deleteCascadeAndCommit removes a table's items, then its invoice
 * links, then the table row, all inside one DbSession transaction.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import java.util.ArrayList;

import org.json.JSONException;

public class Table extends Entity {
    public static final String LOG = "TableEntity";

    /* Tables associated */
    public static final String TABLE = "tRA_Table";
    /**
     * Join table pairing a table_id with an invoice_id; getRelatedInvoices,
     * getRelatedInvoicesNotPayed, saveRelation and deleteCascadeAndCommit all go through it.
     */
    public static final String TABLE_REFERENCE_INVOICE = "tRA_TableInvoice";

    /* Fields */
    public static final String ID = "table_id";
    public static final String UID = "table_uid";

    public String table_uid;
    public String table_name;
    public Long user_id;

    /**
     * Retrieve a Table by id
     *
     * @param id The table id
     * @return The table entity
     */
    public static Table get(long id) {
        // The Entity helper looks up the tRA_Table row whose table_id equals the given id and
        // builds a Table from it.
        return _get(Table.TABLE, Table.ID, Table.class, id);
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean deepSave, boolean cleanIds) {
        try
        {
            // A JSONException from saveData is logged and swallowed, so the caller keeps a
            // container holding whatever fields were put before the failure.
            saveData(cu, deepSave);
        }
        catch (JSONException ex)
        {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    private void loadData(ContainerUtil cu, boolean deepLoad) throws PantheonError
    {
        // Only a deep load replaces id; a shallow load from a Bundle keeps the id this object
        // already has.
        if (deepLoad) { id = cu.getLong(id, ID, false); }
        table_uid = cu.getString(table_uid, UID, false);
        table_name = cu.getString(table_name, "table_name", false);
        user_id = cu.getLong(user_id, "user_id", false);
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean deepSave) throws JSONException
    {
        // The id column is written only on a deep save; the other three fields are written every
        // time.
        if (deepSave)
        { cu.put(ID, id); }
        cu.put(UID, table_uid);
        cu.put("table_name", table_name);
        cu.put("user_id", user_id);
        return cu;
    }

    /**
     * Get the table with the specified uid
     *
     * @param uid        The uid
     * @return The table
     */
    public Table get(String uid)
    {
        // The uid is bound through the ? placeholder rather than joined into the SQL, and
        // _queryFirst returns the first row that matches.
        final String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        final String[] arg = {uid};
        return _queryFirst(Table.TABLE, Table.ID, Table.class, query, arg);
    }

    /**
     * Retrieve a list Tables
     *
     * @return List of Tables
     */
    public static ArrayList<Table> queryAll() {
        final String query = "SELECT * FROM " + TABLE;
        return _queryAll(Table.TABLE, Table.ID, Table.class, query, null);
    }

    /**
     * Get the invoices associated with this table
     *
     * @return The list of invoices
     */
    public ArrayList<Invoice> getRelatedInvoices() {

        // Rows are sorted by is_paid ascending, and within each is_paid value by the highest
        // invoice_id first.
        final String query = "SELECT i.* FROM tRA_Move i" +
                " INNER JOIN " + TABLE_REFERENCE_INVOICE + " ti ON i.invoice_id = ti.invoice_id" +
                " WHERE ti." + ID + " = ? ORDER BY i.is_paid ASC, i.invoice_id DESC";
        final String[] arg = {String.valueOf(id)};
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, query, arg);
    }

    public ArrayList<Invoice> getRelatedInvoicesNotPayed() {

        final String query = "SELECT i.* FROM tRA_Move i" +
                " INNER JOIN " + TABLE_REFERENCE_INVOICE + " ti ON i.invoice_id = ti.invoice_id" +
                " WHERE ti." + ID + " = ? AND i.is_paid = ?";
        // The two arguments bind in order: this table's id, then "N", so only invoices whose
        // is_paid column holds "N" come back.
        final String[] arg = {String.valueOf(id), "N"};
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, query, arg);
    }
    
    /**
     * Save this table
     */
    public void save() {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        // _save writes the collected values into tRA_Table, keyed by table_id.
        _save(Table.TABLE, Table.ID, cv);
    }

    /**
     * Delete this table
     */
    public void delete() {
        _delete(Table.TABLE, Table.ID);
    }
    
    /**
     * Delete this table, all of its items and its invoice relations
     */
    public void deleteCascadeAndCommit(){
        // Every delete runs inside one transaction: success() is reached only if all of them
        // return without throwing, and end() runs in the finally block on every path.
        DbSession.begin();
        try {
            // The items are loaded by this table's id and deleted one at a time, before the link
            // rows and the table row itself.
            ArrayList<TableItem> items = TableItem.queryByTable(id);
            for (TableItem item : items) {
                item.delete();
            }
            // Removes this table's rows from tRA_TableInvoice, so no invoice stays linked to the
            // deleted table.
            _deleteAllRelations(TABLE_REFERENCE_INVOICE, ID);
            this.delete();
            DbSession.success();
        } finally {
            DbSession.end();
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor)
    {
        // A Cursor load is always deep, so the row's table_id is copied into id.
        final ContainerUtil cu = new ContainerUtil(cursor);
        try
        {
            loadData(cu, true);
        }
        catch (PantheonError ex)
        {
            // A PantheonError during loading is only logged, which leaves the fields that were
            // read before the failure already set.
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean deepLoad)
    {
        try
        {
            loadData(new ContainerUtil(bundle), deepLoad);
        }
        catch (PantheonError ex)
        {
            Log.errorWithThrowable(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public void saveRelation(Long relatedId) {
        // Adds a tRA_TableInvoice row linking this table to the invoice whose invoice_id is
        // relatedId.
        _saveRelation(TABLE_REFERENCE_INVOICE, "tRA_Move", ID, "invoice_id", relatedId);
    }

    public String toString(){
        // Returns null when table_name is unset.
        return table_name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base Entity state must also be equal before the Table fields are compared.
        if (!super.equals(o)) return false;

        Table table = (Table) o;

        // Each field is compared null-safely, so two nulls count as equal and a null never equals
        // a value.
        if (table_uid != null ? !table_uid.equals(table.table_uid) : table.table_uid != null)
            return false;
        if (table_name != null ? !table_name.equals(table.table_name) : table.table_name != null)
            return false;
        return user_id != null ? user_id.equals(table.user_id) : table.user_id == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, using the usual multiply-by-31 scheme with 0
        // for null, so equal tables get equal hash codes.
        int result = super.hashCode();
        result = 31 * result + (table_uid != null ? table_uid.hashCode() : 0);
        result = 31 * result + (table_name != null ? table_name.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        return result;
    }
}
