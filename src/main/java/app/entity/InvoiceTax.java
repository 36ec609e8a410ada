/*
 * Maps one tax line of an invoice, a row of tRA_MoveTax keyed by invoice_tax_id, and matches cloud
 * rows through invoice_tax_uid and a sync_status column. Rows come in through loadFromCursor or
 * fromJson and go out through writeTo or toJson, all built on readFields and writeFields. save
 * reads the owning invoice to choose READY or WORK, markSent later stores SENT, and both go
 * through saveWithStatus. getTax turns taxId into a Tax and keeps it for later calls.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

public class InvoiceTax extends SyncableEntity implements CloudSyncable {

	public Long invoiceId;
	public Long taxId;
	public Money baseAmount;
	public Money taxAmount;
	/**
	 * Sync identifier that findByUid uses to match an incoming cloud row to the local one.
	 */
	public String invoiceTaxUid;

	/** Cached result of {@link #getTax()} */
	private Tax cachedTax;

	public InvoiceTax() {
	}

    /**
     * Copies the uid and sync status but not entityId or the cached Tax, so the copy still matches
     * the same cloud row in findByUid and getTax reloads on first use.
     */
    public InvoiceTax(InvoiceTax src) {
        this.invoiceTaxUid = src.invoiceTaxUid;
        this.invoiceId = src.invoiceId;
        this.taxId = src.taxId;
        this.baseAmount = src.baseAmount;
        this.taxAmount = src.taxAmount;
        this.syncStatus = src.syncStatus;
    }

    public static ArrayList<InvoiceTax> findByInvoice(long invoiceId) {
    	String invoiceIdStr = String.valueOf(invoiceId);
        return queryList("tRA_MoveTax", "invoice_tax_id", InvoiceTax.class, "SELECT * FROM tRA_MoveTax WHERE invoice_id = " + invoiceIdStr, null);
    }

    /**
     * readFlags controls only sync_status; fromJson passes false, so a status arriving from the
     * cloud never replaces the local one. The status code is read with a null default and decoded
     * by SyncStatus.fromCode.
     */
    private void readFields(ParamContainer ps, boolean readId, boolean readFlags) throws AppException {
        if (readId) {
            entityId = ps.getLong(entityId, "invoice_tax_id", false);
        }

        invoiceTaxUid = ps.getString(invoiceTaxUid, "invoice_tax_uid", false);

        invoiceId = ps.getLong(invoiceId, "invoice_id", false);
        taxId = ps.getLong(taxId, "tax_id", false);

        baseAmount = ps.getDecimal(baseAmount, "base_amount", false);
        taxAmount = ps.getDecimal(taxAmount, "tax_amount", false);

        if (readFlags) {
            String syncStatusCode = ps.getString(null, "sync_status", false);
            syncStatus = SyncStatus.fromCode(syncStatusCode);
        }
    }

    /**
     * saveFlags controls only sync_status, which toJson leaves out by passing false.
     */
    private ParamContainer writeFields(ParamContainer ps, boolean saveId, boolean saveFlags) throws JSONException {
        if (saveId) {
            ps.putValue("invoice_tax_id", entityId);
        }

        ps.putValue("invoice_tax_uid", invoiceTaxUid);

        ps.putValue("invoice_id", invoiceId);
        ps.putValue("tax_id", taxId);

        ps.putValue("base_amount", baseAmount);
        ps.putValue("tax_amount", taxAmount);

        if (saveFlags) {
            ps.putValue("sync_status", syncStatus);
        }
        return ps;
    }

    /**
     * Reloads when nothing is cached or the cached Tax has another id, so changing taxId is enough
     * to refresh. Example: with tax 5 cached and taxId set to 7, one findById(7) runs and later
     * calls reuse it; a null taxId gives null.
     */
    public Tax getTax() {
		if (cachedTax == null || !(cachedTax.entityId.equals(taxId))) {
			cachedTax = taxId == null ? null : Tax.findById(taxId);
		}
		return cachedTax;
	}

    @Override
    protected void writeTo(ParamContainer ps, boolean saveId, boolean saveFlags) {
        try {
            writeFields(ps, saveId, saveFlags);
        } catch (JSONException jex) {
            Log.errorWithThrowable("SyncableEntity", jex.getMessage(), jex);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ParamContainer ps = new ParamContainer(c);
        try {
            readFields(ps, true, true);
        } catch (AppException ex) {
            Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
	public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    /**
     * Loads the parent invoice by invoiceId on every save. Since && binds tighter than ||, the row
     * is READY when an incoming invoice or incoming return is delivered, or an INVOICE or VKR is
     * paid; every other type or state gives WORK. Example: an INVOICE with paid false is saved as
     * WORK.
     */
    @Override
    public void save() {
        Invoice2 invoice =  Invoice2.findById(invoiceId);
        InvoiceType type = invoice.type;

        // ready once the invoice is paid, or delivered for incoming documents
        if (type == InvoiceType.INCOMING_INVOICE && invoice.delivered
                || type == InvoiceType.INCOMING_RETURN && invoice.delivered
                || type == InvoiceType.INVOICE && invoice.paid
                || type == InvoiceType.VKR && invoice.paid) {
            saveWithStatus(SyncStatus.READY);
        } else {
            saveWithStatus(SyncStatus.WORK);
        }
    }

    /**
     * Builds the values without the id, then drops any syncStatus entry and writes the status code
     * under sync_status; with a null status the values go to saveRow unchanged.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putToValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", FormatUtil.documentStateToCode(syncStatus));
        }
        saveRow("tRA_MoveTax", "invoice_tax_id", values);
    }
    
    @Override
    public InvoiceTax findByUid(String syncUid) {
        return queryFirst("tRA_MoveTax", "invoice_tax_id", InvoiceTax.class, "SELECT * FROM tRA_MoveTax WHERE invoice_tax_uid = ?", new String[] { syncUid });
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer ps = new ParamContainer(new JSONObject());
            writeFields(ps, false, false);
            return ps.getJson();
        } catch (JSONException jex) {
            throw new AppException(R.string.error_cloud_entity_save, jex);
        }
    }

    /**
     * Any AppException is wrapped in one that passes its message as an argument of the load error
     * string.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            readFields(new ParamContainer(json), false, false);
        } catch (AppException ex) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[] { ex.getMessage() });
        }
    }

    @Override
    public void remove() {
        deleteRecord("tRA_MoveTax", "invoice_tax_id");
    }

    @Override
    public void delete() {
    	deleteRow("tRA_MoveTax", "invoice_tax_id");
	}

    /**
     * Checks super.equals and then five data fields; syncStatus is not compared, so rows that
     * differ only in status are equal, and instanceof lets a subclass instance match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (!(obj instanceof InvoiceTax)) return false;
        InvoiceTax other = (InvoiceTax) obj;
        if (baseAmount == null) {
            if (other.baseAmount != null) return false;
        } else if (!baseAmount.equals(other.baseAmount)) return false;
        if (invoiceId == null) {
            if (other.invoiceId != null) return false;
        } else if (!invoiceId.equals(other.invoiceId)) return false;
        if (invoiceTaxUid == null) {
            if (other.invoiceTaxUid != null) return false;
        } else if (!invoiceTaxUid.equals(other.invoiceTaxUid)) return false;
        if (taxAmount == null) {
            if (other.taxAmount != null) return false;
        } else if (!taxAmount.equals(other.taxAmount)) return false;
        if (taxId == null) {
            if (other.taxId != null) return false;
        } else if (!taxId.equals(other.taxId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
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
        return "InvoiceTax invoice_id=" + invoiceId + ", tax_id=" + taxId + ", base=" + baseAmount + ", tax=" + taxAmount;
    }
}
