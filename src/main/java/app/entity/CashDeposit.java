/*
 * Maps one row of tRA_FiscalWorkPlaceCash, a cash operation with amount, fiscal code, delivery
 * type, timestamp, device and registered flag, to and from SQLite cursors, bundles, ContentValues
 * and cloud JSON. Static finders run SQL through EntityDao, and every filtered one selects only
 * rows whose acOperation is I. All formats pass through one private pair, loadFields and
 * saveFields, over a ParamContainer, so a column added to one must be added to the other. Local
 * rows carry the id and sync_status while JSON carries neither, and markReady and markSent rewrite
 * the whole row with a new sync status.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashDeposit extends BaseEntity implements CloudEntity {
	public String uid;
	public Money amount;
	public String operation;
	public String fiscalCode;
	public String subsequentDeliveryType;
	/**
	 * Stored in adDateTime, the column the finders filter and sort on.
	 */
	public Date dateTime;
	public Long deviceId;
	public boolean registered;

	///
	/// Static Life Cycle
	///

	public static CashDeposit findById(long entityId) {
		return EntityDao.findById("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, entityId);
	}

	///
	/// Static Query
	///

	public static CashDeposit findLastInitial() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -1);
		return EntityDao.queryFirst("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class,
				"SELECT * FROM tRA_FiscalWorkPlaceCash WHERE acOperation = 'I' ORDER BY adDateTime DESC LIMIT 1", null);
	}

	public static int countBefore(Date endDate) {
		EntityList<CashDeposit> finalList = EntityDao.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class,
				"SELECT * FROM tRA_FiscalWorkPlaceCash WHERE adDateTime <= ? AND acOperation = 'I' ORDER BY adDateTime DESC",
				new String[] { FormatUtil.formatSqlDate(endDate)});
		return finalList.size();
	}

	public static CashDeposit findLatestAfter() {
		return EntityDao.queryFirst("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class,
				"SELECT * FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? AND acOperation = 'I' ORDER BY cash_deposit_id LIMIT 1",
				new String[] { FormatUtil.toJsonDate(new Date())});
	}

	public static EntityList<CashDeposit> findBySyncStatus(SyncStatus status) {
		// Matches the stored code string of the status, the same form updateSyncStatus writes.
		return EntityDao.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class,
				"SELECT * FROM tRA_FiscalWorkPlaceCash WHERE sync_status = ?", new String[] { FormatUtil.toCodeString(status)});
	}

	public static EntityList<CashDeposit> findAll() {
		return EntityDao.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, "SELECT * FROM tRA_FiscalWorkPlaceCash ORDER BY adDateTime DESC", null);
	}

	public String getOperationName() {
		if (operation.equals("I")) {
			return "INITIAL";
		} else if (operation.equals("W")) {
			return "WITHDRAW";
		} else {
			return null;
		}
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public CashDeposit findByUid(String uid) {
		return EntityDao.queryFirst("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, "SELECT * FROM tRA_FiscalWorkPlaceCash WHERE cash_deposit_uid = ?",
				new String[] {uid});
	}

	public void updateSyncStatus(SyncStatus status) {
		// Builds the full column set from the current fields, then swaps in the new status code; a
		// null status saves the fields as they are.
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (status != null) {
			// Removes any syncStatus key putToValues may have added, so the status lands only in
			// the sync_status column.
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.toCodeString(status));
		}
		saveRow("tRA_FiscalWorkPlaceCash", "cash_deposit_id", values);
	}

	///
	/// Method From BaseEntity
	///

	@Override
	protected void writeToValues(ParamContainer pc, boolean addId, boolean bySync) {
		try {
			// Always asks saveFields for sync_status, whatever bySync the caller passed; a
			// JSONException is only logged, leaving pc partly filled.
			saveFields(pc, addId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void removeFromDatabase() {
		deleteRow("tRA_FiscalWorkPlaceCash", "cash_deposit_id");
	}

	@Override
	public void readFromBundle(Bundle bundle, boolean bySync) {
		try {
			// The bySync argument is handed on as addId, so the id is read only when it is true,
			// while sync_status is always read; a load error is logged and leaves the later fields
			// unchanged.
			loadFields(new ParamContainer(bundle), bySync, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void readFromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
		try {
			// Cursor rows carry both the id and sync_status, so both flags are true.
			loadFields(pc, true, true);
		} catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	///
	/// Method From CloudEntity
	///

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			ParamContainer pc = new ParamContainer(new JSONObject());
			// JSON for the cloud leaves out both the local id and sync_status.
			saveFields(pc, false, false);
			return pc.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Loads without id or sync_status, so those keep their current values; a failure is
			// rethrown wrapped with its message.
			loadFields(new ParamContainer(json), false, false);
		} catch (AppException e) {
			throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_FiscalWorkPlaceCash", "cash_deposit_id");
	}

	///
	/// Override from Object
	///

	@Override
	public String toString() {
		return entityId + " : " + amount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact class, so subclasses never compare equal; deviceId is left out here,
		// as it is in hashCode.
		if (o == null || CashDeposit.class != o.getClass()) return false;
		if (!super.equals(o)) return false;

		CashDeposit that = (CashDeposit) o;

		if (registered != that.registered) return false;
		if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
		if (amount != null ? !amount.equals(that.amount) : that.amount != null) return false;
		if (operation != null ? !operation.equals(that.operation) : that.operation != null) return false;
		if (fiscalCode != null ? !fiscalCode.equals(that.fiscalCode) : that.fiscalCode != null) return false;
		if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) return false;
		return subsequentDeliveryType != null ? subsequentDeliveryType.equals(that.subsequentDeliveryType) : that.subsequentDeliveryType == null;
	}

	@Override
	public int hashCode() {
		// With every field null and registered false, the result is super.hashCode() multiplied by
		// 31 seven times.
		int result = super.hashCode();
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (amount != null ? amount.hashCode() : 0);
		result = 31 * result + (operation != null ? operation.hashCode() : 0);
		result = 31 * result + (fiscalCode != null ? fiscalCode.hashCode() : 0);
		result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
		result = 31 * result + (subsequentDeliveryType != null ? subsequentDeliveryType.hashCode() : 0);
		result = 31 * result + (registered ? 1 : 0);
		return result;
	}

	///
	/// Private load method
	///

	private void loadFields(ParamContainer pc, boolean addId, boolean bySync) throws AppException {
		if (addId) {
			// Only cursor reads, and bundle reads with bySync set, take the id.
			this.entityId = pc.getLong(entityId, "cash_deposit_id", false);
		}
		this.uid = pc.getString(uid, "cash_deposit_uid", false);
		this.amount = pc.getDecimal(amount, "anAmount", true);
		this.operation = pc.getString(operation, "acOperation", true);
		this.fiscalCode = pc.getString(fiscalCode, "acFCDC", true);
		this.subsequentDeliveryType = pc.getString(subsequentDeliveryType, "acSubseqDelivType", true);
		this.dateTime = pc.getDate(dateTime, "adDateTime", true);
		this.deviceId = pc.getLong(deviceId, "device_id", true);
		this.registered = pc.getBoolean(registered, "is_registered");
		if (bySync) {
			// The code string is read on its own and decoded by SyncStatus.fromCode.
			String codeString = pc.getString(null, "sync_status", true);
			this.syncStatus = SyncStatus.fromCode(codeString);
		}
	}

	private ParamContainer saveFields(ParamContainer pc, boolean addId, boolean bySync) throws JSONException {
		if (addId) {
			// Keys must match loadFields exactly for a write followed by a read to round-trip.
			pc.putValue("cash_deposit_id", entityId);
		}

		pc.putValue("cash_deposit_uid", uid);
		pc.putValue("anAmount", amount);
		pc.putValue("acOperation", operation);
		pc.putValue("acFCDC", fiscalCode);
		pc.putValue("acSubseqDelivType", subsequentDeliveryType);
		pc.putValue("adDateTime", dateTime);
		pc.putValue("device_id", deviceId);
		pc.putValue("is_registered", registered);
		if (bySync) {
			// syncStatus is passed as the enum value here, while updateSyncStatus writes its code
			// string.
			pc.putValue("sync_status", syncStatus);
		}

		return pc;
	}

}
