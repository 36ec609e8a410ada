/*
 * Maps rows of tRA_Table, each with a uid, a name and a user id, and links them to invoice rows of
 * tRA_Move through the tRA_TableInvoice join table. saveRelation2 adds a link, and getInvoices and
 * getUnpaidInvoices read the linked invoices through an inner join on that table. deleteCascade
 * removes a table's items, its links and its own row inside one transaction. Field mapping lives
 * in readFields and writeFields, whose single flag controls the table_id column.
 */
package app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import db.DbSession;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class TableEntity extends Entity {
    public String tableUid;
    public String tableName;
    public Long userId;

    /**
     * Delegates to the shared Entity lookup on tRA_Table by table_id.
     */
    public static TableEntity findById(long id) {
        return Entity.findById("tRA_Table", "table_id", TableEntity.class, id);
    }

    /**
     * Unlike the other entities here it takes no all flag; the id is read only when readId is set.
     */
    private void readFields(ContainerUtil va, boolean readId) throws AppException {
        if (readId) {
            this.rowId = va.getLong(this.rowId, "table_id", false);
        }

        this.tableUid = va.getString(this.tableUid, "table_uid", false);
        this.tableName = va.getString(this.tableName, "table_name", false);
        this.userId = va.getLong(this.userId, "user_id", false);
    }

    /**
     * Returns all tables, unfiltered.
     */
    public static ArrayList<TableEntity> getAll() {
        return Entity.queryList("tRA_Table", "table_id", TableEntity.class, "SELECT * FROM tRA_Table", null);
    }

    private ContainerUtil writeFields(ContainerUtil va, boolean writeId) throws JSONException {
        if (writeId) {
            va.put("table_id", this.rowId);
        }

        va.put("table_uid", this.tableUid);
        va.put("table_name", this.tableName);
        va.put("user_id", this.userId);
        return va;
    }

    /**
     * Records a link between this table and the given invoice in tRA_TableInvoice, the table that
     * getInvoices and getUnpaidInvoices join on.
     */
    @Override
    public void saveRelation2(Long invoiceId2) {
        this.insertRelationBetween("tRA_TableInvoice", "tRA_Move", "table_id", "invoice_id", invoiceId2);
    }

    /**
     * Children go first: the items found by this table's rowId, then its invoice links, and only
     * then its own row. markTransactionSuccessful runs only if every step finished; if one throws
     * it is skipped, while endTransaction2 still runs in the finally block.
     */
    public void deleteCascade() {
        DbSession.beginTransaction2();

        try {
            for (TableItemEntity tableItem : TableItemEntity.findByTableId(this.rowId)) {
                tableItem.delete();
            }

            this.deleteAllRelations("tRA_TableInvoice", "table_id");
            this.delete();
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }

    }

    /**
     * Ordered by is_paid ascending, then by invoice_id descending, so among invoices with the same
     * is_paid value id 9 comes before id 4.
     */
    public ArrayList<Invoice2> getInvoices() {
        String[] params = new String[]{String.valueOf(this.rowId)};
        return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class, "SELECT i.* FROM tRA_Move i INNER JOIN tRA_TableInvoice ti ON i.invoice_id = ti.invoice_id WHERE ti.table_id = ? ORDER BY i.is_paid ASC, i.invoice_id DESC", params);
    }

    /**
     * Filters on is_paid = 'N', bound as a parameter, with no ordering clause.
     */
    public ArrayList<Invoice2> getUnpaidInvoices() {
        String[] params = new String[]{String.valueOf(this.rowId), "N"};
        return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class, "SELECT i.* FROM tRA_Move i INNER JOIN tRA_TableInvoice ti ON i.invoice_id = ti.invoice_id WHERE ti.table_id = ? AND i.is_paid = ?", params);
    }

    /**
     * The exact class and super.equals must match; then tableUid, tableName and userId are
     * compared, with null equal only to null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                TableEntity that = (TableEntity)o;
                if (this.tableUid != null) {
                    if (!this.tableUid.equals(that.tableUid)) {
                        return false;
                    }
                } else if (that.tableUid != null) {
                    return false;
                }

                if (this.tableName != null) {
                    if (!this.tableName.equals(that.tableName)) {
                        return false;
                    }
                } else if (that.tableName != null) {
                    return false;
                }

                if (this.userId != null) {
                    if (!this.userId.equals(that.userId)) {
                        return false;
                    }
                } else if (that.userId != null) {
                    return false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the same three fields as equals with the 31 multiplier, starting from
     * super.hashCode().
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.tableUid != null ? this.tableUid.hashCode() : 0);
        result = 31 * result + (this.tableName != null ? this.tableName.hashCode() : 0);
        result = 31 * result + (this.userId != null ? this.userId.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        this.deleteRow("tRA_Table", "table_id");
    }

    @Override
    public String toString() {
        // Used as display text; gives null for a table that has no name.
        return this.tableName;
    }

    /**
     * Read errors are logged under the TableEntity tag and not rethrown.
     */
    @Override
    public void loadFromBundle(Bundle src, boolean includeId) {
        try {
            ContainerUtil vs = new ContainerUtil(src);
            this.readFields(vs, includeId);
        } catch (AppException e) {
            Log.errorWithThrowable("TableEntity", e.getMessage(), e);
        }

    }

    @Override
    public void loadFromCursor(Cursor src) {
        ContainerUtil vs = new ContainerUtil(src);

        try {
            // Cursor rows are always read with table_id.
            this.readFields(vs, true);
        } catch (AppException e) {
            Log.errorWithThrowable("TableEntity", e.getMessage(), e);
        }

    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean all, boolean sent) {
        try {
            // all decides whether table_id is written; writeFields fills the caller's container in
            // place.
            values = this.writeFields(values, all);
        } catch (JSONException e) {
            Log.errorWithThrowable("TableEntity", e.getMessage(), e);
        }

    }

    @Override
    public void save() {
        // Builds values through toContainer and upserts them into tRA_Table keyed by table_id.
        ContentValues cv = new ContentValues();
        this.toContainer(cv, false);
        this.upsertRow("tRA_Table", "table_id", cv);
    }
}
