/*
 * Stores one cash-register journal row of table tRA_CashReg and answers questions about it and
 * about the tRA_Move rows linked to it through journal_id. loadData and saveData hold the single
 * field-to-key mapping, and every load and store path goes through them. The cursor path includes
 * the id and sync_status, and the JSON path leaves both out. save() persists through ContentValues
 * with an explicit sync status: READY for local edits and SENT for JSON imports. A journal with a
 * null end_uts counts as open, and isOpen, queryOpenJournals, getOpenJournal and
 * queryPreviousCashLeftInRegister all rely on that.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Journal extends SyncableEntity implements IJsonifiable {
	
	/**
	 * Column name used both as this table's key and as the foreign-key column in every tRA_Move
	 * query below.
	 */
	public static final String ID = "journal_id";
	public static final String TABLE = "tRA_CashReg";
	
	public String journal_uid;
	public Integer tz;
	public Date start_uts;
	/**
	 * Null while the journal is open; filling it closes the journal for every open-journal query
	 * here.
	 */
	public Date end_uts;
	public BDecimal initial_amount;
	public BDecimal cash_left_in_register;
	public BDecimal total_revenue;
	public BDecimal cash_revenue;
	public Shift shift;
	public Long anDocTypeId;
	public Long anJournalNum;
	public String acDocType;
	public String acKey;
	
	/**
	 * Loads by primary key through the shared base lookup for this table.
	 */
	public static Journal get(long id) {
		return (Journal)_get(TABLE, ID, Journal.class, id);
	}
	
	@Override
	public Journal get(String uid){
		String sql = "SELECT * FROM " + TABLE + " WHERE journal_uid = ?";
		String[] arg = new String[] { uid };
		return (Journal)_queryFirst(TABLE, ID, Journal.class, sql, arg); 
	}
	
	/**
	 * Reads every field from whichever source the container wraps, with the id and sync_status
	 * read only when their flags ask for them. Fields are assigned in order, so a PantheonError
	 * part way through leaves the earlier fields already replaced.
	 */
	private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError {
		if (id) { this.id = cu.getLong(this.id, ID, false); }
		this.journal_uid = cu.getString(this.journal_uid, "journal_uid", false);
		this.tz = cu.getInteger(this.tz, "tz", true);
		this.start_uts = cu.getDate(this.start_uts, "start_uts", true);
		this.end_uts = cu.getDate(this.end_uts, "end_uts", true);
		this.initial_amount = cu.getBDecimal(this.initial_amount, "initial_amount", false);
		this.cash_left_in_register = cu.getBDecimal(this.cash_left_in_register, "cash_left_in_register", false);
		this.total_revenue = cu.getBDecimal(this.total_revenue, "total_revenue", true);
		this.cash_revenue = cu.getBDecimal(this.cash_revenue, "cash_revenue", true);
		this.anDocTypeId = cu.getLong(this.anDocTypeId, "anDocTypeId", true);
		this.anJournalNum = cu.getLong(this.anJournalNum, "anJournalNum", true);
		this.acDocType = cu.getString(this.acDocType, "acDocType", true);
		this.acKey = cu.getString(this.acKey, "acKey", true);
		this.shift = cu.getShift(this.shift, "shift", true);
		if (sync) {
			// The status is read as a raw string and mapped with SyncStatus.fromCode.
			this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
		}
	}
	
	/**
	 * Writes the same keys that loadData reads, so a save and load with the same flags carries
	 * every field across. The container passed in is filled and returned, not copied.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
		ContainerUtil ret = cu;
		if (id) { ret.put(ID, this.id); }
		ret.put("journal_uid", this.journal_uid);
		ret.put("tz", this.tz);
		ret.put("start_uts", this.start_uts);
		ret.put("end_uts", this.end_uts);
		ret.put("initial_amount", this.initial_amount);
		ret.put("cash_left_in_register", this.cash_left_in_register);
		ret.put("total_revenue", this.total_revenue);
		ret.put("cash_revenue", this.cash_revenue);
		// The shift enum is put as it is, while Measure encodes its enum with Format.sqlEnum
		// first.
		ret.put("shift", this.shift);
		ret.put("anDocTypeId", this.anDocTypeId);
		ret.put("anJournalNum", this.anJournalNum);
		ret.put("acDocType", this.acDocType);
		ret.put("acKey", this.acKey);
		if (sync) {
			ret.put("sync_status", this.sync_status);
		}
		return ret;
	}
	
	@Override
	public void loadFromCursor(Cursor c) {
		ContainerUtil cu = new ContainerUtil(c);
		try {
			// Database rows carry both the id and sync_status, so both flags are set. A failure is
			// only logged, and the object keeps whatever was loaded before it.
			loadData(cu, true, true);
		} catch (PantheonError pe) {
			Log.errorWithThrowable("SyncableEntity", pe.getMessage(), pe);
		}
	}
	
	@Override
	protected void putToContainer(final ContainerUtil values, boolean id, boolean sync) {
		try {
			// sync_status is always included here; only the id follows the caller's flag.
			saveData(values, id, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			// JSON carries neither id nor sync_status, so the local id and status survive a load
			// from the cloud form.
			loadData(cu, false, false);
		} catch (PantheonError pe) {
			// Rewraps the failure with the cloud-load message resource, passing the original
			// message as its argument.
			throw new PantheonError(R.string.error_cloud_entity_load_arg, pe, pe.getMessage());
		}
	}
	
	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// The JSON form omits id and sync_status, mirroring loadFromJson.
			cu = saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}
	
	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}
	
	/*************************************************************************************************/
	
	@Override
	public void save() {
		// Local saves mark the row READY; saveJson below marks imported rows SENT instead.
		save(SyncStatus.READY);
	}

	/**
	 * Builds the column values through the base putContentValues. A non-null status then replaces
	 * sync_status, and a null status keeps whatever putContentValues wrote.
	 */
	public void save(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putContentValues(values, false);
		if (syncStatus != null) {
			// Force save of status
			values.remove("syncStatus");
			// put overwrites any sync_status value already in the map, so the caller's status
			// always wins.
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		_save(TABLE, ID, values);
	}
	
	@Override
	public void saveJson() {
		// Rows that came from JSON are stored as SENT, so a query for READY rows does not return
		// them.
		save(SyncStatus.SENT);
	}

	/*************************************************************************************************/
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}
	
	/*************************************************************************************************/
	
	public static EntityList<Journal> query(){
		String sql = "SELECT * FROM " + TABLE;
		return _queryAll(TABLE, ID, Journal.class, sql, null);
	}
	
	public static EntityList<Journal> queryDescending(){
		// Newest journal first, by start time.
		String sql = "SELECT * FROM " + TABLE + " ORDER BY start_uts DESC";
		return _queryAll(TABLE, ID, Journal.class, sql, null);
	}
	
	public static EntityList<Journal> queryBySyncStatus(SyncStatus sync_status){
		String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		// Encoded with Format.sqlEnum, the same encoding save writes, so the comparison matches
		// stored values.
		String[] arg = new String[] { Format.sqlEnum(sync_status) }; 
		return _queryAll(TABLE, ID, Journal.class, sql, arg); 
	}
	
	/*************************************************************************************************/
	
	@Override
	public String toString() {
		return "Blagajna " + Format.localDate(this.start_uts);
	}
	
	public static EntityList<Journal> queryOpenJournals(){
		// Every journal without an end time; more than one row can come back.
		String sql = "SELECT * FROM " + TABLE + " WHERE end_uts is NULL";
		return _queryAll(TABLE, ID, Journal.class, sql, null); 
	}

	public static Journal getOpenJournal() {
		// The open journal with the lowest journal_id, when several are open.
		String sql = "SELECT * FROM " + TABLE + " WHERE end_uts is NULL ORDER BY journal_id";
		return (Journal)_queryFirst(TABLE, ID, Journal.class, sql, null); 
	}
	
	public static Journal getLastJournal() {
		// The journal with the highest journal_id, whether open or closed.
		String sql = "SELECT * FROM " + TABLE + " ORDER BY journal_id DESC";
		return (Journal)_queryFirst(TABLE, ID, Journal.class, sql, null);
	}
	
	public int queryNumberOfInvoices(){
		// Counts tRA_Move rows linked to this journal; a null result from queryInt is reported as
		// 0.
		Integer ret = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_Move WHERE " + ID + "=" + this.id, null);
		return ret == null ? 0 : ret.intValue();
	}
	
	/**
	 * Counts invoices of type INVOICE for this journal that have no jir_code.
	 */
	public int queryNumberOfUnfiskaledInvoices(){
		String sql = "SELECT COUNT(*) FROM tRA_Move WHERE jir_code IS NULL AND " + ID + "=" + this.id + 
			" AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "'";
		// For Slovenia the count is narrowed further by invoice_uts or by the presence of a
		// zki_code.
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			sql += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
		}
		Integer ret = DbQuery.queryInt(sql, null);
		return ret == null ? 0 : ret.intValue();
	}

	public int queryNumberOfOpenInvoices(){
		// The explicit IS NULL test is needed because in SQL NULL <> 'Y' is not true, so unpaid
		// rows with a null flag would otherwise be missed. Rows of type 'B' are excluded here and
		// counted by the next method.
		Integer ret = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND " + ID + "=" + this.id + " AND invoice_type <> 'B'", null);
		return ret == null ? 0 : ret.intValue();
	}

	public int queryNumberOfOpenCashReceipts(){
		// Same unpaid test as above, but only rows of type 'B'.
		Integer ret = DbQuery.queryInt("SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND " + ID + "=" + this.id + " AND invoice_type = 'B'", null);
		return ret == null ? 0 : ret.intValue();
	}

	/**
	 * Returns the cash left by the closed journal with the highest id. It returns 0.0 when no
	 * closed journal exists or its value is null. The cursor is closed in finally on every path.
	 */
	public static double queryPreviousCashLeftInRegister() {
		String sql = "SELECT cash_left_in_register FROM " + TABLE + " WHERE end_uts IS NOT NULL ORDER BY " + ID + " DESC";
		Cursor c = DbSession.getDb().rawQuery(sql, null);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getDouble(0);
			} else {
				return 0.0;
			}
		} finally {
			c.close();
		}
	}
	
	public String getLastInvoiceRef(){
		// Rows are sorted by invoice_uts ascending, so moveToLast yields the latest non-'B'
		// reference. It returns null for no rows or a null reference.
		String sql = "SELECT invoice_ref FROM tRA_Move WHERE " + ID + "=" + this.id + " AND invoice_type <> 'B' ORDER BY invoice_uts";
		Cursor c = DbSession.getDb().rawQuery(sql, null);
		try {
			if (c.moveToLast() && !c.isNull(0)) {
				return c.getString(0);
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}
	
	public String getLastCashReceiptRef(){
		// Latest reference among rows of type 'B'; SQLite treats == as equality.
		String sql = "SELECT invoice_ref FROM tRA_Move WHERE " + ID + "=" + this.id + " AND invoice_type == 'B' ORDER BY invoice_uts";
		Cursor c = DbSession.getDb().rawQuery(sql, null);
		try {
			if (c.moveToLast() && !c.isNull(0)) {
				return c.getString(0);
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}
	
	public String getFirstInvoiceRef(){
		// Same ordering as getLastInvoiceRef, but moveToFirst yields the earliest reference.
		String sql = "SELECT invoice_ref FROM tRA_Move WHERE " + ID + "=" + this.id + " AND invoice_type <> 'B' ORDER BY invoice_uts";
		Cursor c = DbSession.getDb().rawQuery(sql, null);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}

	public String getFirstCashReceiptRef(){
		// Earliest reference among rows of type 'B'.
		String sql = "SELECT invoice_ref FROM tRA_Move WHERE " + ID + "=" + this.id + " AND invoice_type == 'B' ORDER BY invoice_uts";
		Cursor c = DbSession.getDb().rawQuery(sql, null);
		try {
			if (c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			} else {
				return null;
			}
		} finally {
			c.close();
		}
	}
	
	public boolean isOpen() {
		return this.end_uts == null;
	}

	public String getPrintFilename() {
		// If formatting the start date throws for any reason, the bare prefix "z" is returned
		// instead.
		try {
			return "z_" + Format.filenameDate(this.start_uts);
		} catch (Exception e) {
		}
		return "z";
	}
	
	@Override
	public boolean equals(Object o) {
		// Requires exactly the same class and base equality, then compares every field with
		// null-safe checks.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		Journal journal = (Journal) o;

		if (journal_uid != null ? !journal_uid.equals(journal.journal_uid) : journal.journal_uid != null) return false;
		if (tz != null ? !tz.equals(journal.tz) : journal.tz != null) return false;
		if (start_uts != null ? !start_uts.equals(journal.start_uts) : journal.start_uts != null) return false;
		if (end_uts != null ? !end_uts.equals(journal.end_uts) : journal.end_uts != null) return false;
		if (initial_amount != null ? !initial_amount.equals(journal.initial_amount) : journal.initial_amount != null)
			return false;
		if (cash_left_in_register != null ? !cash_left_in_register.equals(journal.cash_left_in_register) : journal.cash_left_in_register != null)
			return false;
		if (total_revenue != null ? !total_revenue.equals(journal.total_revenue) : journal.total_revenue != null)
			return false;
		if (cash_revenue != null ? !cash_revenue.equals(journal.cash_revenue) : journal.cash_revenue != null)
			return false;
		// Enum constants are singletons, so reference comparison is exact here.
		if (shift != journal.shift) return false;
		if (anDocTypeId != null ? !anDocTypeId.equals(journal.anDocTypeId) : journal.anDocTypeId != null)
			return false;
		if (anJournalNum != null ? !anJournalNum.equals(journal.anJournalNum) : journal.anJournalNum != null)
			return false;
		if (acDocType != null ? !acDocType.equals(journal.acDocType) : journal.acDocType != null) return false;
		return acKey != null ? acKey.equals(journal.acKey) : journal.acKey == null;

	}

	@Override
	public int hashCode() {
		// Folds in the same fields as equals with the usual multiplier of 31, using 0 for null.
		// Objects that are equal therefore hash alike.
		int result = super.hashCode();
		result = 31 * result + (journal_uid != null ? journal_uid.hashCode() : 0);
		result = 31 * result + (tz != null ? tz.hashCode() : 0);
		result = 31 * result + (start_uts != null ? start_uts.hashCode() : 0);
		result = 31 * result + (end_uts != null ? end_uts.hashCode() : 0);
		result = 31 * result + (initial_amount != null ? initial_amount.hashCode() : 0);
		result = 31 * result + (cash_left_in_register != null ? cash_left_in_register.hashCode() : 0);
		result = 31 * result + (total_revenue != null ? total_revenue.hashCode() : 0);
		result = 31 * result + (cash_revenue != null ? cash_revenue.hashCode() : 0);
		result = 31 * result + (shift != null ? shift.hashCode() : 0);
		result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
		result = 31 * result + (anJournalNum != null ? anJournalNum.hashCode() : 0);
		result = 31 * result + (acDocType != null ? acDocType.hashCode() : 0);
		result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
		return result;
	}
	
}
