/*
 * Maps rows of the tRA_FiscalWorkPlaceCash table, each a cash operation with an amount, a
 * one-letter operation code and a timestamp, to objects and back. One loadData/saveData pair on a
 * ContainerUtil serves JSON, cursors, bundles and ContentValues alike. Flags decide whether the
 * local id and sync_status are included, so JSON carries neither. Static queries select rows with
 * code 'I' by time, by a missing acFCDC or by sync status, and getNumberOfFiscalDays counts 'I'
 * rows up to a date. save marks rows READY, while saveJson stores them as SENT.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashDeposit extends SyncableEntity implements IJsonifiable {
    /**
     * These names serve both as lookup columns and as the keys loadData and saveData use, so
     * renaming one changes the stored column and the JSON key together.
     */
    public static final String UID = "cash_deposit_uid";
    public static final String ID = "cash_deposit_id";
    public static final String TABLE = "tRA_FiscalWorkPlaceCash";

    public String cash_deposit_uid;
    public BDecimal anAmount;
    public String acOperation;
    public String acFCDC;
    public String acSubseqDelivType;
    public Date adDateTime;
    public Long device_id;
    public boolean is_registered;

    public static CashDeposit get(long id) {
        return (CashDeposit) _get(TABLE, CashDeposit.ID, CashDeposit.class, id);
    }

    @Override
    public CashDeposit get(String uid) {
        return (CashDeposit) _queryFirst(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE " + CashDeposit.UID + " = ?", new String[]{uid});
    }

    public static CashDeposit getTodaysInitialDepostite() {
        // Keeps 'I' rows whose adDateTime string is at or after today's date as formatted by
        // Format.licenseDate. It orders them by id, so the earliest inserted row of the day is
        // returned.
        return (CashDeposit) _queryFirst(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE adDateTime >= ? AND acOperation = 'I' ORDER BY " + CashDeposit.ID + " LIMIT 1", new String[]{Format.licenseDate(new Date())});
    }

    public static CashDeposit getLastInitialDeposit() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        // Returns the latest 'I' row by adDateTime over all days, with no date bound.
        return (CashDeposit) _queryFirst(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' ORDER BY adDateTime DESC LIMIT 1", null);
    }

    public static EntityList<CashDeposit> getUnfiscalizedInitialDeposit() {
        // Returns 'I' rows whose acFCDC is NULL, in no fixed order.
        return _queryAll(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NULL", null);
    }

    public static EntityList<CashDeposit> queryDescending() {
        return _queryAll(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " ORDER BY adDateTime DESC", null);
    }

    public static EntityList<CashDeposit> queryBySyncStatus(SyncStatus syncStatus) {
        return _queryAll(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{Format.sqlEnum(syncStatus)});
    }

    public static int getNumberOfFiscalDays(Date date) {
        String sDate = Format.sqlDate(date);
        // Loads every 'I' row dated up to the formatted date and returns how many there are. The
        // ORDER BY has no effect on the count.
        EntityList<CashDeposit> cashDeposits = _queryAll(TABLE, CashDeposit.ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE adDateTime <= ? AND acOperation = 'I'" + " ORDER BY adDateTime DESC", new String[]{sDate});
        // This counts rows, not distinct dates: two 'I' rows on one day plus one on the next give
        // 3.
        return cashDeposits.size();
    }

    /**
     * includeID is false for JSON, so cloud data leaves the local id alone. sync_status is read
     * only for persistent sources such as cursors and bundles.
     */
    private void loadData(ContainerUtil cu, boolean includeID, boolean isPersistent) throws PantheonError {
        if (includeID)
            this.id = cu.getLong(this.id, ID, false);

        this.cash_deposit_uid = cu.getString(this.cash_deposit_uid, UID, false);

        this.anAmount = cu.getBDecimal(this.anAmount, "anAmount", true);
        this.acOperation = cu.getString(this.acOperation, "acOperation", true);
        this.acFCDC = cu.getString(this.acFCDC, "acFCDC", true);
        this.acSubseqDelivType = cu.getString(this.acSubseqDelivType, "acSubseqDelivType", true);
        this.adDateTime = cu.getDate(this.adDateTime, "adDateTime", true);
        this.device_id = cu.getLong(this.device_id, "device_id", true);

        this.is_registered = cu.getBoolean(this.is_registered, "is_registered");

        if (isPersistent)
            this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", true));
    }

    /**
     * Writes the same keys loadData reads, including device_id and is_registered, so the two
     * methods must change together.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean includeID, boolean isPersistent) throws JSONException {
        if (includeID)
            cu.put(ID, this.id);
        cu.put(UID, this.cash_deposit_uid);
        cu.put("anAmount", this.anAmount);

        cu.put("acOperation", this.acOperation);
        cu.put("acFCDC", this.acFCDC);
        cu.put("acSubseqDelivType", this.acSubseqDelivType);
        cu.put("adDateTime", this.adDateTime);
        cu.put("device_id", this.device_id);
        cu.put("is_registered", this.is_registered);

        if (isPersistent)
            cu.put("sync_status", this.sync_status);

        return cu;
    }

    @Override
    public void loadFromJson(JSONObject obj) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(obj);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil cu = new ContainerUtil(cursor);
        try {
            loadData(cu, true, true);
        } catch (PantheonError error) {
            // Failures are logged under the tag "SyncableEntity", and the object keeps the fields
            // assigned before the failing read.
            Log.errorWithThrowable("SyncableEntity", error.getMessage(), error);
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean includeId, boolean includeRelations) {
        try {
            saveData(cu, includeId, true);
        } catch (JSONException e) {
            // A failed put is only logged, so the container may be left partly filled.
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId) {
        try {
            loadData(new ContainerUtil(bundle), includeId, true);
        } catch (PantheonError error) {
            Log.errorWithThrowable("SyncableEntity", error.getMessage(), error);
        }
    }

    @Override
    public void saveJson() {
        // Stored as SENT, so queryBySyncStatus(READY) skips it.
        save(SyncStatus.SENT);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        // READY makes the row appear in queryBySyncStatus(READY).
        save(SyncStatus.READY);
    }

    /**
     * A non-null status overwrites the sync_status value built by putContentValues. A null status
     * keeps the values as built.
     */
    public void save(SyncStatus changeSyncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (changeSyncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(changeSyncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public String toString() {
        // Plain string concatenation, so id 5 with no amount gives "5 : null".
        return id + " : " + anAmount;
    }

    /**
     * acOperation must not be null, since equals is called on it. 'I' maps to INITIAL, 'W' to
     * WITHDRAW, and any other code to null.
     */
    public String getOperationForFiscal() {
        if (acOperation.equals("I"))
            return "INITIAL";
        else if (acOperation.equals("W"))
            return "WITHDRAW";
        return null;
    }

    /**
     * Holds the one deposit reference passed to the constructor.
     */
    public static class CashDepositList {

        public CashDeposit cashDeposit;

        public CashDepositList(CashDeposit cashDeposit) {
            this.cashDeposit = cashDeposit;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass comparison must pass first, so SyncableEntity's fields also decide
        // equality.
        if (!super.equals(o)) return false;

        CashDeposit that = (CashDeposit) o;

        // device_id and sync_status are not compared here or hashed below, so deposits that differ
        // only in those fields count as equal.
        if (is_registered != that.is_registered) return false;
        if (cash_deposit_uid != null ? !cash_deposit_uid.equals(that.cash_deposit_uid) : that.cash_deposit_uid != null)
            return false;
        if (anAmount != null ? !anAmount.equals(that.anAmount) : that.anAmount != null)
            return false;
        if (acOperation != null ? !acOperation.equals(that.acOperation) : that.acOperation != null)
            return false;
        if (acFCDC != null ? !acFCDC.equals(that.acFCDC) : that.acFCDC != null) return false;
        if (adDateTime != null ? !adDateTime.equals(that.adDateTime) : that.adDateTime != null)
            return false;
        return acSubseqDelivType != null ? acSubseqDelivType.equals(that.acSubseqDelivType) : that.acSubseqDelivType == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, with is_registered as 1 or 0, so equal
        // deposits get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (cash_deposit_uid != null ? cash_deposit_uid.hashCode() : 0);
        result = 31 * result + (anAmount != null ? anAmount.hashCode() : 0);
        result = 31 * result + (acOperation != null ? acOperation.hashCode() : 0);
        result = 31 * result + (acFCDC != null ? acFCDC.hashCode() : 0);
        result = 31 * result + (adDateTime != null ? adDateTime.hashCode() : 0);
        result = 31 * result + (acSubseqDelivType != null ? acSubseqDelivType.hashCode() : 0);
        result = 31 * result + (is_registered ? 1 : 0);
        return result;
    }
}
