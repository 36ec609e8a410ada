/*
 * Holds one tax line of an invoice (its base and tax amounts and the ids of its invoice and tax)
 * and maps it to the tRA_MoveTax table, to JSON and from cursors. fillValues writes the fields
 * under their column names and readFields reads them back, and every public mapper goes through
 * that pair. save derives the sync status from the owning invoice's type and its delivered or paid
 * flag, and sync marks the row SENT. Both write the row through updateSyncStatus and the inherited
 * upsert helper. The referenced tax entity is loaded on first use and cached.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class InvoiceTax extends SyncableEntity implements Entity2 {

    public String invoiceTaxUid;
    public Long invoiceId;
    public Long taxId;
    public Money baseAmount;
    public Money taxAmount;
    /**
     * Cache behind getTax, trusted only while its rowId equals taxId; it is never written to the
     * table or JSON.
     */
    private TaxEntity tax;

    public InvoiceTax() {
        super();
    }

    /**
     * Copies the column fields and the sync status, but not rowId or the cached tax; the Money
     * references are shared with the source, not duplicated.
     */
    public InvoiceTax(InvoiceTax other) {
        super();
        invoiceTaxUid = other.invoiceTaxUid;
        invoiceId = other.invoiceId;
        taxId = other.taxId;
        baseAmount = other.baseAmount;
        taxAmount = other.taxAmount;
        syncStatus = other.syncStatus;
    }

    /**
     * Writes each field under its column name, adding the row id and sync status only when asked,
     * so JSON output (both false) carries neither. Returns the same container so toJson can chain
     * getJsonObject.
     */
    private ContainerUtil fillValues(final ContainerUtil vals,
                                     boolean addRowId,
                                     final boolean addSyncStatus) throws JSONException {
        if (addRowId) {
            vals.put("invoice_tax_id", rowId);
        }
        vals.put("invoice_tax_uid", invoiceTaxUid);
        vals.put("invoice_id", invoiceId);
        vals.put("tax_id", taxId);
        vals.put("base_amount", baseAmount);
        vals.put("tax_amount", taxAmount);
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
            this.rowId = vals.getLong(this.rowId, "invoice_tax_id", false);
        }
        this.invoiceTaxUid = vals.getString(this.invoiceTaxUid, "invoice_tax_uid", false);
        this.invoiceId = vals.getLong(this.invoiceId, "invoice_id", false);
        this.taxId = vals.getLong(this.taxId, "tax_id", false);
        this.baseAmount = vals.getBDecimal(this.baseAmount, "base_amount", false);
        this.taxAmount = vals.getBDecimal(this.taxAmount, "tax_amount", false);
        if (findSyncStatus) {
            this.syncStatus = SyncStatus.fromCode(vals.getString(null, "sync_status", false));
        }
    }

    @Override
    public InvoiceTax get(String uuid) {
        String sql = "SELECT * FROM tRA_MoveTax WHERE invoice_tax_uid = ?";
        String[] args = {uuid};
        // The uid goes in as a bound argument, and queryFirst maps the first matching row to an
        // InvoiceTax.
        return queryFirst("tRA_MoveTax", "invoice_tax_id", InvoiceTax.class, sql, args);
    }

    public static ArrayList<InvoiceTax> listByInvoice(long invoiceId) {
        String invoiceIdStr = String.valueOf(invoiceId);
        // The id is a long, so the concatenated text is only digits and the query needs no bound
        // arguments.
        String sql = "SELECT * FROM tRA_MoveTax WHERE invoice_id = " + invoiceIdStr;
        return queryList("tRA_MoveTax", "invoice_tax_id", InvoiceTax.class, sql, null);
    }

    public TaxEntity getTax() {
        // Reloads when nothing is cached or taxId changed since the last load. For example, a
        // cached tax with rowId 5 and taxId now 7 calls findById(7). A null taxId replaces the
        // cache with null.
        if (tax==null || !tax.rowId.equals(taxId)) {
            tax = taxId==null ? null : TaxEntity.findById(taxId);
        }
        return tax;
    }

    public void updateSyncStatus(SyncStatus status) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        // With a null status the container keeps the value built from the current field; otherwise
        // the given status is written in its SQL form as sync_status.
        if (status != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_MoveTax", "invoice_tax_id", values);
    }

    @Override
    public JSONObject toJson() throws AppException{
        try {
            ContainerUtil vals = new ContainerUtil(new JSONObject());
            // No row id and no sync status go into the JSON.
            return fillValues(vals, false, false).getJsonObject();
        } catch (JSONException jx) {
            throw new AppException(R.string.error_json_write, jx);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil vals = new ContainerUtil(json);
            // Row id and sync status are left untouched, so loading JSON into a stored entity
            // keeps its identity and status.
            readFields(vals,false, false);
        } catch (AppException acx) {
            throw new AppException(R.string.error_json_load_arg, acx, new Object[]{acx.getMessage()});
        }
    }

    @Override
    public void sync() {
        updateSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void save() {
        // Ready once the invoice is delivered or paid, depending on its type
        Invoice2 invoice = Invoice2.findById(invoiceId);
        // && binds tighter than ||, so each line pairs one type with its flag. Incoming invoices
        // and incoming returns become READY once delivered, and INVOICE and VKR once paid. Any
        // other case stays WORK, for example an INVOICE that is delivered but unpaid.
        if (invoice.invoiceType == InvoiceType.INCOMING_INVOICE && invoice.delivered ||
                invoice.invoiceType == InvoiceType.INCOMING_RETURN && invoice.delivered ||
                invoice.invoiceType == InvoiceType.INVOICE && invoice.paid ||
                invoice.invoiceType == InvoiceType.VKR && invoice.paid) {
            updateSyncStatus(SyncStatus.READY);
        } else {
            updateSyncStatus(SyncStatus.WORK);
        }
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_MoveTax", "invoice_tax_id");
    }

    @Override
    public void delete() {
        deleteRow("tRA_MoveTax", "invoice_tax_id");
    }

    // --- SyncableEntity Overriden

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals( Object obj ) {
        if (this == obj) {
            return true;
        }
        // The base class is compared first, then each of the five column fields, with null
        // matching only null; the cached tax is ignored.
        if (!super.equals(obj)) {
            return false;
        }
        if ( !(obj instanceof InvoiceTax) ) return false;
        InvoiceTax other = (InvoiceTax) obj;
        if (baseAmount == null) {
            if (other.baseAmount != null) {
                return false;
            }
        } else if (!baseAmount.equals(other.baseAmount)) {
            return false;
        }
        if (invoiceId == null) {
            if (other.invoiceId != null) {
                return false;
            }
        } else if (!invoiceId.equals(other.invoiceId)) {
            return false;
        }
        if (invoiceTaxUid == null) {
            if (other.invoiceTaxUid != null) {
                return false;
            }
        } else if (!invoiceTaxUid.equals(other.invoiceTaxUid)) {
            return false;
        }
        if (taxAmount == null) {
            if (other.taxAmount != null) {
                return false;
            }
        } else if (!taxAmount.equals(other.taxAmount)) {
            return false;
        }
        if (taxId == null) {
            return other.taxId == null;
        } else return taxId.equals(other.taxId);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Hashes the same fields that equals compares, on top of the base hash, so equal objects
        // get equal hashes.
        int result = super.hashCode();
        result = prime * result + ((baseAmount == null) ? 0 : baseAmount.hashCode());
        result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
        result = prime * result + ((invoiceTaxUid == null) ? 0 : invoiceTaxUid.hashCode());
        result = prime * result + ((taxAmount == null) ? 0 : taxAmount.hashCode());
        result = prime * result + ((taxId == null) ? 0 : taxId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "InvoiceTax invoice_id=" + invoiceId +
                ", tax_id=" + taxId +
                ", base=" + baseAmount +
                ", tax=" + taxAmount;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil vals = new ContainerUtil(cursor);
        try {
            // A cursor row holds the row id and sync status, so both are read. A failure is only
            // logged, and fields read before it keep their new values.
            readFields(vals, true, true);
        } catch (AppException acx) {
            Log.debugWithThrowable("SyncableEntity", acx.getMessage(), acx);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil vals, boolean addRowId, boolean addSyncStatus) {
        try {
            fillValues(vals, addRowId, true);
        } catch (JSONException jx) {
            Log.debugWithThrowable("SyncableEntity", jx.getMessage(), jx);
        }
    }
}
