/*
 * Holds a partner's details copied onto an invoice and stores them in tRA_MoveSubject, keyed by
 * move_subject_id. The data moves between that table, JSON, Bundles and Cursors through one
 * readFields/writeFields pair. create copies a partner's id, name, multi-line address and oib into
 * a new record tied to an invoice. For invoices with an account payment, it also derives a
 * transaction reference from the invoice number and year. save() takes the sync status of the
 * linked invoice, or WORK when there is no invoice, while sync() marks the row SENT.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveSubject extends SyncableEntity implements Entity2 {
	
	public String uid;					
	public Long invoiceId; 				
	public Long partnerId;				
	public String name;					
	public String address;				
	public String vatNumber;			
	/**
	 * Set only by updateReferenceNumber or by loading stored data. It stays unchanged when the
	 * invoice has no account payment.
	 */
	public String transactionReferenceNumber;
	
	
	// Queries
	public static MoveSubject findByUid(String itemUid) {
		final String sql = "SELECT * FROM tRA_MoveSubject WHERE move_subject_uid = ?";
		String[] params = new String[] { itemUid };
		return Entity.queryFirst("tRA_MoveSubject",
				"move_subject_id", MoveSubject.class, sql, params);
	}
	
	/**
	 * The numeric id is put straight into the SQL text, so no parameters are bound. Only the first
	 * matching row is returned.
	 */
	public static MoveSubject findByInvoiceId(long id) {
		String stringId = String.valueOf(id);
		final String sql = "SELECT * FROM tRA_MoveSubject WHERE invoice_id = "+stringId;
		return Entity.queryFirst("tRA_MoveSubject","move_subject_id",MoveSubject.class, sql, null);
	}

	
	// Reading and writing fields
	
	private void readFields(ContainerUtil reader, boolean includeId, boolean includeSyncStatus) throws AppException {
		// includeId controls whether move_subject_id is read. Cursor loads set it, JSON loads do
		// not.
		if(includeId) rowId = reader.getLong(rowId,"move_subject_id",false);
		uid = reader.getString(uid, "move_subject_uid", false);
		invoiceId = reader.getLong(invoiceId, "invoice_id", false);
		partnerId = reader.getLong(partnerId, "partner_id", true);
		name = reader.getString(name, "name", true);
		address = reader.getString(address, "address", true);
		vatNumber = reader.getString(vatNumber, "vat_number", true);
		transactionReferenceNumber = reader.getString(transactionReferenceNumber, "transaction_reference_number", true);
		// sync_status is read as plain text and converted by SyncStatus.fromString, whereas
		// MeasureUnit uses a typed reader.
		if(includeSyncStatus) syncStatus = SyncStatus.fromString(reader.getString(null, "sync_status", false));	
	}

	private ContainerUtil writeFields(ContainerUtil writer, boolean includeId, boolean includeSyncStatus) throws JSONException {
		if(includeId) writer.put("move_subject_id", rowId);
		writer.put("move_subject_uid", uid);
		writer.put("invoice_id", invoiceId);
		writer.put("partner_id", partnerId);
		writer.put("name", name);
		writer.put("address", address);
		writer.put("vat_number", vatNumber);
		writer.put("transaction_reference_number", transactionReferenceNumber);
		if(includeSyncStatus) writer.put("sync_status", syncStatus);
		return writer;
	}
	
	/**
	 * Only invoices with an account payment get a reference. For any other invoice the existing
	 * value is kept, not cleared.
	 */
	private void updateReferenceNumber(Invoice2 invoice) {
		if (invoice.hasAccountPayment()) {
			StringBuilder builder = MoveSubject.buildReferenceBase(invoice);

			transactionReferenceNumber = builder.toString();
		}
	}
	
	
	// Entity methods
	
	@Override
	public MoveSubject get(String uid) {
		final String sql = "SELECT * FROM tRA_MoveSubject WHERE move_subject_uid = ?";
		String[] params = new String[]{uid};
		return Entity.queryFirst("tRA_MoveSubject","move_subject_id",MoveSubject.class, sql, params);
	}
	
	/**
	 * Same flow as MeasureUnit.save(SyncStatus): the row is written without its id, the status is
	 * swapped in when one is given, and the row is upserted by move_subject_id.
	 */
	public void save(SyncStatus status) {
		ContentValues container = new ContentValues();
		toContainer(container,false);
		if(status!=null) {
			container.remove("syncStatus");
			container.put("sync_status", Format.sqlEnum(status));
		}
		upsertRow("tRA_MoveSubject","move_subject_id",container);
	}
	
	
	
	@Override
	public JSONObject toJson() throws AppException {
		ContainerUtil writer;
		try {
			writer =  writeFields(new ContainerUtil(new JSONObject()),false, false);
			return writer.getJsonObject();
		} catch (JSONException e) {
			throw new AppException(R.string.error_json_creating,e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try{
			readFields(new ContainerUtil(json),false, false);
		} catch (AppException ex) {
			throw new AppException(R.string.error_json_loading,ex,ex.getMessage());
		}
	}
	
	@Override
	public void sync() {
		save(SyncStatus.SENT);
		
	}
	
	@Override
	public void delete2() {
		deleteRecord("tRA_MoveSubject", "move_subject_id");
	}

	@Override
	public void delete() {
		deleteRow("tRA_MoveSubject", "move_subject_id");
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses an exact getClass match, so an instance of a subclass never equals a MoveSubject.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		MoveSubject that = (MoveSubject) o;

		if (uid != null ? !uid.equals(that.uid) : that.uid != null)
			return false;
		if (invoiceId != null ? !invoiceId.equals(that.invoiceId) : that.invoiceId != null) return false;
		if (partnerId != null ? !partnerId.equals(that.partnerId) : that.partnerId != null) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (address != null ? !address.equals(that.address) : that.address != null) return false;
		if (vatNumber != null ? !vatNumber.equals(that.vatNumber) : that.vatNumber != null) return false;
		
		if (transactionReferenceNumber != null ? !transactionReferenceNumber.equals(that.transactionReferenceNumber) : that.transactionReferenceNumber != null) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same seven fields that equals checks, on top of the superclass hash.
		int result = super.hashCode();
		result = 31 * result + (uid != null ? uid.hashCode() : 0);
		result = 31 * result + (invoiceId != null ? invoiceId.hashCode() : 0);
		result = 31 * result + (partnerId != null ? partnerId.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (address != null ? address.hashCode() : 0);
		result = 31 * result + (vatNumber != null ? vatNumber.hashCode() : 0);
		result = 31 * result + (transactionReferenceNumber != null ? transactionReferenceNumber.hashCode() : 0);

		return result;
	}
	
	@Override
	public String toString() {
		// Fallback chain: a non-blank name first, then a non-empty vatNumber (not trimmed), then
		// the literal "Partner".
		if(name != null && !name.trim().isEmpty()) return name;
		if(vatNumber != null && !vatNumber.isEmpty()) return vatNumber;
		return "Partner";
	}
	
	
	// Methods to support SyncableEntity
	
	@Override
	protected void putToContainer(ContainerUtil writer, boolean includeId, boolean includeSyncStatus) {
		try {
			// Errors are logged under the MoveSubject tag and are not rethrown.
			writeFields(writer, includeId, true); 
		} catch (JSONException e) {
			Log.debugWithThrowable("MoveSubject",e.getMessage(),e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean includeId) {
		try {
			readFields(new ContainerUtil(bundle), includeId, true);	
		} catch (AppException ex) {
			Log.debugWithThrowable("MoveSubject",ex.getMessage(),ex);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil reader = new ContainerUtil(cursor);
		try {
			readFields(reader,true, true);
		} catch (AppException ex) {
			Log.debugWithThrowable("MoveSubject",ex.getMessage(),ex);
		}
	}

	@Override
	public void save() {
		// The invoice is fetched again on every save, so the stored status follows the invoice's
		// current syncStatus at the time of saving.
		if(this.invoiceId!=null) {
			Invoice2 invoice = Invoice2.findById(this.invoiceId);
			save(invoice.syncStatus);
		} else {
			save(SyncStatus.WORK);
		}
	}
	
	
	// "00 " followed by the zero-padded invoice number and the invoice year
	public static StringBuilder buildReferenceBase(Invoice2 invoice) {
		StringBuilder builder = new StringBuilder();
		builder.append("00 ");
		// %05d pads to at least five digits without cutting longer numbers. Invoice number 42
		// gives "00 00042", while 123456 gives "00 123456". The year is then appended with no
		// separator.
		builder.append(String.format(Locale.US, "%05d", invoice.invoiceNum));
		// Calendar.getInstance uses the default time zone, so the year is taken from invoiceDate
		// as seen in that zone.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(invoice.invoiceDate);
		builder.append(calendar.get(Calendar.YEAR));
		return builder;
	}

	public static MoveSubject create(Invoice2 invoice, Partner partner) {
		// Returns null unless both the invoice and the partner are given.
		if (invoice!=null && partner!=null) {
			MoveSubject m = new MoveSubject();
			m.uid = Format.getNewUid();
			// The invoice id comes through getOrCreateId before any partner data is copied.
			m.invoiceId = invoice.getOrCreateId();
			m.copyFromPartner(partner);
			// Runs after copyFromPartner and reads only the invoice, so its result does not depend
			// on the partner.
			m.updateReferenceNumber(invoice);
			return m;
		} else {
			return null;
		}		
	}
		
	/**
	 * Builds a multi-line address from the partner's parts. For example, street S, number N, zip Z
	 * and town T give "S N\nZ T", and a region adds a further "\nR".
	 */
	public void copyFromPartner(Partner partner) {
		partnerId = partner.rowId;
		name = partner.name;
		StringBuilder b = new StringBuilder();
		
		if (partner.street != null) {
			b.append(partner.street);
			// streetNum is used only when street is present; a number without a street is dropped.
			if (partner.streetNum != null) {
				b.append(" ");
				b.append(partner.streetNum);
			}
		}

		if (partner.town != null) {
			// zipCode is used only together with a town. Each part after the street starts with
			// "\n", so with no street the address begins with a line break.
			if (partner.zipCode != null) {
				b.append("\n");
				b.append(partner.zipCode);
				b.append(" ");
				b.append(partner.town);
			} else {
				b.append("\n");
				b.append(partner.town);
			}
		}

		if (partner.region != null) {
			b.append("\n");
			b.append(partner.region);
		}

		// With no address parts at all, the field becomes null rather than an empty string.
		if (b.length() > 0) {
			address = b.toString();
		} else {
			address = null;
		}
		
		vatNumber = partner.oib;		
	}
	
	/**
	 * Reloads the invoice by invoiceId and recomputes the reference in memory only. The caller has
	 * to save afterwards to store it.
	 */
	public void refreshReferenceNumber() {
		Invoice2 invoice = Invoice2.findById(invoiceId);
		updateReferenceNumber(invoice);
	}
	
}
