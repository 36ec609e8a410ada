/*
 * Maps rows of the link table that pairs an invoice item (tRA_MoveItem) with an order item
 * (tRA_OrderItem), so that each side can be found from the other. The static query helpers build
 * SQL against that table and pass it, with the result class, to the inherited _get, _queryFirst
 * and _queryAll helpers. Every load and save goes through the private loadData/saveData pair.
 * Their id and sync flags decide whether the local id and sync_status are carried: JSON carries
 * neither, while the cursor, bundle and container paths carry sync_status and, when asked, the id.
 * Saving stamps a sync status: save() sets READY and saveJson() sets SENT.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemLink extends SyncableEntity implements IJsonifiable {

    public static final String LOG = "OrderItemLink";

    public static final String TABLE = "tRA_LinkMoveItemOrderItem";

    /**
     * ID is the key column passed to every inherited query helper in this class; get(String)
     * matches rows by the link_move_item_order_item_uid column, which is the name UID holds.
     */
    public static final String ID = "link_move_item_order_item_id";
    public static final String UID = "link_move_item_order_item_uid";

    /**
     * Both ends of the link are nullable Longs; equals and hashCode treat null as a value equal
     * only to null.
     */
    public Long invoice_item_id;
    public Long order_item_id;

    public String link_move_item_order_item_uid;

    public OrderItemLink() {
    }

    public OrderItemLink(Long invoiceItemId, Long orderItemId, String uid) {
        this.invoice_item_id = invoiceItemId;
        this.order_item_id = orderItemId;
        this.link_move_item_order_item_uid = uid;
    }

    public static OrderItemLink get(long id) {

        return _get(TABLE, ID, OrderItemLink.class, id);

    }

    /**
     * Returns a list, so one order item can have several links. id must be non-null, because
     * id.toString() throws NullPointerException on null.
     */
    public static ArrayList<OrderItemLink> queryByOrderItemId(Long id) {

        String sql = "SELECT * FROM " + TABLE + " " +
                "WHERE order_item_id = ?";

        String[] arg = {id.toString()};
        return _queryAll(TABLE, ID, OrderItemLink.class, sql, arg);
    }

    /**
     * Returns only the first matching link row. There is no ORDER BY, so if several links share an
     * invoice item, which one comes back is not fixed.
     */
    public static OrderItemLink queryByInvoiceItemId(Long id) {

        String sql = "SELECT * FROM " + TABLE + " " +
                "WHERE invoice_item_id = ?";
        String[] arg = {id.toString()};
        return (OrderItemLink) _queryFirst(TABLE, ID, OrderItemLink.class, sql, arg);
    }

    /**
     * Joins through the link table to return the order item itself rather than the link;
     * _queryFirst is given the order item table and key so the row is mapped as an OrderItem.
     */
    public static OrderItem queryOrderItemByInvoiceItemId(Long id) {

        String sql = "SELECT oi.* " +
                "FROM tRA_OrderItem oi " +
                "INNER JOIN " + TABLE + " oil ON oi.order_item_id = oil.order_item_id " +
                "WHERE oil.invoice_item_id = ? ";

        String[] arg = {id.toString()};
        return (OrderItem) _queryFirst("tRA_OrderItem", "order_item_id", OrderItem.class, sql, arg);
    }

    public static ArrayList<OrderItemLink> queryAll() {

        String sql = "SELECT * FROM " + TABLE;
        String[] arg = {};
        return _queryAll(TABLE, ID, OrderItemLink.class, sql, arg);
    }

    /**
     * Walks order, order items, links, invoice items, invoices. The subquery collects each
     * invoice_id that has at least one item linked to any item of the order. Example: order 7 has
     * items 11 and 12; item 11 links to invoice items on invoices 3 and 4, and item 12 links to
     * one on invoice 3. The result is invoices 3 and 4, once each.
     */
    public static ArrayList<Invoice> getInvoicesByOrderId(Long id) {

        String sql = "SELECT * FROM tRA_Move WHERE invoice_id in " +
                "(SELECT distinct ii.invoice_id " +
                "FROM tRA_MoveItem ii " +
                "INNER JOIN " + OrderItemLink.TABLE + " oil " +
                "ON ii.invoice_item_id = oil.invoice_item_id " +
                "INNER JOIN tRA_OrderItem oi " +
                "ON oil.order_item_id = oi.order_item_id " +
                "WHERE oi.order_id = ?) ";
        String[] arg = {id.toString()};
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, sql, arg);
    }

    /**
     * Same walk as getInvoicesByOrderId, but it starts from a single order item, so no join to
     * tRA_OrderItem is needed.
     */
    public static ArrayList<Invoice> getInvoicesByOrderItemId(Long id) {

        String sql = "SELECT * FROM tRA_Move WHERE invoice_id in " +
                "(SELECT distinct ii.invoice_id " +
                "FROM tRA_MoveItem ii " +
                "INNER JOIN " + OrderItemLink.TABLE + " oil " +
                "ON ii.invoice_item_id = oil.invoice_item_id " +
                "WHERE oil.order_item_id = ?) ";
        String[] arg = {id.toString()};
        return _queryAll("tRA_Move", "invoice_id", Invoice.class, sql, arg);
    }

    /********************************************************************************************************************
     * LOAD / SAVE
     *******************************************************************************************************************/

    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
        // The local row id is read only when requested: the cursor path always asks for it and the
        // bundle path asks when includeId is set. JSON loads never touch it.
        if (id) {
            this.id = cu.getLong(this.id, ID, false);
        }
        this.link_move_item_order_item_uid = cu.getString(this.link_move_item_order_item_uid, "link_move_item_order_item_uid", false);
        this.invoice_item_id = cu.getLong(this.invoice_item_id,      "invoice_item_id",      false);
        this.order_item_id   = cu.getLong(this.order_item_id,        "order_item_id",        false);

        // sync_status is read only from local sources; SyncStatus.fromCode turns the stored code
        // back into the enum.
        if (sync) {
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
        }
    }


    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id) {
            cu.put(ID, this.id);
        }
        cu.put("link_move_item_order_item_uid", this.link_move_item_order_item_uid);
        cu.put("invoice_item_id", this.invoice_item_id);
        cu.put("order_item_id",   this.order_item_id);
        if (sync) {
            cu.put("sync_status", this.sync_status);
        }
        return cu;
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {

        try {
            ContainerUtil cu = new ContainerUtil(json);
            // The inner PantheonError is rethrown as a cloud-load error, with its original message
            // as the format argument.
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            // JSON output leaves out both the local id and sync_status.
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations) {
        try {
            // Always writes sync_status into the container, and includeRelations has no effect. A
            // JSONException is only logged, so the container may be left partly filled.
            saveData(values, includeId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public OrderItemLink get(String uid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE link_move_item_order_item_uid = ?";
        String[] arg = {uid};
        // The key column name given here is the same string as ID.
        return (OrderItemLink) _queryFirst(TABLE, "link_move_item_order_item_id", OrderItemLink.class, sql, arg);

    }

    public static ArrayList<OrderItemLink> queryBySyncStatus(SyncStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] arg = {Format.sqlEnum(syncStatus)};
        return _queryAll(TABLE, OrderItemLink.ID, OrderItemLink.class, sql, arg);
    }

    @Override
    public void saveJson() {
        this.save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        this.save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);

        // A null status keeps whatever putContentValues wrote. Otherwise any "syncStatus" key is
        // removed and sync_status is overwritten with the given status in the SQL form from
        // Format.sqlEnum.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }


        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            loadData(new ContainerUtil(values), includeId, true);
        } catch (PantheonError pantheonError) {
            Log.errorWithThrowable(LOG, pantheonError.getMessage(), pantheonError);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // super.equals decides the inherited state; this class then compares the uid and both link
        // ends.
        if (!super.equals(o)) {
            return false;
        }

        OrderItemLink that = (OrderItemLink) o;

        if (link_move_item_order_item_uid != null ? !link_move_item_order_item_uid.equals(that.link_move_item_order_item_uid) : that.link_move_item_order_item_uid != null) {
            return false;
        }
        if (invoice_item_id != null ? !invoice_item_id.equals(that.invoice_item_id) : that.invoice_item_id != null) {
            return false;
        }
        return order_item_id != null ? order_item_id.equals(that.order_item_id) : that.order_item_id == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals on top of super.hashCode, so equal links hash
        // equal.
        int result = super.hashCode();
        result = 31 * result + (link_move_item_order_item_uid != null ? link_move_item_order_item_uid.hashCode() : 0);
        result = 31 * result + (invoice_item_id != null ? invoice_item_id.hashCode() : 0);
        result = 31 * result + (order_item_id != null ? order_item_id.hashCode() : 0);
        return result;
    }
}
