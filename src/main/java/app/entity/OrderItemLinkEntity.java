/*
 * Stores a link between one invoice item and one order item in tRA_LinkMoveItemOrderItem and syncs
 * it with the cloud. Static queries go in both directions: from an order item to its links, from
 * an invoice item to its link, and from an order or an order item to the tRA_Move invoices holding
 * linked items. Mapping goes through readFields and writeFields, where flags choose whether the
 * local id and sync_status take part. The JSON form carries only the uid and the two item ids.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemLinkEntity extends SyncableEntity implements CloudSyncable {

	public String linkUid;
	public Long invoiceItemId;
	public Long orderItemId;

	public OrderItemLinkEntity() {}

	/**
	 * Sets the three link columns; entityId and syncStatus keep their defaults.
	 */
	public OrderItemLinkEntity(Long invoiceItemId, Long orderItemId, String linkUid) {
		this.invoiceItemId = invoiceItemId;
		this.orderItemId = orderItemId;
		this.linkUid = linkUid;
	}

	/**
	 * Finds list of {@link InvoiceEntity} for {@code orderId}
	 *
	 * @param orderId
	 * @return {@link ArrayList} of {@link InvoiceEntity} invoices associated with requested {@code orderId}
	 */
	public static ArrayList<InvoiceEntity> findInvoicesByOrderId(Long orderId) {
        // Walks from the order to its order items, then to the links and invoice items, collects
        // the distinct invoice ids and returns those tRA_Move rows. For example, if order 5 has
        // items 11 and 12, both linked to items of invoice 3, DISTINCT returns invoice 3 once.
        // orderId must be non-null because toString is called on it.
        return Entity.queryList("tRA_Move", "invoice_id", InvoiceEntity.class,
                "SELECT * FROM tRA_Move " + "WHERE invoice_id in " +
                        "(SELECT distinct ii.invoice_id FROM tRA_MoveItem ii " +
                        "INNER JOIN tRA_LinkMoveItemOrderItem oil " +
                        "ON ii.invoice_item_id = oil.invoice_item_id " +
                        "INNER JOIN tRA_OrderItem oi " +
                        "ON oil.order_item_id = oi.order_item_id " +
                        "WHERE oi.order_id = ?) ", new String[]{orderId.toString()});
    }

    /**
	 * Finds list of {@link InvoiceEntity} for {@code orderItemId}
	 *
	 * @param orderItemId
	 * @return {@link ArrayList} of {@link InvoiceEntity} invoices associated with requested {@code orderItemId}
	 */
	public static ArrayList<InvoiceEntity> findInvoicesByOrderItemId(Long orderItemId) {
        // Works like the query above but starts from the link table's order_item_id, so
        // tRA_OrderItem is not joined. orderItemId must be non-null.
        return Entity.queryList("tRA_Move", "invoice_id", InvoiceEntity.class,
                "SELECT * FROM tRA_Move " +
                        "WHERE invoice_id in " +
                        "(SELECT distinct ii.invoice_id FROM tRA_MoveItem ii " +
                        "INNER JOIN tRA_LinkMoveItemOrderItem oil " +
                        "ON ii.invoice_item_id = oil.invoice_item_id " +
                        "WHERE oil.order_item_id = ?) ", new String[]{orderItemId.toString()});
    }

	/**
	 * withId decides whether entityId is read from link_move_item_order_item_id. An AppException
	 * stops the remaining reads, leaving later fields unchanged.
	 */
	private void readFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws AppException {
		if (withId) {
			entityId = paramContainer.getLong(entityId, "link_move_item_order_item_id", false);
		}

		linkUid = paramContainer.getString(linkUid, "link_move_item_order_item_uid", false);
		invoiceItemId = paramContainer.getLong(invoiceItemId, "invoice_item_id", false);
		orderItemId = paramContainer.getLong(orderItemId, "order_item_id", false);

		if (withSyncStatus) {
			syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
		}
	}

	/**
	 * Finds {@link OrderItemLinkEntity} by invoice item id
	 * 
	 * @param invoiceItemId
	 * @return {@link OrderItemLinkEntity} link associated with requested {@code invoiceItemId}
	 */
	public static OrderItemLinkEntity findByInvoiceItemId(Long invoiceItemId) {
        // Returns a single link through queryFirst. invoiceItemId must be non-null because
        // toString is called on it.
        return Entity.queryFirst("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLinkEntity.class, "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE invoice_item_id = ?", new String[] { invoiceItemId.toString() });
    }

	/**
	 * Finds list of {@link OrderItemLinkEntity} by order item id
	 * 
	 * @param orderItemId
	 * @return {@link ArrayList} of {@link OrderItemLinkEntity} invoice item and order item links associated with requested {@code orderItemId}
	 */
	public static ArrayList<OrderItemLinkEntity> findByOrderItemId(Long orderItemId) {
        // Returns every link row for the order item as a list. orderItemId must be non-null.
        return Entity.queryList("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLinkEntity.class, "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE order_item_id = ?", new String[] { orderItemId.toString() });
    }

	/**
	 * Finds order item links with requested {@link DocumentState}
	 * 
	 * @param syncState
	 * @return {@link ArrayList} of {@link OrderItemLinkEntity} entities
	 */
	public static ArrayList<OrderItemLinkEntity> findAllBySyncStatus(SyncStatus syncState) {
		// The state goes through FormatUtil.codeOf, the same encoding updateSyncStatus stores.
		return Entity.queryList("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLinkEntity.class, "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE sync_status = ?", new String[] {
				FormatUtil.codeOf(syncState) });
	}

	/**
	 * Key names must stay equal to those in readFields and to the columns the join queries above
	 * use.
	 */
	private ParamContainer writeFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws JSONException {
		if (withId) {
			paramContainer.putValue("link_move_item_order_item_id", entityId);
		}

		paramContainer.putValue("link_move_item_order_item_uid", linkUid);
		paramContainer.putValue("invoice_item_id", invoiceItemId);
		paramContainer.putValue("order_item_id", orderItemId);

		if (withSyncStatus) {
			paramContainer.putValue("sync_status", syncStatus);
		}

		return paramContainer;
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public OrderItemLinkEntity findByUid(String uid) {
		return Entity.queryFirst("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", OrderItemLinkEntity.class, "SELECT * FROM tRA_LinkMoveItemOrderItem WHERE link_move_item_order_item_uid = ?", new String[] { uid });
	}

	public void updateSyncStatus(SyncStatus newState) {
		ContentValues cv = new ContentValues();

		// putToValues supplies the current values, then any syncStatus key is dropped and
		// sync_status is set to the new code. With a null newState the row is saved as built.
		putToValues(cv, false);

		if (newState != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", FormatUtil.codeOf(newState));
		}

		saveRow("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id", cv);
	}

	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json;

		try {
			// The JSON holds link_move_item_order_item_uid, invoice_item_id and order_item_id
			// only; the item ids are sent as their local values.
			json = writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}

		return json;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			readFields(new ParamContainer(json), false, false);
		} catch (AppException ex) {
			// Wraps the read failure in error_cloud_entity_load_arg, with the inner message as its
			// argument.
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[] { ex.getMessage() });
		}
	}

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);		
	}

	@Override
	public void delete() {
		// delete goes through markDeleted, while purge calls deleteRow on the same table and key
		// column.
		markDeleted("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Equal only for the same class, a true super.equals and a matching uid and both item ids.
		// hashCode combines the same three fields with a factor of 31, where a null adds 0.
		if (!super.equals(o))
			return false;

		OrderItemLinkEntity that = (OrderItemLinkEntity) o;

		if (linkUid != null ? !linkUid.equals(that.linkUid) : that.linkUid != null)
			return false;
		if (invoiceItemId != null ? !invoiceItemId.equals(that.invoiceItemId) : that.invoiceItemId != null)
			return false;
		return orderItemId != null ? orderItemId.equals(that.orderItemId) : that.orderItemId == null;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (linkUid != null ? linkUid.hashCode() : 0);
		result = 31 * result + (invoiceItemId != null ? invoiceItemId.hashCode() : 0);
		result = 31 * result + (orderItemId != null ? orderItemId.hashCode() : 0);
		return result;
	}

	@Override
	public void purge() {
		deleteRow("tRA_LinkMoveItemOrderItem", "link_move_item_order_item_id");		
	}

	@Override
	public void fromBundle(Bundle data, boolean isSaved) {
		try {
			// isSaved decides whether the id is read; sync status is always read, and failures are
			// only logged.
			readFields(new ParamContainer(data), isSaved, true);
		} catch (AppException e) {
			Log.debugWithThrowable("OrderItemLink", e.getMessage(), e);
		}
	}

	@Override
	public void fromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
        try {
        	// The queries here select every column, so both the id and the sync status are read.
        	readFields(pc, true, true);
        } catch (AppException ex) {
        	Log.debugWithThrowable("OrderItemLink", ex.getMessage(), ex);
        }
		
	}

	@Override
	protected void writeValues(ParamContainer cv, boolean isUpdate, boolean resetSync) {
		try {
			// isUpdate adds the link id; sync status is always written.
			writeFields(cv, isUpdate, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("OrderItemLink", e.getMessage(), e);
		}

	}
}
