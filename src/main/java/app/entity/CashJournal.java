/*
 * Maps one cash register journal row of tRA_CashReg to fields and back, and answers questions
 * about the tRA_Move rows tied to it by journal_id. Rows come in through the inherited query
 * helpers, which call readCursor, and go out through writeValues. Both paths run through the
 * private readFields and writeFields pair, so a new column must be added to both under the same
 * name. The cloud path, toJson and fromJson, uses the same pair but leaves out journal_id and
 * sync_status. A journal counts as open while end_uts is null, the test shared by findOpen,
 * findAllOpen, isOpen and lastCashLeftInRegister.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.DbQuery;
import app.db.DbSession;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.Sequence;
import app.money.Money;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash register journal, stored in table tRA_CashReg.
 */
public class CashJournal extends SyncableEntity implements CloudEntity {
	public String 	    uid;				// "journal_uid"
	public Date     	startDate;		    // "start_uts"
	public Date     	endDate;		    // "end_uts"
	public Integer		timeZone;		    // "tz"
	public Money    	initialAmount;		// "initial_amount"
	public Money    	cashLeftInRegister;	// "cash_left_in_register"
	public Money    	totalRevenue;		// "total_revenue"
	public Money    	cashRevenue;		// "cash_revenue"
	public Sequence 	shift;			// "shift"
	public Long			docTypeId;		// "anDocTypeId"
	public Long			journalNum;		// "anJournalNum"
	public String		docType;		// "acDocType"
	/**
	 * Stored in column acKey; it is read, written, compared and hashed along with the other
	 * columns.
	 */
	public String		key;

	/**
	 * Loads the row whose journal_id equals journalId through the inherited generic lookup.
	 */
	public static CashJournal findById(long journalId) {
		return findById("tRA_CashReg", "journal_id", CashJournal.class, journalId);
	}	

	public static CashJournal findOpen() {

		// Several journals may be open at once; ordering by journal_id makes queryFirst return the
		// open one with the lowest id, so with ids 7 and 9 open it returns 7.
		String strQry = "SELECT * FROM tRA_CashReg WHERE end_uts is NULL ORDER BY journal_id";
		return queryFirst("tRA_CashReg", "journal_id",
				CashJournal.class, strQry, null);
	}

	/**
	 * Copies each column from t into its field, passing the current value as the first argument.
	 * bWithId adds journal_id, and loadSyncField maps the sync_status text through
	 * SyncStatus.fromCode. Database reads pass true for both; JSON reads pass false for both.
	 */
	private void readFields(ParamContainer t, boolean bWithId, boolean loadSyncField) throws AppException {
		if (bWithId)
			entityId 	       = t.getLong(   entityId, 	       "journal_id", false);
		uid 			   = t.getString( uid, 			       "journal_uid", false);
		timeZone 		   = t.getInt(    timeZone, 	       "tz", true);
		startDate 		   = t.getDate(   startDate, 		   "start_uts", true);
		endDate 		   = t.getDate(   endDate, 		       "end_uts", true);
		initialAmount 	   = t.getDecimal(initialAmount, 	   "initial_amount", false);
		cashLeftInRegister = t.getDecimal(cashLeftInRegister,  "cash_left_in_register", false);
		totalRevenue 	   = t.getDecimal(totalRevenue, 	   "total_revenue", true);
		cashRevenue 	   = t.getDecimal(cashRevenue, 		   "cash_revenue", true);
		docTypeId          = t.getLong(   docTypeId,           "anDocTypeId", true);
		journalNum         = t.getLong(   journalNum,          "anJournalNum", true);
		docType            = t.getString( docType,             "acDocType", true);
		key                = t.getString( key,                 "acKey", true);
		shift 		       =  t.getSequence(  shift,  "shift", true);
		if (loadSyncField) {
			// Read only when asked, since JSON written by toJson carries no sync_status key.
			String sDocumentState = t.getString(null, "sync_status", false);
			syncStatus = SyncStatus.fromCode(sDocumentState);
		}
	}

	/**
	 * The status is bound as a parameter in the text form FormatUtil.enumToString gives, the same
	 * form updateSyncStatus stores.
	 */
	public static EntityList<CashJournal> findBySyncStatus(SyncStatus syncStatus) {
		final String strQry = "SELECT * FROM tRA_CashReg WHERE sync_status = ?";
		return queryList("tRA_CashReg", "journal_id", CashJournal.class, strQry,
				new String[] { FormatUtil.enumToString(syncStatus)});
	}

	public static EntityList<CashJournal> findAllNewestFirst() {
		final String strQry = "SELECT * FROM tRA_CashReg ORDER BY start_uts DESC";
		return queryList("tRA_CashReg", "journal_id", CashJournal.class, strQry, null);
	}	

	public static EntityList<CashJournal> findAllOpen() {
		final String strQry = "SELECT * FROM tRA_CashReg WHERE end_uts is NULL";
		return queryList("tRA_CashReg", "journal_id", CashJournal.class, strQry, null);
	}

	/**
	 * Returns, as a double, the cash left by the closed journal with the highest journal_id. With
	 * no closed journal, or a null amount, the result is 0, and open journals are skipped.
	 */
	public static double lastCashLeftInRegister() {
		String strQry = "SELECT cash_left_in_register FROM tRA_CashReg WHERE end_uts IS NOT NULL ORDER BY journal_id DESC";
		SQLiteDatabase db = DbSession.getDatabase();
		Cursor cursor = db.rawQuery(strQry, null);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getDouble(0);
			}
			return 0;
		} finally {
			// Closed in finally so the cursor is released on both return paths and on an
			// exception.
			cursor.close();
		}
	}

	/**
	 * Mirror of readFields, with the same columns; bWithId adds journal_id and bSaveSyncField adds
	 * sync_status.
	 */
	private ParamContainer writeFields(ParamContainer t, boolean bWithId, boolean bSaveSyncField) throws JSONException {
		if (bWithId)
			t.putValue("journal_id", entityId);
		t.putValue("journal_uid", uid);
		t.putValue("tz", timeZone);
		t.putValue("start_uts", startDate);
		t.putValue("end_uts", endDate);
		t.putValue("initial_amount", initialAmount);
		t.putValue("cash_left_in_register", cashLeftInRegister);
		t.putValue("total_revenue", totalRevenue);
		t.putValue("cash_revenue", cashRevenue);
		t.putValue("shift", shift);
		t.putValue("anDocTypeId", docTypeId);
	    t.putValue("anJournalNum", journalNum);
	    t.putValue("acDocType", docType);
	    t.putValue("acKey", key);
		if (bSaveSyncField) {
			t.putValue("sync_status", syncStatus);
		}
		return t;
	}

	@Override
	public void resetSyncStatus() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public CashJournal findByUid(String uid) {
		String strQry = "SELECT * FROM tRA_CashReg WHERE journal_uid = ?";
		return queryFirst("tRA_CashReg", "journal_id", CashJournal.class, strQry, new String[] { uid });
	}	

	/**
	 * Returns invoice_ref of this journal's earliest tRA_Move row of invoice_type B by
	 * invoice_uts, or null when there is no such row or its ref is null.
	 */
	public String getFirstInvoiceRefB() {
		SQLiteDatabase db = DbSession.getDatabase();
		String strQry = "SELECT invoice_ref FROM tRA_Move WHERE journal_id=" + entityId
				+ " AND invoice_type == 'B' ORDER BY invoice_uts";
		Cursor cursor = db.rawQuery(strQry, null);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same as getFirstInvoiceRefB but over every other invoice type; rows with a null invoice_type
	 * drop out, because <> never matches null in SQL.
	 */
	public String getFirstInvoiceRefNonB() {
		SQLiteDatabase db = DbSession.getDatabase();
		String strQry = "SELECT invoice_ref FROM tRA_Move WHERE journal_id=" + entityId
				+ " AND invoice_type <> 'B' ORDER BY invoice_uts";
		Cursor cursor = db.rawQuery(strQry, null);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Uses the same ascending order as the first-ref query and moves to the last row, so it
	 * returns the ref with the latest invoice_uts.
	 */
	public String getLastInvoiceRefB() {
		SQLiteDatabase db = DbSession.getDatabase();
		String strQry = "SELECT invoice_ref FROM tRA_Move WHERE journal_id=" + entityId
				+ " AND invoice_type == 'B' ORDER BY invoice_uts";
		Cursor cursor = db.rawQuery(strQry, null);
		try {
			if (cursor.moveToLast() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}	

	/**
	 * Last-row counterpart of getFirstInvoiceRefNonB, with the same null rules.
	 */
	public String getLastInvoiceRefNonB() {
		SQLiteDatabase db = DbSession.getDatabase();
		String strQry = "SELECT invoice_ref FROM tRA_Move WHERE journal_id=" + entityId
				+ " AND invoice_type <> 'B' ORDER BY invoice_uts";
		Cursor cursor = db.rawQuery(strQry, null);
		try {
			if (cursor.moveToLast() && !cursor.isNull(0)) {
				return cursor.getString(0);
			}
			return null;
		} finally {
			cursor.close();
		}
	}	

	/**
	 * Prefixes the short time form of startDate with z_; if formatting throws for any reason, the
	 * bare key z is returned instead.
	 */
	public String getDateKey() {
		try {
			return "z_" + FormatUtil.formatTimeShort(startDate);
		} catch (Exception e) {
			return "z";
		}
	}	

	public boolean isOpen() {
		return endDate == null;
	}

	public int countUnpaidB() {
		// The explicit is_paid is null test is needed because is_paid <> 'Y' is not true for null,
		// so rows with no flag would otherwise be missed. A null count becomes 0.
		Integer ib = DbQuery.queryInteger("SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND "
				+ "journal_id=" + entityId + " AND invoice_type = 'B'", null);
		return ib == null ? 0 : ib;
	}	

	public int countUnpaidNonB() {
		// Same unpaid test as countUnpaidB, limited to invoice types other than B.
		Integer ib = DbQuery.queryInteger("SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND "
				+ "journal_id=" + entityId + " AND invoice_type <> 'B'", null);
		return ib == null ? 0 : ib;
	}	

	/**
	 * Counts this journal's moves of type INVOICE that have no jir_code yet.
	 */
	public int countUnfiscalized() {
		String sqlQuery = "SELECT COUNT(*) FROM tRA_Move WHERE jir_code IS NULL AND journal_id=" + entityId
				+ " AND invoice_type = '" + FormatUtil.enumToString(InvoiceType.INVOICE) + "'";
		// For Slovenia a row counts only if its invoice_uts is after the fixed cutoff or it
		// already has a zki_code.
		if(AppSettings.getCountry() == Country.SLOVENIA) {
			sqlQuery += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
		}
		Integer ib = DbQuery.queryInteger(sqlQuery, null);
		return ib == null ? 0 : ib;
	}

	/**
	 * Saves the whole row again with the current field values, then puts the given status into
	 * sync_status. With null, sync_status keeps whatever putToValues filled in.
	 */
	public void updateSyncStatus(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.enumToString(syncStatus));
		}
		saveRow("tRA_CashReg", "journal_id", values);
	}	

	@Override
	public JSONObject toJson() throws AppException {
		try {
			ParamContainer t = new ParamContainer(new JSONObject());
			// Neither journal_id nor sync_status goes into the JSON, so the local id and sync
			// state stay out of the cloud copy.
			writeFields(t, false, false);
			return t.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}	

	@Override
	public void fromJson(JSONObject t2) throws AppException {
		try {
			ParamContainer t = new ParamContainer(t2);
			// Leaves entityId and syncStatus untouched, since the JSON holds neither.
			readFields(t, false, false);
		} catch (AppException ex) {
			// The cause's message is passed along as an argument of the load error resource.
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
		}	
	}

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);
	}	

	@Override
	public void delete() {
		deleteFromTable("tRA_CashReg", "journal_id");
	}	

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An exact class match means no subclass instance equals a CashJournal; super.equals then
		// compares inherited state.
		if (o == null || CashJournal.class != o.getClass()) return false;
		if (!super.equals(o)) return false;

		CashJournal that = (CashJournal) o;

		if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
		if (timeZone != null ? !timeZone.equals(that.timeZone) : that.timeZone != null) return false;
		if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null) return false;
		if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
		if (initialAmount != null ? !initialAmount.equals(that.initialAmount) : that.initialAmount != null)
			return false;
		if (cashLeftInRegister != null ? !cashLeftInRegister.equals(that.cashLeftInRegister) : that.cashLeftInRegister != null)
			return false;
		if (totalRevenue != null ? !totalRevenue.equals(that.totalRevenue) : that.totalRevenue != null) return false;
		if (cashRevenue != null ? !cashRevenue.equals(that.cashRevenue) : that.cashRevenue != null) return false;
		if (shift != that.shift) return false;
		if (docTypeId != null ? !docTypeId.equals(that.docTypeId) : that.docTypeId != null) return false;
		if (journalNum != null ? !journalNum.equals(that.journalNum) : that.journalNum != null) return false;
		if (docType != null ? !docType.equals(that.docType) : that.docType != null) return false;
		return key != null ? key.equals(that.key) : that.key == null;
	}

	@Override
	public int hashCode() {
		// Starts from the inherited hash and folds in the same thirteen fields that equals
		// compares, each null counting as 0, so equal journals hash alike.
		int result = super.hashCode();
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (timeZone != null ? timeZone.hashCode() : 0);
		result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
		result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
		result = 31 * result + (initialAmount != null ? initialAmount.hashCode() : 0);
		result = 31 * result + (cashLeftInRegister != null ? cashLeftInRegister.hashCode() : 0);
		result = 31 * result + (totalRevenue != null ? totalRevenue.hashCode() : 0);
		result = 31 * result + (cashRevenue != null ? cashRevenue.hashCode() : 0);
		result = 31 * result + (shift != null ? shift.hashCode() : 0);
		result = 31 * result + (docTypeId != null ? docTypeId.hashCode() : 0);
		result = 31 * result + (journalNum != null ? journalNum.hashCode() : 0);
		result = 31 * result + (docType != null ? docType.hashCode() : 0);
		result = 31 * result + (key != null ? key.hashCode() : 0);
		return result;
	}	

	@Override
	public void deleteRecord() {
		deleteRow("tRA_CashReg", "journal_id");
	}	

	@Override
	public String toString() {
		return "Blagajna " + FormatUtil.formatDateShort(this.startDate);
	}

	@Override
	public void readCursor(Cursor c) {
		ParamContainer t = new ParamContainer(c);
		try {
			readFields(t, true, true);
		} catch (AppException ex) {
			// A failed read is only logged: fields assigned before the failing column keep their
			// new values and the rest stay as they were.
			Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}	

	// the sync status column is always written to the database
	@Override
	protected void writeValues(ParamContainer t, boolean bWithId, boolean bSaveSyncField) {
		try {
			writeFields(t, bWithId, true);
		} catch (JSONException e) {
			// Errors are logged, not thrown, so the caller saves whatever the container already
			// holds.
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

}
