/*
 * Persists one cash register book as a row of tRA_CashReg keyed by journal_id, and answers queries
 * about it and its invoice moves in tRA_Move. readValues and writeValues are the single mapping
 * between fields and column or JSON keys, so cursor loads, JSON import and export, and saves all
 * share it. A register is open while its end time is null, and the static finders and isOpen all
 * rely on that. save and sync store the same data and differ only in the sync status written,
 * READY or SENT, which findBySyncStatus later filters on.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppSettings;
import app.enums.Country;
import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import db.DbQuery;
import db.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashRegister extends SyncableEntity implements Entity2 {
    public String uid;
    public Integer timezone;
    public Date startTime;
    /**
     * Null while the register is open; isOpen, findOpen and findAllOpen all test this column for
     * NULL, and getLastClosedCashLeft tests for NOT NULL.
     */
    public Date endTime;
    public Money initialAmount;
    public Money cashLeft;
    public Money totalRevenue;
    public Money cashRevenue;
    public Shift shift;
    public Long docTypeId;
    public Long journalNum;
    public String docType;
    public String key;

    public static CashRegister findById(long id) {
        return Entity.findById("tRA_CashReg", "journal_id", CashRegister.class, id);
    }

    /**
     * Returns the open register with the lowest journal_id when several rows have a null end_uts;
     * findAllOpen returns all of them without ordering.
     */
    public static CashRegister findOpen() {
        return Entity.queryFirst("tRA_CashReg", "journal_id", CashRegister.class,
            "SELECT * FROM tRA_CashReg WHERE end_uts is NULL ORDER BY journal_id", null);
    }

    /**
     * Each getter receives the field's current value together with the column or JSON key. Fields
     * are assigned in order, so if a getter throws, the fields read before it already hold new
     * values. The id is read only for cursor loads, which pass includeId as true.
     */
    private void readValues(ContainerUtil value, boolean includeId, boolean includeStatus) throws AppException {
        if (includeId) {
            this.rowId = value.getLong(rowId, "journal_id", false);
        }
        this.uid = value.getString(this.uid, "journal_uid", false);
        this.timezone = value.getInteger(this.timezone, "tz", true);
        this.startTime = value.getDate(startTime, "start_uts", true);
        this.endTime = value.getDate(endTime, "end_uts", true);
        this.initialAmount = value.getBDecimal(initialAmount, "initial_amount", false);
        this.cashLeft = value.getBDecimal(cashLeft, "cash_left_in_register", false);
        this.totalRevenue = value.getBDecimal(totalRevenue, "total_revenue", true);
        this.cashRevenue = value.getBDecimal(cashRevenue, "cash_revenue", true);
        this.docTypeId = value.getLong(docTypeId, "anDocTypeId", true);
        this.journalNum = value.getLong(journalNum, "anJournalNum", true);
        this.docType = value.getString(docType, "acDocType", true);
        this.key = value.getString(key, "acKey", true);
        this.shift = value.getShift(shift, "shift", true);
        if (includeStatus) {
            // The status comes from the raw string column and is converted through
            // SyncStatus.fromString.
            syncStatus = SyncStatus.fromString(value.getString(null, "sync_status", false));
        }
    }

    public static EntityList<CashRegister> findBySyncStatus(SyncStatus status) {
        // The enum is stored in its SQL string form, so the bound argument must use the same
        // Format.sqlEnum conversion as saveWithSyncStatus.
        String[] args = { Format.sqlEnum(status) };
        return Entity.queryList("tRA_CashReg", "journal_id", CashRegister.class,
            "SELECT * FROM tRA_CashReg WHERE sync_status = ?", args);
    }

    public static EntityList<CashRegister> findAllNewestFirst() {
        return Entity.queryList("tRA_CashReg", "journal_id", CashRegister.class,
            "SELECT * FROM tRA_CashReg ORDER BY start_uts DESC", null);
    }

    public static EntityList<CashRegister> findAllOpen() {
        return Entity.queryList("tRA_CashReg", "journal_id", CashRegister.class,
            "SELECT * FROM tRA_CashReg WHERE end_uts is NULL", null);
    }

    /**
     *  Get the latest cash left.
     *
     *  @return the cash money left in the register in the latest closed register book, or 0.
     */
    public static double getLastClosedCashLeft() {
        // Descending journal_id makes the first row the most recently created closed register,
        // which is not necessarily the one with the latest end time.
        String sql = "SELECT cash_left_in_register FROM tRA_CashReg WHERE end_uts IS NOT NULL ORDER BY journal_id DESC";

        double result = 0;
        Cursor c = DbSession.getDatabase().rawQuery(sql, null);
        try{
            // With no closed register, or a NULL amount in the newest one, the result stays 0.
            if (c.moveToFirst() && !c.isNull(0)) {
                result = db.CursorValues.readEntityOrNull(c, "cash_left_in_register").doubleValue();
            }
        } finally{
            c.close();
        }
        return result;
    }

    /**
     * Mirrors readValues key for key. toJson passes false for both flags, so exported JSON carries
     * neither journal_id nor sync_status, and fromJson reads it back with the same flags.
     */
    private ContainerUtil writeValues(ContainerUtil result, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId) {
            result.put("journal_id", this.rowId);
        }
        result.put("journal_uid", this.uid);
        result.put("tz", this.timezone);
        result.put("start_uts", this.startTime);
        result.put("end_uts", this.endTime);
        result.put("initial_amount", this.initialAmount);
        result.put("cash_left_in_register", this.cashLeft);
        result.put("total_revenue", this.totalRevenue);
        result.put("cash_revenue", this.cashRevenue);
        result.put("shift", this.shift);
        result.put("anDocTypeId", this.docTypeId);
        result.put("anJournalNum", this.journalNum);
        result.put("acDocType", this.docType);
        result.put("acKey", this.key);
        if (includeStatus) {
            result.put("sync_status", this.syncStatus);
        }
        return result;
    }

    @Override
    public CashRegister get(String uid) {
        String[] args = { uid };
        return Entity.queryFirst("tRA_CashReg", "journal_id", CashRegister.class,
            "SELECT * FROM tRA_CashReg WHERE journal_uid = ?", args);
    }

    /*
        Only bills of type B.
    */
    public String getFirstBInvoiceRef() {
        // The rows are sorted by invoice_uts ascending, and moveToFirst picks the earliest B
        // invoice of this register. It returns null when there are none or when the reference is
        // NULL. rowId is concatenated into the SQL, so it must be set, which means the register
        // must be loaded or saved, before this is called.
        String result = null;
        String sql = "SELECT invoice_ref FROM tRA_Move" +
            " WHERE journal_id=" + this.rowId +
            " AND invoice_type == 'B'" +
            " ORDER BY invoice_uts";

        Cursor c = DbSession.getDatabase().rawQuery(sql, null);
        try{
            if (c.moveToFirst() && !c.isNull(0)) {
                result = c.getString(0);
            }
        } finally{
            c.close();
        }
        return result;
    }

    /**
     * Same ordering as the B variant, but over every invoice type other than 'B'.
     */
    public String getFirstNonBInvoiceRef() {
        String result = null;
        String sql = "SELECT invoice_ref FROM tRA_Move" +
            " WHERE journal_id=" + this.rowId +
            " AND invoice_type <> 'B'" +
            " ORDER BY invoice_uts";

        Cursor c = DbSession.getDatabase().rawQuery(sql, null);
        try{
            if (c.moveToFirst() && !c.isNull(0)) {
                result = c.getString(0);
            }
        } finally{
            c.close();
        }
        return result;
    }

    /*
      Only bills of type B.
    */
    public String getLastBInvoiceRef() {
        // Uses the same ascending query as getFirstBInvoiceRef, and moveToLast selects the latest
        // row instead of the earliest.
        String result = null;
        String sql = "SELECT invoice_ref FROM tRA_Move" +
            " WHERE journal_id=" + this.rowId +
            " AND invoice_type == 'B'" +
            " ORDER BY invoice_uts";

        Cursor c = DbSession.getDatabase().rawQuery(sql, null);
        try{
            if (c.moveToLast() && !c.isNull(0)) {
                result = c.getString(0);
            }
        } finally{
            c.close();
        }
        return result;
    }

    public String getLastNonBInvoiceRef() {
        String result = null;
        String sql = "SELECT invoice_ref FROM tRA_Move" +
            " WHERE journal_id=" + this.rowId +
            " AND invoice_type <> 'B'" +
            " ORDER BY invoice_uts";

        Cursor c = DbSession.getDatabase().rawQuery(sql, null);
        try{
            if (c.moveToLast() && !c.isNull(0)) {
                result = c.getString(0);
            }
        } finally{
            c.close();
        }
        return result;
    }

    /**
     * Builds the key from the start time. Any exception from formatting, for example when
     * startTime is unset, falls back to the plain key "z".
     */
    public String getZReportKey() {
        String key;
        try {
            key = "z_" + Format.filenameDate(this.startTime);
        } catch (Exception ignored) {
            key = "z";
        }
        return key;
    }

    public boolean isOpen() {
        return this.endTime == null;
    }

    public int countUnpaidBInvoices() {
        String sql = "SELECT COUNT(*) FROM tRA_Move" +
            " WHERE (is_paid <> 'Y' OR is_paid is null)" +
            " AND journal_id=" + this.rowId +
            " AND invoice_type = 'B'";
        Integer result = DbQuery.queryInteger(sql, null);
        // The count query is expected to return one row, but DbQuery may yield null, so 0 is
        // substituted.
        return result == null ? 0 : result;
    }

    public int countUnpaidNonBInvoices() {
        String sql = "SELECT COUNT(*) FROM tRA_Move" +
            " WHERE (is_paid <> 'Y' OR is_paid is null)" +
            " AND journal_id=" + this.rowId +
            " AND invoice_type <> 'B'";
        Integer result = DbQuery.queryInteger(sql, null);
        return result == null ? 0 : result;
    }

    /**
     * Counts invoices of type INVOICE in this register that have no jir_code.
     */
    public int countUnfiscalizedInvoices() {
        String sql = "SELECT COUNT(*) FROM tRA_Move" +
            " WHERE jir_code IS NULL AND " +
            "journal_id=" + this.rowId +
            " AND invoice_type = '" + Format.sqlEnum(InvoiceType.INVOICE) + "'";

        // For Slovenia only, the count is narrowed further to invoices after a fixed cutoff
        // timestamp, or to invoices that already carry a zki_code.
        if(AppSettings.getCountry() == Country.SLOVENIA){
            sql += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        }

        Integer result = DbQuery.queryInteger(sql, null);
        return result == null ? 0 : result;
    }

    /**
     * Values come from the inherited toContainer without the id, and upsertRow decides between
     * insert and update by journal_id. When status is non-null it replaces any status entry with
     * its SQL string form; a null status leaves whatever toContainer produced.
     */
    public void saveWithSyncStatus(SyncStatus status) {
        ContentValues v = new ContentValues();
        toContainer(v, false);
        if (status != null) {
            v.remove("syncStatus");
            v.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_CashReg", "journal_id", v);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            return writeValues(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e) {
            throw new AppException(eu.ralsaren.pantheonra.R.string.shared_error_cannotSaveJSON, e);
        }
    }

    /**
     * Reads neither id nor status. A read failure is rethrown as the cannot-read-JSON error, with
     * the original message as its argument.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readValues(new ContainerUtil(json), false, false);
        } catch (AppException ex) {
            throw new AppException(eu.ralsaren.pantheonra.R.string.shared_error_cannotReadJSON, ex, new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void sync() {
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_CashReg", "journal_id");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also depends on the superclass state before comparing every persisted field;
        // hashCode folds in the same fields in the same order so the two stay consistent.
        if (!super.equals(o)) return false;

        CashRegister that = (CashRegister) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (timezone != null ? !timezone.equals(that.timezone) : that.timezone != null)
            return false;
        if (startTime != null ? !startTime.equals(that.startTime) : that.startTime != null)
            return false;
        if (endTime != null ? !endTime.equals(that.endTime) : that.endTime != null) return false;
        if (initialAmount != null ? !initialAmount.equals(that.initialAmount) : that.initialAmount != null)
            return false;
        if (cashLeft != null ? !cashLeft.equals(that.cashLeft) : that.cashLeft != null)
            return false;
        if (totalRevenue != null ? !totalRevenue.equals(that.totalRevenue) : that.totalRevenue != null)
            return false;
        if (cashRevenue != null ? !cashRevenue.equals(that.cashRevenue) : that.cashRevenue != null)
            return false;
        // shift is an enum, so comparing references is enough.
        if (shift != that.shift) return false;
        if (docTypeId != null ? !docTypeId.equals(that.docTypeId) : that.docTypeId != null)
            return false;
        if (journalNum != null ? !journalNum.equals(that.journalNum) : that.journalNum != null)
            return false;
        if (docType != null ? !docType.equals(that.docType) : that.docType != null) return false;
        return !(key != null ? !key.equals(that.key) : that.key != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (timezone != null ? timezone.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (endTime != null ? endTime.hashCode() : 0);
        result = 31 * result + (initialAmount != null ? initialAmount.hashCode() : 0);
        result = 31 * result + (cashLeft != null ? cashLeft.hashCode() : 0);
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
    public void delete() {
        deleteRow("tRA_CashReg", "journal_id");
    }

    @Override
    public String toString() {
        return "Blagajna " + Format.localDate(this.startTime);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil acc = new ContainerUtil(cursor);
        try {
            readValues(acc, true, true);
        } catch (AppException ex) {
            Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil v, boolean includeId, boolean includeStatus) {
        try {
            writeValues(v, includeId, includeStatus);
        } catch (JSONException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void save() {
        saveWithSyncStatus(SyncStatus.READY);
    }


}
