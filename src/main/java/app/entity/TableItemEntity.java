/*
 * Stores per-table product quantities in tRA_TableItem, keyed by table_item_id, with each row
 * holding a total and a partial quantity for one product on one table. The list methods read a
 * table's rows, optionally only those with a positive total. getMoveItems joins back to the
 * invoice lines of paid invoices linked to the same table for the same product. readFields and
 * writeFields share one key mapping between the bundle, cursor and container paths.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class TableItemEntity extends Entity {

	public String uid;

	public Long tableId;

	public Long productId;

	public Money totalQuantity;

	public Money partialQuantity;

	private void readFields(ParamContainer cursor, boolean readId) throws AppException {
		if (readId) {
			this.entityId = cursor.getLong(this.entityId, "table_item_id", false);
		}
		this.uid = cursor.getString(this.uid, "table_item_uid", false);
		this.tableId = cursor.getLong(this.tableId, "table_id", false);
		this.productId = cursor.getLong(this.productId, "product_id", false);
		this.totalQuantity = cursor.getDecimal(this.totalQuantity, "total_quantity", false);
		this.partialQuantity = cursor.getDecimal(this.partialQuantity, "partial_quantity", false);
	}

	/**
	 * Returns an empty list when no table id is given
	 */
	public static ArrayList<TableItemEntity> listByTable(Long tableId) {
		// A null tableId skips the query and returns a new empty list, so callers such as
		// TableEntity.deleteCascade can iterate without a null check.
		if (tableId == null) {
			return new ArrayList<TableItemEntity>();
		} else {
			return Entity.queryList("tRA_TableItem", "table_item_id", TableItemEntity.class, 
					"SELECT * FROM tRA_TableItem WHERE table_id = ?", 
					new String[] {String.valueOf(tableId)});
		}
	}

	/**
	 * Positive total quantity only
	 */
	public static ArrayList<TableItemEntity> listAvailableByTable(Long tableId) {
		if (tableId == null) {
			return new ArrayList<TableItemEntity>();
		} else {
			// The total_quantity > 0 filter runs in SQL, so rows with a zero or negative total are
			// never loaded.
			return Entity.queryList("tRA_TableItem", "table_item_id", TableItemEntity.class, 
					"SELECT * FROM tRA_TableItem WHERE table_id = ? AND total_quantity > 0", 
					new String[] {String.valueOf(tableId)});
		}
	}

	private ParamContainer writeFields(ParamContainer cv, boolean putId) throws JSONException {
		if (putId) {
			cv.putValue("table_item_id", this.entityId);
		}
		cv.putValue("table_item_uid", this.uid);
		cv.putValue("table_id", this.tableId);
		cv.putValue("product_id", this.productId);
		cv.putValue("total_quantity", this.totalQuantity);
		cv.putValue("partial_quantity", this.partialQuantity);
		return cv; 
	}

	@Override
	public void save() {
		ContentValues cv = new ContentValues();
		this.putToValues(cv, false);
		this.saveRow("tRA_TableItem", "table_item_id", cv);
	}

	/**
	 * Retrieves the items of paid invoices on this table with this item's product
	 */
	public ArrayList<MoveItemEntity> getMoveItems() {
		// The join goes through this row's stored table_item_id, so it uses the table_id and
		// product_id saved in the database, not unsaved changes to tableId or productId. The paid
		// flag is bound from FormatUtil.boolToString(true), and a line is returned once per
		// matching link row.
		return Entity.queryList(
				"tRA_MoveItem",
				"invoice_item_id",
				MoveItemEntity.class,
				"SELECT ii.* FROM tRA_MoveItem ii " +
				" INNER JOIN tRA_Move i " + 
				"ON ii.invoice_id = i.invoice_id AND i.is_paid = ? " +
				" INNER JOIN tRA_TableInvoice tir " + 
				"ON ii.invoice_id = tir.invoice_id " +
				" INNER JOIN tRA_TableItem ti " +
				"ON tir.table_id = ti.table_id AND ii.product_id = ti.product_id " +
				" WHERE ti.table_item_id = ?",
							new String[] { 
								FormatUtil.boolToString(true),
								String.valueOf(this.entityId)
							});
	}

	/**
	 * Checks class and super.equals first, then uid, tableId, productId and both quantities with
	 * null-aware comparisons; hashCode combines the same fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (TableItemEntity.class != obj.getClass()) 
			return false;
		if (!super.equals(obj)) 
			return false;
		TableItemEntity other = (TableItemEntity) obj;
		if (uid == null) {
			if (other.uid != null) {
				return false;
			}
		} else if (!uid.equals(other.uid)) {
			return false;
		}
		if (tableId == null) {
			if (other.tableId != null) {
				return false;
			}
		} else if (!tableId.equals(other.tableId)) {
			return false;
		}
		if (productId == null) {
			if (other.productId != null) {
				return false;
			}
		} else if (!productId.equals(other.productId)) {
			return false;
		}
		if (partialQuantity == null) {
			if (other.partialQuantity != null) {
				return false;
			}
		} else if (!partialQuantity.equals(other.partialQuantity)) {
			return false;
		}
		if (totalQuantity == null) {
			if (other.totalQuantity != null) {
				return false;
			}
		} else if (!totalQuantity.equals(other.totalQuantity)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((tableId == null) ? 0 : tableId.hashCode());
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((totalQuantity == null) ? 0 : totalQuantity.hashCode());
		result = prime * result + ((partialQuantity == null) ? 0 : partialQuantity.hashCode());
		return result;
	}

	/**
	 * Deletes only this row by table_item_id; the related invoice lines are left untouched.
	 */
	@Override
	public void delete() {
		this.deleteRow("tRA_TableItem", "table_item_id");
	}

	/**
	 * Read errors are logged, so a failed read yields a partly filled item rather than an
	 * exception.
	 */
	@Override
	public void loadFromBundle(Bundle pExtras, boolean readId) {
		try {
			this.readFields(new ParamContainer(pExtras), readId);
		} catch (AppException e) {
			Log.debugWithThrowable("TableItemEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor res1) {
		ParamContainer pc = new ParamContainer(res1);
		try {
			this.readFields(pc, true);
		} catch (AppException e) {
			Log.debugWithThrowable("TableItemEntity", e.getMessage(), e);
		}
	}

	/**
	 * putSyncStatus has no effect because writeFields has no status column; JSON errors are
	 * logged, not thrown.
	 */
	@Override
	protected void putToContainer(ParamContainer values, boolean putId, 
			boolean putSyncStatus) {
		try {
			this.writeFields(values, putId);
		} catch (JSONException e) {
			Log.debugWithThrowable("TableItemEntity", e.getMessage(), e);
		}
	}
}
