/*
 * Keeps per-invoice, per-tax-rate base and tax subtotals in tRA_MoveTax and tracks a sync status
 * for each row. ContainerUtil carries every conversion: loadData and saveData share their keys for
 * database rows and JSON, while the isEntity flag confines sync_status to the database side. save
 * picks READY or WORK from the owning Invoice's type and its delivered or paid flag. saveJson
 * stores rows as SENT, and markSent and queryBySyncStatus let callers move rows through the sync
 * states.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of the amounts from invoice items, grouped by {@link Invoice} and {@link Tax}.
 */
public class InvoiceTax extends SyncableEntity implements IJsonifiable {

    /**
     * Table this entity maps to; ID is its primary key column, used as both a container key and
     * the key for _get, _save and _delete.
     */
    public static final String TABLE = "tRA_MoveTax";
    public static final String ID = "invoice_tax_id";
    
    /**
     * Unique identifier to match objects on the server.
     */
    public String invoice_tax_uid;
    /**
     * Reference to the invoice to which this net value belongs.
     */
    public Long invoice_id;
    /**
     * Reference to the tax VAT rate applying to the net amount.
     */
    public Long tax_id;
    /**
     * Net subtotal, i.e. excluding any VAT taxes.
     */
    public BDecimal base_amount;
    /**
     * Subtotal of this tax.
     */
    public BDecimal tax_amount;

    /**
     * Reference to the tax.
     */
    private Tax _tax;

    /** Creates an empty InvoiceTax. */
    public InvoiceTax() {
    	// no-op
    }

    /** Copy constructor. */
    public InvoiceTax(InvoiceTax o) {
        // Copies sync_status but neither id nor the cached _tax, so getTax on the copy looks the
        // tax up again.
        invoice_tax_uid = o.invoice_tax_uid;
    	invoice_id = o.invoice_id;
        tax_id = o.tax_id;
        base_amount = o.base_amount;
        tax_amount = o.tax_amount;
        sync_status = o.sync_status;
    }

    public static InvoiceTax get(long id) {
    	return _get(TABLE, ID, InvoiceTax.class, id);
    }
    
    @Override
	public InvoiceTax get(String uid) {
        // Finds a row by its server uid using a bound parameter, then casts the result of
        // _queryFirst back to InvoiceTax.
        return (InvoiceTax) _queryFirst(TABLE, ID, InvoiceTax.class,
        		"SELECT * FROM " + TABLE + " WHERE " + "invoice_tax_uid" + " = ?", new String[] {uid});
	}

    /**
     * isEntity gates sync_status. Cursor loads pass true and JSON loads pass false, so loading
     * from JSON never changes the local sync_status.
     */
    private void loadData(ContainerUtil cu, boolean withId, boolean isEntity) throws PantheonError {
    	if (withId) id = cu.getLong(id, ID, false);
    	invoice_tax_uid  = cu.getString (invoice_tax_uid,  "invoice_tax_uid",  false);
    	invoice_id       = cu.getLong   (invoice_id,       "invoice_id",       false);
    	tax_id           = cu.getLong   (tax_id,           "tax_id",           false);
    	base_amount      = cu.getBDecimal(base_amount,     "base_amount",      false);
    	tax_amount       = cu.getBDecimal(tax_amount,      "tax_amount",       false);
    	// sync_status is read with a null fallback and decoded by SyncStatus.fromCode, instead of
    	// starting from the current field value as the other fields do.
    	if (isEntity) sync_status = SyncStatus.fromCode(cu.getString(null,     "sync_status",      false));
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean isEntity) throws JSONException {
    	if (withId) cu.put(ID, id);
    	cu.put("invoice_tax_uid",  invoice_tax_uid);
    	cu.put("invoice_id",       invoice_id);
    	cu.put("tax_id",           tax_id);
    	cu.put("base_amount",      base_amount);
    	cu.put("tax_amount",       tax_amount);
    	// JSON output leaves sync_status out, because putToJson passes false for isEntity.
    	if (isEntity) cu.put("sync_status", sync_status);
    	return cu;
    }

    @Override
	public void loadFromCursor(Cursor cr) {
    	ContainerUtil cu = new ContainerUtil(cr);
    	try {
        	loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean isEntity) {
    	try {
    		// The isEntity argument is ignored and true is passed, so database values always
    		// include sync_status, which save(SyncStatus) can then replace.
    		saveData(cu, withId, true);
    	} catch (JSONException e) {
    		Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
    	}
    }

	@Override
	public void loadFromJson(JSONObject jo) throws PantheonError {
		try {
			// A JSON load never sets the id. A failure is rewrapped with the cloud load message
			// plus the original message.
			loadData(new ContainerUtil(jo), false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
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
    public void markSent() {
    	// Flags this row as sent through baseMarkSent, using this table and key.
    	baseMarkSent(TABLE, ID);
    }
	

	// Taxes of a delivered incoming or a paid outgoing invoice are saved as READY
    @Override
    public void save() {
        // For example, an INVOICE with is_paid false, or an INCOMING_INVOICE that is not yet
        // delivered, is saved as WORK. Any invoice type not listed here always gets WORK.
        Invoice inv = Invoice.get(invoice_id);
        if ((inv.invoice_type == InvoiceType.INCOMING_INVOICE && inv.is_delivered) ||
            (inv.invoice_type == InvoiceType.INCOMING_RETURN  && inv.is_delivered) ||
            (inv.invoice_type == InvoiceType.INVOICE          && inv.is_paid     ) || 
            (inv.invoice_type == InvoiceType.VKR              && inv.is_paid     )) save(SyncStatus.READY); else save(SyncStatus.WORK);
    }
    
    public void save(SyncStatus syncstatus) {
    	ContentValues cv = new ContentValues();
    	putContentValues(cv, false);
    	// A non-null status replaces the sync_status value taken from the field; a null status
    	// keeps the field's own value.
    	if (syncstatus != null) {
    		cv.remove("syncStatus");
    		// Format.sqlEnum gives the same encoding that queryBySyncStatus binds, so saved rows
    		// match later status queries.
    		cv.put("sync_status", Format.sqlEnum(syncstatus));
    	}
    	_save(TABLE, ID, cv);
	}

	@Override
	public void saveJson() {
    	// Rows saved this way are marked SENT directly, skipping the READY/WORK choice that save()
    	// makes from the invoice.
    	save(SyncStatus.SENT);
	}
	
    @Override
    public void delete() {
    	_delete(TABLE, ID);
	}
    
    public static ArrayList<InvoiceTax> query() {
        return _queryAll(TABLE, ID, InvoiceTax.class,
        		"SELECT * FROM " + TABLE, null);
    }

    public static ArrayList<InvoiceTax> queryBySyncStatus(SyncStatus syncStatus) {
        return _queryAll(TABLE, ID, InvoiceTax.class,
        		"SELECT * FROM " + TABLE + " WHERE " + "sync_status" + " = ?", new String[] {Format.sqlEnum(syncStatus)});
    }

    public static ArrayList<InvoiceTax> queryInvoiceTaxesForInvoice(long invoiceId) {
        // invoiceId is appended as a decimal literal; for example, 7 gives "... WHERE invoice_id =
        // 7" with no selection arguments.
        return _queryAll(TABLE, ID, InvoiceTax.class,
        		"SELECT * FROM " + TABLE + " WHERE " + "invoice_id = " + String.valueOf(invoiceId), null);
    }

    /**
     * Returns the tax VAT rate applying to the base amount of this object.
     */
    public Tax getTax() {
        // Reloads the cached Tax only when nothing is cached or tax_id has changed; for example,
        // switching tax_id from 3 to 5 triggers Tax.get(5). A null tax_id sets the cache to null.
        if (_tax == null || !_tax.id.equals(tax_id)) _tax = tax_id == null ? null : Tax.get(tax_id);
        return _tax;
    }

    @Override
	public String toString() {
		return "InvoiceTax invoice_id=" + invoice_id + ", tax_id=" + tax_id + ", base=" + base_amount + ", tax=" + tax_amount;
	}

	@Override
	public int hashCode() {
        final int PRIME = 31;
        // Folds fields with multiplier 31, as the payment entity does. sync_status and the cached
        // tax are left out of both hashCode and equals.
        int result = super.hashCode();
        result = PRIME * result + ((base_amount == null) ? 0 : base_amount.hashCode());
        result = PRIME * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = PRIME * result + ((invoice_tax_uid == null) ? 0 : invoice_tax_uid.hashCode());
        result = PRIME * result + ((tax_amount == null) ? 0 : tax_amount.hashCode());
        result = PRIME * result + ((tax_id == null) ? 0 : tax_id.hashCode());
        return result;
	}

	@Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        // instanceof accepts subclasses here, unlike the exact class check in
        // InvoicePaymentType.equals.
        if (!(obj instanceof InvoiceTax)) return false;
        InvoiceTax other = (InvoiceTax) obj;
        if (base_amount == null) {
            if (other.base_amount != null) return false;
        } else if (!base_amount.equals(other.base_amount)) return false;
        if (invoice_id == null) {
            if (other.invoice_id != null) return false;
        } else if (!invoice_id.equals(other.invoice_id)) return false;
        if (invoice_tax_uid == null) {
            if (other.invoice_tax_uid != null) return false;
        } else if (!invoice_tax_uid.equals(other.invoice_tax_uid)) return false;
        if (tax_amount == null) {
            if (other.tax_amount != null) return false;
        } else if (!tax_amount.equals(other.tax_amount)) return false;
        if (tax_id == null) {
            if (other.tax_id != null) return false;
        } else if (!tax_id.equals(other.tax_id)) return false;
        return true;
	}
}
