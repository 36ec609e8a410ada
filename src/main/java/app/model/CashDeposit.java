/*
 * Persists cash deposits and withdrawals as rows of tRA_FiscalWorkPlaceCash, keyed by
 * cash_deposit_id, and moves them between the local database, Android bundles and JSON. The static
 * finders build SQL and hand it to the Entity query helpers. readFields and writeFields hold the
 * one column-to-field mapping that the cursor, bundle, JSON and putToContainer paths share, so a
 * new column must be added to both. save and sync rewrite the whole row through updateSyncStatus,
 * with status READY or SENT.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashDeposit extends SyncableEntity implements Entity2 {

  public String cashDepositUid;
  /**
   * Read from the anAmount column with getBDecimal.
   */
  public Money amount;
  /**
   * Operation code stored as acOperation: describeOperation maps 'I' to INITIAL and 'W' to
   * WITHDRAW, and the initial-deposit queries filter on 'I'.
   */
  public String operation;
  /**
   * Stored as acFCDC; findPendingFiscal treats a null value on an initial deposit as pending.
   */
  public String fiscalDocCode;
  public String subseqDeliveryType;
  public Date dateTime;
  /**
   * Stored as device_id, but not compared in equals or hashed in hashCode.
   */
  public Long deviceId;
  public boolean registered;

  public CashDeposit() {
  }

  public static CashDeposit findById(long id) {
    return Entity.findById("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, id);
  }

  // Number of initial deposits made up to the given moment
  public static int countBefore(Date dateTime) {
    // The bound is inclusive, so a deposit stamped exactly at dateTime counts. Every matching row
    // is loaded and the list size is returned, so the ORDER BY does not change the result and the
    // cost grows with the number of rows.
    String query = "SELECT * FROM tRA_FiscalWorkPlaceCash " +
      "WHERE adDateTime <= ? AND acOperation = 'I' " +
      "ORDER BY adDateTime DESC";
    String dateUts = Format.sqlDate(dateTime);
    return Entity.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, query, dateUts).size();
  }

  public static CashDeposit findNextInitial() {
    // Picks the initial deposit with the lowest cash_deposit_id whose adDateTime is at or after
    // the current moment, as formatted by Format.licenseDate; earlier initial deposits are not
    // considered.
    String query =
      "SELECT * FROM tRA_FiscalWorkPlaceCash WHERE adDateTime >= ? " +
      "AND acOperation = 'I' ORDER BY cash_deposit_id LIMIT 1";
    String theDate = Format.licenseDate(new Date());
    return Entity.queryFirst("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, query, theDate);
  }

  public static EntityList<CashDeposit> findPendingFiscal() {
    // Returns every initial deposit that still has no acFCDC value; withdrawals are excluded
    // whatever their acFCDC holds.
    String query =
      "SELECT * FROM tRA_FiscalWorkPlaceCash WHERE acOperation = 'I' " +
      "AND acFCDC IS NULL";
    return Entity.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, query, null);
  }

  public static EntityList<CashDeposit> findBySyncStatus(SyncStatus syncStatus) {
    // The enum is converted with Format.sqlEnum, the same conversion updateSyncStatus uses when
    // writing, so the queried and stored forms match.
    String query = "SELECT * FROM tRA_FiscalWorkPlaceCash WHERE sync_status = ?";
    String param = Format.sqlEnum(syncStatus);
    return Entity.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, query, param);
  }

  public static EntityList<CashDeposit> findAll() {
    String query =
      "SELECT * FROM tRA_FiscalWorkPlaceCash ORDER BY adDateTime DESC";
    return Entity.queryList("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class, query, null);
  }

  /**
   * Looks up by cash_deposit_uid, not by the numeric row id, so refId must be the uid string.
   */
  @Override
  public CashDeposit get(String refId) {
    return Entity.queryFirst("tRA_FiscalWorkPlaceCash", "cash_deposit_id", CashDeposit.class,
      "SELECT * FROM tRA_FiscalWorkPlaceCash WHERE cash_deposit_uid = ?", refId);
  }

  public String describeOperation() {
    // Any code other than 'I' or 'W' yields null, and a null operation throws NullPointerException
    // because equals is called on it.
    return operation.equals("I") ? "INITIAL"
      : operation.equals("W") ? "WITHDRAW" : null;
  }

  /**
   * Writes sync_status whatever entitySync says; a JSONException is logged and swallowed, so the
   * container may be left partly filled.
   */
  @Override
  protected void putToContainer(ContainerUtil out, boolean includeId, boolean entitySync) {
    try {
      writeFields(out, includeId, true);
    } catch (JSONException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  /**
   * Failures are logged, not thrown: fields read before the failing key keep their new values and
   * the rest keep their old ones.
   */
  @Override
  public void loadFromBundle(Bundle bundle, boolean includeId) {
    try {
      readFields(new ContainerUtil(bundle), includeId, true);
    } catch (AppException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  /**
   * A cursor row always has its cash_deposit_id read into rowId; errors are logged as in
   * loadFromBundle.
   */
  @Override
  public void loadFromCursor(Cursor cursor) {
    try {
      readFields(new ContainerUtil(cursor), true, true);
    } catch (AppException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  public void updateSyncStatus(SyncStatus newSyncStatus) {
    // Builds the full row from the current fields, then replaces the sync_status entry with the
    // new status before the upsert. A null newSyncStatus leaves the container's own sync_status.
    // this.syncStatus itself is not changed here.
    ContentValues cv = new ContentValues();
    toContainer(cv, false);
    if (newSyncStatus != null) {
      cv.remove("syncStatus");
      cv.put("sync_status", Format.sqlEnum(newSyncStatus));
    }
    upsertRow("tRA_FiscalWorkPlaceCash", "cash_deposit_id", cv);
  }

  @Override
  public JSONObject toJson() throws AppException {
    try {
      // The JSON carries neither cash_deposit_id nor sync_status, since both writeFields flags are
      // false; a JSONException becomes an AppException with error_json_write.
      ContainerUtil out = new ContainerUtil(new JSONObject());
      writeFields(out, false, false);
      return out.getJsonObject();
    } catch (JSONException ex) {
      throw new AppException(R.string.error_json_write, ex);
    }
  }

  @Override
  public void fromJson(JSONObject json) throws AppException {
    try {
      // Mirrors toJson: row id and sync status are left untouched, and an AppException is rethrown
      // wrapped with error_json_load_arg and the inner message.
      readFields(new ContainerUtil(json), false, false);
    } catch (AppException ex) {
      throw new AppException(R.string.error_json_load_arg, ex, ex.getMessage());
    }
  }

  @Override
  public void sync() {
    // Marks the row SENT by rewriting it in full.
    updateSyncStatus(SyncStatus.SENT);
  }

  @Override
  public void delete2() {
    deleteRecord("tRA_FiscalWorkPlaceCash", "cash_deposit_id");
  }


  @Override
  public void save() {
    // Writes every field and resets the status to READY, so saving a SENT deposit makes it READY
    // again.
    updateSyncStatus(SyncStatus.READY);
  }

  @Override
  public void delete() {
    deleteRow("tRA_FiscalWorkPlaceCash", "cash_deposit_id");
  }

  /**
   * Compares superclass state, then every field except deviceId; hashCode uses the same set, so
   * equal objects hash equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    if (!super.equals(obj))
      return false;
    CashDeposit other = (CashDeposit) obj;
    if (registered != other.registered)
      return false;
    if (cashDepositUid == null) {
      if (other.cashDepositUid != null)
        return false;
    } else if (!cashDepositUid.equals(other.cashDepositUid))
      return false;
    if (amount == null) {
      if (other.amount != null)
        return false;
    } else if (!amount.equals(other.amount))
      return false;
    if (operation == null) {
      if (other.operation != null)
        return false;
    } else if (!operation.equals(other.operation))
      return false;
    if (fiscalDocCode == null) {
      if (other.fiscalDocCode != null)
        return false;
    } else if (!fiscalDocCode.equals(other.fiscalDocCode))
      return false;
    if (dateTime == null) {
      if (other.dateTime != null)
        return false;
    } else if (!dateTime.equals(other.dateTime))
      return false;
    if (subseqDeliveryType == null) {
      if (other.subseqDeliveryType != null)
        return false;
    } else if (!subseqDeliveryType.equals(other.subseqDeliveryType))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((cashDepositUid == null) ? 0 : cashDepositUid.hashCode());
    result = prime * result + ((amount == null) ? 0 : amount.hashCode());
    result = prime * result + ((operation == null) ? 0 : operation.hashCode());
    result = prime * result + ((fiscalDocCode == null) ? 0 : fiscalDocCode.hashCode());
    result = prime * result + ((dateTime == null) ? 0 : dateTime.hashCode());
    result = prime * result + ((subseqDeliveryType == null) ? 0 : subseqDeliveryType.hashCode());
    result = prime * result + (registered ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    // Row id and amount separated by " : ", e.g. row 7 gives text starting "7 : ".
    return rowId + " : " + amount;
  }

  /**
   * Reads the fields in a fixed order from any ContainerUtil source, passing each field's current
   * value as the getter's first argument. sync_status is read only when fromEntity and is parsed
   * with SyncStatus.fromString.
   */
  private void readFields(ContainerUtil in, boolean includeId, boolean fromEntity) throws AppException {
    if (includeId)
      rowId = in.getLong(rowId, "cash_deposit_id", false);
    cashDepositUid = in.getString(cashDepositUid, "cash_deposit_uid", false);
    amount = in.getBDecimal(amount, "anAmount", true);
    operation = in.getString(operation, "acOperation", true);
    fiscalDocCode = in.getString(fiscalDocCode, "acFCDC", true);
    subseqDeliveryType = in.getString(subseqDeliveryType, "acSubseqDelivType", true);
    dateTime = in.getDate(dateTime, "adDateTime", true);
    deviceId = in.getLong(deviceId, "device_id", true);
    registered = in.getBoolean(registered, "is_registered");
    if (fromEntity)
      syncStatus = SyncStatus.fromString(in.getString(null, "sync_status", true));
  }

  /**
   * Writes the same keys readFields reads, so the two must change together; returns out for
   * chaining.
   */
  private ContainerUtil writeFields(ContainerUtil out, boolean includeId, boolean entity) throws JSONException {
    if (includeId)
      out.put("cash_deposit_id", rowId);
    out.put("cash_deposit_uid", cashDepositUid);
    out.put("anAmount", amount);
    out.put("acOperation", operation);
    out.put("acFCDC", fiscalDocCode);
    out.put("acSubseqDelivType", subseqDeliveryType);
    out.put("adDateTime", dateTime);
    out.put("device_id", deviceId);
    out.put("is_registered", registered);
    if (entity)
      out.put("sync_status", syncStatus);
    return out;
  }

  /**
   * A mutable box holding one CashDeposit reference in a public field.
   */
  public static class EntityHolder {
    public CashDeposit entity;

    public EntityHolder(CashDeposit entity) {
      this.entity = entity;
    }
  }

}
