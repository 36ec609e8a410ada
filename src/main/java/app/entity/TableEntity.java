/*
 * Represents a row of tRA_Table, keyed by table_id and linked to invoices in tRA_Move through the
 * tRA_TableInvoice join table. saveRelation adds a link, getInvoices and getUnpaidInvoices read
 * linked invoices through it, and deleteCascade removes the table's items, its links and the row
 * inside one transaction. readFields and writeFields share one key mapping between the bundle,
 * cursor and container paths.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.db.DbSession;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class TableEntity extends Entity {

	public String tableUid;

	public String tableName;

	public Long userId;

	public static TableEntity findById(long d) {
		return Entity.findById(
				"tRA_Table", 
				"table_id", 
				TableEntity.class, 
				d);
	}

	/**
	 * Cursor loads always read table_id, while bundle loads pass the caller's flag, so with readId
	 * false entityId keeps its value.
	 */
	private void readFields(ParamContainer cursor, boolean readId) throws AppException {
		if (readId) {
			this.entityId = cursor.getLong(this.entityId, "table_id", false);
		}
		this.tableUid = cursor.getString(this.tableUid, "table_uid", false);
		this.tableName = cursor.getString(this.tableName, "table_name", false);
		this.userId = cursor.getLong(this.userId, "user_id", false);
	}

	public static ArrayList<TableEntity> listAll() {
		return Entity.queryList(
				"tRA_Table", 
				"table_id", 
				TableEntity.class, 
				"SELECT * FROM tRA_Table", 
				null);
	}

	private ParamContainer writeFields(ParamContainer cv, boolean putId) throws JSONException {
		if (putId) {
			cv.putValue("table_id", this.entityId);
		}
		cv.putValue("table_uid", this.tableUid);
		cv.putValue("table_name", this.tableName);
		cv.putValue("user_id", this.userId);
		return cv;
	}

	@Override
	public void save() {
		ContentValues cv = new ContentValues();
		this.putToValues(cv, false);
		this.saveRow("tRA_Table", "table_id", cv);
	}

	/**
	 * Links this table to the given invoice through a tRA_TableInvoice row holding table_id and
	 * invoice_id.
	 */
	@Override
	public void saveRelation(Long billInvoiceId) {
		this.insertRelation(
				"tRA_TableInvoice", 
				"tRA_Move", 
				"table_id", 
				"invoice_id", 
				billInvoiceId);
	}

	/**
	 * Cascade delete in a transaction
	 */
	public void deleteCascade() {
		// Items go first, then the links, then the table. setSuccessful is reached only when none
		// of these throws, and endTransaction runs in finally either way; a null entityId finds no
		// items because listByTable returns an empty list.
		DbSession.beginTransaction();
		try {
			for (TableItemEntity row : TableItemEntity.listByTable(this.entityId)) {
				row.delete();
			}
			this.deleteAllRelations("tRA_TableInvoice", "table_id");
			this.delete();
			DbSession.setSuccessful();
		} finally {
			DbSession.endTransaction();
		}
	}

	/**
	 * Retrieves all child invoices
	 */
	public ArrayList<Invoice2> getInvoices() {
		// Sorted by is_paid ascending, then by invoice_id descending within each paid state.
		return Entity.queryList(
				"tRA_Move", 
				"invoice_id", 
				Invoice2.class, 
				"SELECT i.* FROM tRA_Move i " +
				"INNER JOIN tRA_TableInvoice ti ON i.invoice_id = ti.invoice_id " + 
				"WHERE ti.table_id = ? " + 
				"ORDER BY i.is_paid ASC, i.invoice_id DESC",
					new String[] {String.valueOf(this.entityId)});
	}

	/**
	 * Retrieves unpaid child invoices
	 */
	public ArrayList<Invoice2> getUnpaidInvoices() {
		// is_paid is compared with the literal "N". An invoice linked to the table more than once
		// appears once per link, because the join does not remove duplicates.
		return Entity.queryList(
				"tRA_Move", 
				"invoice_id", 
				Invoice2.class, 
				"SELECT i.* FROM tRA_Move i " +
				"INNER JOIN tRA_TableInvoice ti ON i.invoice_id = ti.invoice_id " + 
				"WHERE ti.table_id = ? AND i.is_paid = ?",
					new String[] {String.valueOf(this.entityId), "N"});
	}

	/**
	 * Compares class, super.equals and the three fields, the same fields that hashCode combines
	 * below.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (TableEntity.class != obj.getClass()) 
			return false;
		if (!super.equals(obj)) 
			return false;
		TableEntity other = (TableEntity) obj;
		if (tableUid == null) {
			if (other.tableUid != null) {
				return false;
			}
		} else if (!tableUid.equals(other.tableUid)) {
			return false;
		}
		if (tableName == null) {
			if (other.tableName != null) {
				return false;
			}
		} else if (!tableName.equals(other.tableName)) {
			return false;
		}
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((tableUid == null) ? 0 : tableUid.hashCode());
		result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	@Override
	public void delete() {
		this.deleteRow("tRA_Table", "table_id");
	}

	/**
	 * The display text is just tableName, which is null when unset.
	 */
	@Override
	public String toString() {
		return tableName;
	}

	@Override
	public void loadFromBundle(Bundle pExtras, boolean readId) {
		try {
			this.readFields(new ParamContainer(pExtras), readId);
		} catch (AppException e) {
			Log.debugWithThrowable("TableEntity", e.getMessage(), e);
		}
	}

	/**
	 * Read errors are logged rather than thrown, leaving later fields unchanged.
	 */
	@Override
	public void loadFromCursor(Cursor res1) {
		ParamContainer pc = new ParamContainer(res1);
		try {
			this.readFields(pc, true);
		} catch (AppException e) {
			Log.debugWithThrowable("TableEntity", e.getMessage(), e);
		}
	}

	/**
	 * putSyncStatus has no effect because writeFields has no status to write; JSON errors are
	 * logged, not thrown.
	 */
	@Override
	protected void putToContainer(ParamContainer values, boolean putId, 
			boolean putSyncStatus) {
		try {
			this.writeFields(values, putId);
		} catch (JSONException e) {
			Log.debugWithThrowable("TableEntity", e.getMessage(), e);
		}
	}
}
