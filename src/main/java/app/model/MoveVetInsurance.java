/*
 * Holds the veterinary insurance attached to one invoice (insurer name, policy number, amount and
 * factor) and maps it to the tRA_MoveVetInsurance table, to JSON, and from bundles and cursors.
 * All of these go through fillValues and readFields. Records are looked up by invoice id, uid or
 * sync status. saveIfChanged decides from the amount, the factor and the invoice's canceled flag
 * whether the record is saved or deleted. save copies the owning invoice's sync status, and sync
 * marks the record SENT; both write through updateSyncStatus, which also sets the field.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveVetInsurance extends SyncableEntity implements Entity2 {

    /**
     * Given a fresh uid by the invoice constructor; otherwise it is filled only through
     * readFields.
     */
    private String moveVetInsuranceUid;
    public Long invoiceId;
    public String insuranceName;
    public String insurancePolicyNumber;
    public Money insuranceAmount;
    public Money insuranceFactor;

    /**
     * Leaves every field null until one of the loaders fills it through readFields.
     */
    public MoveVetInsurance() {}

    /**
     * Starts a record for the invoice with a new uid and a zero amount and factor. Until both are
     * raised above zero, saveIfChanged takes its delete path, because zero is not below zero
     * either.
     */
    public MoveVetInsurance(long invoiceId) {
        this.moveVetInsuranceUid = Format.getNewUid();
        this.insuranceAmount = this.insuranceFactor = Money.ZERO;
        this.invoiceId = invoiceId;
    }

    /**
     * Writes each field under its column name, adding the row id and sync status only when asked,
     * so JSON output leaves both out.
     */
    private ContainerUtil fillValues(final ContainerUtil vals,
                                     boolean addRowId,
                                     final boolean addSyncStatus) throws JSONException {
        if (addRowId) {
            vals.put("move_vet_insurance_id", rowId);
        }
        vals.put("move_vet_insurance_uid", moveVetInsuranceUid);
        vals.put("invoice_id", invoiceId);
        vals.put("insurance_name", insuranceName);
        vals.put("insurance_policy_number", insurancePolicyNumber);
        vals.put("insurance_amount", insuranceAmount);
        vals.put("insurance_factor", insuranceFactor);
        if (addSyncStatus) {
            vals.put("sync_status", syncStatus);
        }
        return vals;
    }

    /**
     * Reads back the keys fillValues writes, taking the row id and sync status only when asked.
     */
    private void readFields(final ContainerUtil vals,
                            boolean findRowId,
                            final boolean findSyncStatus)
            throws AppException {
        if (findRowId) {
            this.rowId = vals.getLong(this.rowId, "move_vet_insurance_id", false);
        }
        this.moveVetInsuranceUid = vals.getString(this.moveVetInsuranceUid, "move_vet_insurance_uid", false);
        this.invoiceId = vals.getLong(this.invoiceId, "invoice_id", false);
        this.insuranceName = vals.getString(this.insuranceName, "insurance_name", true);
        this.insurancePolicyNumber = vals.getString(this.insurancePolicyNumber, "insurance_policy_number", true);
        this.insuranceAmount = vals.getBDecimal(this.insuranceAmount, "insurance_amount", true);
        this.insuranceFactor = vals.getBDecimal(this.insuranceFactor, "insurance_factor", true);
        if (findSyncStatus) {
            this.syncStatus = SyncStatus.fromCode(vals.getString(null, "sync_status", false));
        }
    }

    /**
     * The invoice id is bound as text; only the first matching row is returned.
     */
    public static MoveVetInsurance findByInvoiceId(long invoiceId) {
        String sql = "SELECT * FROM tRA_MoveVetInsurance WHERE invoice_id = ?";
        String[] args = {String.valueOf(invoiceId)};
        return queryFirst("tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class, sql, args);
    }

    /**
     * The status is turned into its SQL form by the same Format.sqlEnum that writes sync_status,
     * so the comparison matches stored values.
     */
    public static ArrayList<MoveVetInsurance> listByStatus(final SyncStatus status) {
        String sql = "SELECT * FROM tRA_MoveVetInsurance WHERE sync_status = ?";
        String[] args = {Format.sqlEnum(status)};
        return queryList("tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class, sql, args);
    }

    public void saveIfChanged() {
        // Both values must be non-null and strictly positive to save. For example, factor 0.8 with
        // amount 120 is saved, while factor 0 or a null amount falls through to the invoice check.
        if (insuranceFactor!=null && insuranceFactor.greaterThan(Money.ZERO) &&
                insuranceAmount!=null && insuranceAmount.greaterThan(Money.ZERO)) {
            saveInTransaction();
        } else {
            // A negative amount is kept on a canceled invoice; otherwise the record is deleted.
            Invoice2 invoice = Invoice2.findById(invoiceId);
            // For example, an amount of -120 on a canceled invoice is saved. An amount of 0, or
            // -120 on an invoice that is not canceled, deletes the record.
            if (invoice.canceled && insuranceAmount!=null && insuranceAmount.lessThan(Money.ZERO)) {
                saveInTransaction();
            } else {
                deleteInTransaction();
            }
        }
    }

    @Override
    public MoveVetInsurance get(String uuid) {
        String sql = "SELECT * FROM tRA_MoveVetInsurance WHERE move_vet_insurance_uid = ?";
        String[] args = {uuid};
        return queryFirst("tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class, sql, args);
    }

    public void updateSyncStatus(SyncStatus status) {
        // The field is set before the container is built, so the in-memory status matches what is
        // written.
        this.syncStatus = status;
        ContentValues values = new ContentValues();
        toContainer(values, false);
        // With a null status the field is null too, and the container's own sync_status value is
        // what gets written.
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_MoveVetInsurance", "move_vet_insurance_id", values);
    }

    @Override
    public JSONObject toJson() throws AppException{
        try {
            ContainerUtil vals = new ContainerUtil(new JSONObject());
            return fillValues(vals, false, false).getJsonObject();
        } catch (JSONException jx) {
            throw new AppException(R.string.error_json_write, jx);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil vals = new ContainerUtil(json);
            readFields(vals,false, false);
        } catch (AppException acx) {
            throw new AppException(R.string.error_json_load_arg, acx, new Object[]{acx.getMessage()});
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean addRowId) {
        try {
            ContainerUtil vals = new ContainerUtil(bundle);
            // The sync status is read in every case, while the row id is read only when addRowId
            // is set. A failure is only logged, and fields read before it keep their new values.
            readFields(vals, addRowId,true);
        } catch (AppException acx) {
            Log.debugWithThrowable("SyncableEntity", acx.getMessage(), acx);
        }
    }

    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void save() {
        // Follows the sync status of the owning invoice
        Invoice2 invoice = Invoice2.findById(invoiceId);
        // Mirrors the invoice's current status. For example, a WORK invoice leaves the insurance
        // WORK, and a null invoice status is passed through as null.
        updateSyncStatus(invoice.syncStatus);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_MoveVetInsurance", "move_vet_insurance_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_MoveVetInsurance", "move_vet_insurance_id");
    }

    // --- SyncableEntity Overriden

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a MoveVetInsurance. After that
        // the base class and all six fields must agree, with null matching only null.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        MoveVetInsurance that = (MoveVetInsurance) o;

        if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null) return false;
        if (moveVetInsuranceUid != null ? !moveVetInsuranceUid.equals(that.moveVetInsuranceUid) : that.moveVetInsuranceUid != null)
            return false;
        if (insuranceName != null ? !insuranceName.equals(that.insuranceName) : that.insuranceName != null)
            return false;
        if (insurancePolicyNumber != null ? !insurancePolicyNumber.equals(that.insurancePolicyNumber) : that
                .insurancePolicyNumber != null)
            return false;
        if (insuranceAmount != null ? !insuranceAmount.equals(that.insuranceAmount) : that.insuranceAmount !=
                null)
            return false;
        return insuranceFactor != null ? insuranceFactor.equals(that.insuranceFactor) : that.insuranceFactor == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, on top of the base hash.
        int result = super.hashCode();
        result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
        result = 31 * result + (moveVetInsuranceUid != null ? moveVetInsuranceUid.hashCode() : 0);
        result = 31 * result + (insuranceName != null ? insuranceName.hashCode() : 0);
        result = 31 * result + (insurancePolicyNumber != null ? insurancePolicyNumber.hashCode() : 0);
        result = 31 * result + (insuranceAmount != null ? insuranceAmount.hashCode() : 0);
        result = 31 * result + (insuranceFactor != null ? insuranceFactor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only the row id, "null" while the record is not saved.
        return String.valueOf(this.rowId);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil vals = new ContainerUtil(cursor);
        try {
            // A cursor row holds the row id and sync status, so both are read. A failure is only
            // logged and leaves the fields read before it set.
            readFields(vals, true, true);
        } catch (AppException acx) {
            Log.debugWithThrowable("SyncableEntity", acx.getMessage(), acx);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil vals, boolean addRowId, boolean addSyncStatus) {
        try {
            // JSON errors while filling are only logged; keys written before the error stay in the
            // container.
            fillValues(vals, addRowId, true);
        } catch (JSONException jx) {
            Log.debugWithThrowable("SyncableEntity", jx.getMessage(), jx);
        }
    }
}
