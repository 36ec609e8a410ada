/*
 * Represents one row of tRA_LinkMoveItemOrderItem, linking an invoice (move) item to an order
 * item, with the same load, save and sync mechanics as the order-item entity. readFields and
 * fillMapper hold the column-key mapping used by the cursor, Bundle and JSON paths, and
 * saveWithStatus stamps READY on save and SENT on sync. Static queries find links by either side,
 * or follow links to the distinct tRA_Move rows reached from a whole order or from one order item.
 * OrderItem uses findByOrderItemId both to total delivered quantity and to delete links before the
 * item itself.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemLink extends SyncableEntity implements Entity2 {
    public String itemLinkUid;
    public Long invoiceItemId;
    public Long orderItemId;

    public OrderItemLink() {
    }

    /**
     * rowId and syncStatus stay at their defaults; save later writes the row as READY.
     */
    public OrderItemLink(Long invoiceItemId, Long orderItemId, String itemLinkUid) {
        super();
        this.invoiceItemId = invoiceItemId;
        this.orderItemId = orderItemId;
        this.itemLinkUid = itemLinkUid;
    }

    public static ArrayList<Invoice2> findMovesByOrderId(Long rowId) {
        // rowId must be non-null since toString is called on it.
        String[] args = new String[]{rowId.toString()};
        // The subquery joins move items to links to order items and keeps invoice ids whose order
        // item belongs to the order; the outer IN returns each move once even when several of its
        // items link to that order.
        return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class,
                "SELECT * FROM tRA_Move WHERE invoice_id in (SELECT distinct ii.invoice_id FROM tRA_MoveItem ii INNER JOIN tRA_LinkMoveItemOrderItem"
                        + " oil ON ii.invoice_item_id = oil.invoice_item_id INNER JOIN tRA_OrderItem oi ON oil.order_item_id = oi.order_item_id"
                        + " WHERE oi.order_id = ?) ", args);
    }

    public static ArrayList<Invoice2> findMovesByOrderItemId(Long orderItemId) {
        String[] args = new String[]{orderItemId.toString()};
        // Same as findMovesByOrderId but stops at the link table, matching a single order item
        // without joining tRA_OrderItem.
        return Entity.queryList("tRA_Move", "invoice_id", Invoice2.class,
                "SELECT * FROM tRA_Move WHERE invoice_id in (SELECT distinct ii.invoice_id FROM tRA_MoveItem ii INNER JOIN tRA_LinkMoveItemOrderItem"
                        + " oil ON ii.invoice_item_id = oil.invoice_item_id WHERE oil.order_item_id = ?) ", args);
    }

    /**
     * setId is false for JSON, so the local rowId is kept; sync_status is read only when setSync
     * is true.
     */
    private void readFields(final ContainerUtil accessor, boolean setId, boolean setSync) throws AppException {
        if (setId) rowId = accessor.getLong(rowId, "link_move_item_order_item_id", false);
        itemLinkUid = accessor.getString(itemLinkUid, "link_move_item_order_item_uid", false);
        invoiceItemId = accessor.getLong(invoiceItemId, "invoice_item_id", false);
        orderItemId = accessor.getLong(orderItemId, "order_item_id", false);
        if (setSync) {
            // read syncStatus
            syncStatus = SyncStatus.fromString(accessor.getString(null, "sync_status", false));
        }
    }

    public static OrderItemLink findByInvoiceItemId(Long invoiceItemId) {
        // Returns one link; if several rows share the invoice item, only the first row the query
        // yields is returned.
        String[] uuids = new String[]{invoiceItemId.toString()};
        return Entity.queryFirst("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLink.class,
                "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE invoice_item_id = ?", uuids);
    }

    public static ArrayList<OrderItemLink> findByOrderItemId(Long orderItemId) {
        // Returns every link of the order item; OrderItem sums invoice quantities and cascades
        // deletes over this list.
        String[] uuids = new String[]{orderItemId.toString()};
        return Entity.queryList("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLink.class,
                "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE order_item_id = ?", uuids);
    }

    public static ArrayList<OrderItemLink> findBySyncStatus(SyncStatus status) {
        // The status is bound in the text form written by saveWithStatus through Format.sqlEnum.
        String[] args = new String[]{Format.sqlEnum(status)};
        return Entity.queryList("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLink.class,
                "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE sync_status = ?", args);

    }

    /**
     * Mirror of readFields; keys must match for a round trip. JSON output passes setId false, so
     * it omits the local row id.
     */
    private ContainerUtil fillMapper(ContainerUtil mapper, boolean setId, boolean setSync) throws JSONException {
        if (setId) mapper.put("link_move_item_order_item_id", rowId);
        mapper.put("link_move_item_order_item_uid", itemLinkUid);
        mapper.put("invoice_item_id", invoiceItemId);
        mapper.put("order_item_id", orderItemId);
        if (setSync) {
            // put syncStatus
            mapper.put("sync_status", syncStatus);
        }
        return mapper;
    }

    @Override
    public OrderItemLink get(String uid) {
        // Looks up by the link uid, the identifier carried in JSON.
        String[] uuids = new String[]{uid};
        return Entity.queryFirst("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLink.class,
                "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE link_move_item_order_item_uid = ?", uuids);
    }

    public void saveWithStatus(SyncStatus newStatus) {
        ContentValues container = new ContentValues();
        // A non-null newStatus replaces the sync_status column in the container only; the
        // syncStatus field keeps its value, and a null newStatus keeps what toContainer wrote.
        toContainer(container, false);
        if (newStatus != null) {
            container.remove("syncStatus");
            container.put("sync_status", Format.sqlEnum(newStatus));
        }
        upsertRow("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", container);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            // Produces the uid and both foreign ids, without row id or sync status; a
            // JSONException becomes an AppException.
            return fillMapper(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.errJsonSerialize, e);
        }
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws AppException {
        try {
            // Keeps rowId and syncStatus; read errors are rethrown wrapped in the from-JSON
            // message.
            readFields(new ContainerUtil(jsonObject), false, false);
        } catch (AppException ae) {
            throw new AppException(R.string.errEntityFromJson, ae, ae.getMessage());
        }
    }

    @Override
    public void sync() {
        // Re-saves the current fields with status SENT.
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id");
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the superclass state, the uid and both linked ids all match.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        OrderItemLink that = (OrderItemLink) o;

        if (itemLinkUid != null ? !itemLinkUid.equals(that.itemLinkUid) : that.itemLinkUid != null)
            return false;
        if (invoiceItemId != null ? !invoiceItemId.equals(that.invoiceItemId) : that.invoiceItemId != null)
            return false;
        return orderItemId != null ? orderItemId.equals(that.orderItemId) : that.orderItemId == null;

    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals.
        int result = super.hashCode();
        result = 31 * result + (itemLinkUid != null ? itemLinkUid.hashCode() : 0);
        result = 31 * result + (invoiceItemId != null ? invoiceItemId.hashCode() : 0);
        result = 31 * result + (orderItemId != null ? orderItemId.hashCode() : 0);
        return result;
    }

    @Override
    public void delete() {
        // Removes only this link row; the linked order item and invoice item are left in place.
        deleteRow("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id");
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean setId) {
        try {
            // Errors are logged and swallowed, leaving fields read before the failure already
            // overwritten.
            readFields(new ContainerUtil(bundle), setId, true);
        } catch (AppException ae) {
            Log.debugWithThrowable("OrderItemLink", ae.getMessage(), ae);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil mapper = new ContainerUtil(cursor);
        try {
            // Always reads the row id and sync status; errors are logged and swallowed.
            readFields(mapper, true, true);
        } catch (AppException ae) {
            Log.debugWithThrowable("OrderItemLink", ae.getMessage(), ae);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil mapper, boolean setId, boolean setSync) {
        try {
            // the sync status is always written
            fillMapper(mapper, setId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("OrderItemLink", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        // A local save always marks the row READY.
        saveWithStatus(SyncStatus.READY);
    }
}
