/*
 * Maps one vet insurance row tied to an invoice between a SQLite table, Android cursors and
 * bundles, and JSON, all through ContainerUtil. loadData reads every field from a container and
 * saveData writes the same keys back, with flags deciding whether the id and sync_status travel
 * along. Cursor and bundle paths carry the sync status, while the JSON paths carry neither id nor
 * status. Each save stamps a sync status on the row: save() copies the parent invoice's status and
 * saveJson uses SENT. cleanVetInsurance then keeps or deletes the row from its amount, its factor
 * and whether the invoice is canceled.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceVetInsurance extends SyncableEntity implements IJsonifiable {

	public static final String TABLE = "tRA_MoveVetInsurance";
	public static final String ID = "move_vet_insurance_id";
	public static final String UID = "move_vet_insurance_uid";



	/**
	 * Private, and set only by the invoice constructor or by loading, so the no-arg and copy
	 * constructors leave it null.
	 */
	private String move_vet_insurance_uid;

	public Long invoice_id;

	public String insurance_name;
	public String insurance_policy_number;
	public BDecimal insurance_amount;
	public BDecimal insurance_factor;

	/**
	 * Leaves every field null, including the uid, amount and factor; loaders are expected to fill
	 * it.
	 */
	public InvoiceVetInsurance(){

	}

	/**
	 * Starts with a fresh uid and zero amount and factor; with both at zero, cleanVetInsurance
	 * deletes the row unless the values are changed first.
	 */
	public InvoiceVetInsurance(long invoice_id){
		move_vet_insurance_uid = Format.getNewUUid();
		insurance_amount = BDecimal.ZERO;
		insurance_factor = BDecimal.ZERO;
		this.invoice_id = invoice_id;
	}

	/**
	 * Copies neither id, uid nor sync_status, so the copy counts as a new row with a null uid; the
	 * BDecimal references are shared with the old object.
	 */
	public InvoiceVetInsurance(InvoiceVetInsurance old){
		this.invoice_id = old.invoice_id;
		this.insurance_name = old.insurance_name;
		this.insurance_policy_number = old.insurance_policy_number;
		this.insurance_amount = old.insurance_amount;
		this.insurance_factor = old.insurance_factor;
	}

	public static InvoiceVetInsurance get(long id) {
		return _get(TABLE, ID, InvoiceVetInsurance.class, id);
	}


	/**
	 * loadId and loadType choose whether the id and sync_status are read; the JSON path passes
	 * false for both.
	 */
	private void loadData(ContainerUtil cu, boolean loadId, boolean loadType) throws PantheonError {
		if (loadId)
			this.id = cu.getLong(this.id, ID,false);

		this.move_vet_insurance_uid = cu.getString(this.move_vet_insurance_uid, UID,false);
		this.invoice_id = cu.getLong(this.invoice_id, "invoice_id",false);
		this.insurance_name = cu.getString(this.insurance_name, "insurance_name", true);
		this.insurance_policy_number = cu.getString(this.insurance_policy_number, "insurance_policy_number" , true);
		this.insurance_amount = cu.getBDecimal(this.insurance_amount, "insurance_amount" , true);
		this.insurance_factor = cu.getBDecimal(this.insurance_factor, "insurance_factor" , true);
		if (loadType) {
			// The status is read as a code string and decoded by SyncStatus.fromCode.
			this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status",false));
		}

	}

	/**
	 * Writes the same keys that loadData reads, so a container written here can be read back by
	 * loadData.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean saveId, boolean saveType) throws JSONException {

		if (saveId)
			cu.put(ID, this.id);

		cu.put(UID, this.move_vet_insurance_uid);
		cu.put("invoice_id", this.invoice_id);
		cu.put("insurance_name", this.insurance_name);
		cu.put("insurance_policy_number", this.insurance_policy_number);
		cu.put("insurance_amount", this.insurance_amount);
		cu.put("insurance_factor", this.insurance_factor);

		if (saveType)
			cu.put("sync_status", this.sync_status);

		return cu;
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil cu = new ContainerUtil(cursor);
		try {
			// A PantheonError is logged and not rethrown, so fields read before the failure keep
			// their new values and the rest keep their old ones.
			this.loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil cu, boolean saveId, boolean saveRelated) {
		try {
			this.saveData(cu, saveId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean loadId) {
		try {
			this.loadData(new ContainerUtil(bundle), loadId, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			// Errors are rethrown as a cloud-load PantheonError that carries the original message.
			loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// The produced JSON has neither the local id nor sync_status.
			return saveData(cu, false, false).getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public InvoiceVetInsurance get(String query) {
		// Looks the row up by uid and returns only the first match.
		String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
		String[] arg = {query};
		return _queryFirst(TABLE, ID,InvoiceVetInsurance.class, sql, arg);
	}

	@Override
	public void saveJson() {
		save(SyncStatus.SENT);
	}

	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}

	/**
	 * sync_status is set before putContentValues so the override is part of cv; with a null
	 * override the field becomes null and cv keeps whatever putContentValues wrote.
	 */
	public void save(SyncStatus syncStatusOverride) {
		this.sync_status = syncStatusOverride;
		ContentValues cv = new ContentValues();
		putContentValues(cv, false);

		if (syncStatusOverride != null) {
			// Drops any "syncStatus" key and stores the override under "sync_status" in the SQL
			// enum encoding that queryBySyncStatus also uses.
			cv.remove("syncStatus");
			cv.put("sync_status", Format.sqlEnum(syncStatusOverride));
		}

		_save(TABLE, ID, cv);
	}

	@Override
	public void save() {
		// The row takes the parent invoice's status, so an invoice at READY saves this row as
		// READY.
		Invoice invoice = Invoice.get(invoice_id);
		save(invoice.sync_status);
	}

	@Override
	public void delete() {
		_delete(TABLE, ID);
	}

	public static ArrayList<InvoiceVetInsurance> query(SQLiteDatabase db) {
		String sql = "SELECT * FROM " + TABLE;
		return _queryAll(TABLE, ID,InvoiceVetInsurance.class, sql, null);
	}

	/**
	 * Returns only the first insurance row for the invoice.
	 */
	public static InvoiceVetInsurance queryByInvoiceId(long invoiceId) {
		String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = ?";
		return _queryFirst(TABLE, ID, InvoiceVetInsurance.class, sql, new String[] { String.valueOf(invoiceId) });
	}

	public static ArrayList<InvoiceVetInsurance> queryBySyncStatus(SyncStatus status) {
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] arg = {Format.sqlEnum(status)};
		return _queryAll(TABLE, ID,InvoiceVetInsurance.class, sql, arg);
	}

	@Override
	public String toString() {
		// Returns "null" while id is still null.
		return String.valueOf(id);
	}

	/**
	 * Compares the superclass state plus all six own fields, treating two nulls as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		InvoiceVetInsurance that = (InvoiceVetInsurance) o;

		if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
			return false;
		if (move_vet_insurance_uid != null ?
				!move_vet_insurance_uid.equals(that.move_vet_insurance_uid) :
				that.move_vet_insurance_uid != null)
			return false;
		if (insurance_name != null ? !insurance_name.equals(that.insurance_name) : that.insurance_name != null)
			return false;
		if (insurance_policy_number != null ?
				!insurance_policy_number.equals(that.insurance_policy_number) :
				that.insurance_policy_number != null)
			return false;
		if (insurance_amount != null ? !insurance_amount.equals(that.insurance_amount) : that.insurance_amount != null)
			return false;
		return insurance_factor != null ?
				insurance_factor.equals(that.insurance_factor) :
				that.insurance_factor == null;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal objects get equal hashes.
		int result = super.hashCode();
		result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
		result = 31 * result + (move_vet_insurance_uid != null ? move_vet_insurance_uid.hashCode() : 0);
		result = 31 * result + (insurance_name != null ? insurance_name.hashCode() : 0);
		result = 31 * result + (insurance_policy_number != null ? insurance_policy_number.hashCode() : 0);
		result = 31 * result + (insurance_amount != null ? insurance_amount.hashCode() : 0);
		result = 31 * result + (insurance_factor != null ? insurance_factor.hashCode() : 0);
		return result;
	}

	// Keeps the insurance when it has a positive factor and amount, or a negative amount on a canceled invoice; otherwise removes it.
	public void cleanVetInsurance() {
		// Both values must be strictly above zero; factor 0.8 with amount 100 is saved, and factor
		// 0 with amount 100 falls through.
		if (insurance_factor != null && insurance_factor.above(BDecimal.ZERO) && insurance_amount != null && insurance_amount.above(BDecimal.ZERO)) {
			saveAndCommit();
		} else {
			// The invoice is loaded only when the positive check fails.
			Invoice invoice = Invoice.get(invoice_id);
			// On a canceled invoice an amount of -50 is kept. A zero or null amount is deleted.
			if (invoice.is_canceled && insurance_amount != null && insurance_amount.below(BDecimal.ZERO)) {
				saveAndCommit();
			} else {
				// Factor 0 and amount 100 on an invoice that is not canceled ends here and the row
				// is deleted.
				deleteAndCommit();
			}
		}
	}
}
