/*
 * Stores the insurance record attached to one invoice (name, policy number, amount and factor) in
 * tRA_MoveVetInsurance and moves it between the local database, JSON, Bundles and sync parameters.
 * Every format goes through one pair of helpers, writeFields and readFields, over a
 * ParamContainer; the flags decide whether the row id and the sync status are included.
 * saveWithStatus writes the row under a given sync status. markReady copies that status from the
 * owning invoice. updateStatus decides whether the record is deleted or saved.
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

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Osiguranje vezano uz racun.
 */
public class MoveVetInsurance extends SyncableEntity implements CloudEntity {
	/**
	 * Vrati objekt za ID racuna koji je primljen.
	 * @param invoiceId vrijednost IDa racuna
	 * @return objekt koji predstavlja osiguranje racuna
	 */
	public static MoveVetInsurance findByInvoiceId(long invoiceId) {
		// Returns only the first matching row; the invoice id is bound as a string parameter.
		return (MoveVetInsurance) queryFirst(
			"tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class,
			"SELECT * FROM tRA_MoveVetInsurance WHERE invoice_id = ?",
			new String[] { String.valueOf(invoiceId) });
	}

	public static ArrayList<MoveVetInsurance> listBySyncStatus(SyncStatus syncStatus) {
		// The enum is turned into its stored code with documentStateToCode, the same conversion
		// saveWithStatus uses, so the query matches what was written.
		return queryList(
			"tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class,
			"SELECT * FROM tRA_MoveVetInsurance WHERE sync_status = ?",
			new String[] {FormatUtil.documentStateToCode(syncStatus)});
	}

	public Long invoiceId;

	public String insuranceName;

	public String insurancePolicyNumber;

	public Money insuranceAmount;

	public Money insuranceFactor;

	private String moveVetInsuranceUid;
	
	/**
	 * Leaves every field null; readFields is what fills them.
	 */
	public MoveVetInsurance(){};

	// dodatno
	public MoveVetInsurance(long invoiceId) {
		super();
		// A fresh uid is generated here; findByUid looks records up by it.
		this.moveVetInsuranceUid = FormatUtil.newUuid();
		// Amount and factor start at zero, and updateStatus deletes a record whose amount and
		// factor are both still zero.
		this.insuranceAmount = Money.ZERO;
		this.insuranceFactor = Money.ZERO;
		this.invoiceId = invoiceId;
	}

	@Override
	public String toString() {
		// Returns "null" while entityId is still null.
		return String.valueOf(this.entityId);
	}

	/**
	 * The parameter named reader is the target being written. toJson passes false for both flags,
	 * so JSON never carries the row id or the sync status. writeToSync always passes true for
	 * writeSync.
	 */
	private ParamContainer writeFields(ParamContainer reader, boolean writeId, boolean writeSync) throws JSONException {

		if (writeId)
			reader.putValue ("move_vet_insurance_id", entityId);
		reader.putValue ("move_vet_insurance_uid", moveVetInsuranceUid         );
		reader.putValue ("invoice_id", invoiceId                 );
		reader.putValue ("insurance_name", insuranceName               );
		reader.putValue ("insurance_policy_number", insurancePolicyNumber      );
		reader.putValue ("insurance_amount", insuranceAmount               );
		reader.putValue ("insurance_factor", insuranceFactor               );
		if (writeSync)
			reader.putValue ("sync_status", syncStatus                  );

		return reader;
	}

	/**
	 * Each getter receives the field's current value along with the key. The boolean is true for
	 * the name, policy number, amount and factor, and false for the uid and both ids.
	 */
	private void readFields(ParamContainer reader, boolean readId, boolean readSync) throws AppException {

		if (readId)
			entityId = reader.getLong(entityId, "move_vet_insurance_id", false         );
		moveVetInsuranceUid = reader.getString(moveVetInsuranceUid, "move_vet_insurance_uid",  false);
		invoiceId = reader.getLong(invoiceId, "invoice_id", false         );
		insuranceName = reader.getString(insuranceName, "insurance_name", true);
		insurancePolicyNumber = reader.getString(insurancePolicyNumber, "insurance_policy_number",             true);
		insuranceAmount = reader.getDecimal(insuranceAmount, "insurance_amount", true);
		insuranceFactor = reader.getDecimal(insuranceFactor, "insurance_factor", true);

		// The sync status is read with null as its prior value and decoded from its stored code
		// with SyncStatus.fromCode.
		if (readSync)
			syncStatus = SyncStatus.fromCode(reader.getString(null, "sync_status", false));
	}

	/**
	 * The field is set before the values are built. The status code is placed under the
	 * sync_status key only when status is non-null; with null, the ContentValues go to saveRow
	 * exactly as putToValues built them.
	 */
	public void saveWithStatus(SyncStatus status) {
		syncStatus = status;
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (status != null) {
			values.remove("syncStatus");
			values.put("sync_status", FormatUtil.documentStateToCode(status));
		}
		saveRow("tRA_MoveVetInsurance", "move_vet_insurance_id", values);
	}
	
	@Override
	public void markReady() {
		// The record takes whatever sync status the invoice currently has, found by invoiceId.
		Invoice invoice = Invoice.findById(invoiceId);
		saveWithStatus(invoice.syncStatus);
	}
	
	public void updateStatus() {
		// Deletes when factor and amount both equal zero, or when the invoice is canceled and the
		// amount is below zero; otherwise saves. The invoice is looked up only if the first test
		// fails. Example: amount -5 and factor 1 on a canceled invoice leads to deletion; the same
		// values on an invoice that is not canceled lead to a save.
		if (this.insuranceFactor != null && this.insuranceFactor.equalTo(Money.ZERO) && this.insuranceAmount != null && this.insuranceAmount.equalTo(Money.ZERO))	deleteInTransaction();
		else if(( Invoice.findById(this.invoiceId).canceled) && (  this.insuranceAmount != null && this.insuranceAmount.lessThan(Money.ZERO) ))	 deleteInTransaction();
		else saveInTransaction();
	}
	
	@Override
	public MoveVetInsurance findByUid(String invoiceUid) {
		return (MoveVetInsurance) queryFirst(
			"tRA_MoveVetInsurance", "move_vet_insurance_id", MoveVetInsurance.class,
			"SELECT * FROM tRA_MoveVetInsurance WHERE move_vet_insurance_uid = ?",
			new String[] {invoiceUid});
	}
	
	@Override
	public JSONObject toJson() throws AppException {
		try {
			// A JSONException while filling the object is rethrown as an AppException with the
			// cloud save message.
			return writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException ex) {
			throw new AppException(R.string.error_cloud_entity_save, ex);
		}
	}
	
	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// The AppException is wrapped again, and the inner message is passed as the format
			// argument.
			readFields(new ParamContainer(json), false, false);
		} catch (AppException ex) {
			throw new AppException(R.string.error_cloud_entity_load_arg, ex,
				ex.getMessage());
		}
	}
	
	@Override
	protected void writeToSync(ParamContainer params, boolean writeId, boolean isNew) {
		try {
			writeFields(params, writeId, true);
		} catch (JSONException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}

	@Override
	public void fromBundle(Bundle params, boolean load_id) {
			try {
				readFields (new ParamContainer(params), load_id, true );
			} catch (AppException ex) {
				Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
			}
	}
	
	@Override
	public void fromCursor(Cursor cursor) {
		// A cursor row always supplies both the id and the sync status. Read errors are logged,
		// not rethrown.
		ParamContainer reader = new ParamContainer(cursor);
		try {
			readFields (reader, true, true);
		} catch (AppException ex) {
			Log.errorWithThrowable("SyncableEntity", ex.getMessage(), ex);
		}
	}
	
	@Override
	public void markSent() {
		saveWithStatus(SyncStatus.SENT);
	}
	
	@Override
	public void deleteEntity() {
		deleteRecord("tRA_MoveVetInsurance", "move_vet_insurance_id");
	}
	
	@Override
	public void deleteLocal() {
		deleteRow("tRA_MoveVetInsurance", "move_vet_insurance_id");
	}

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
		MoveVetInsurance other = (MoveVetInsurance) obj;
		if (this.invoiceId == null) {
			if (other.invoiceId != null)
				return false;
		} else if (!this.invoiceId.equals(other.invoiceId))
			return false;
		if (this.moveVetInsuranceUid == null) {
			if (other.moveVetInsuranceUid != null)
				return false;
		} else if (!this.moveVetInsuranceUid.equals(other.moveVetInsuranceUid))
			return false;
		if (this.insuranceName == null) {
			if (other.insuranceName != null)
				return false;
		} else if (!this.insuranceName.equals(other.insuranceName))
			return false;
		if (this.insurancePolicyNumber == null) {
			if (other.insurancePolicyNumber != null)
				return false;
		} else if (!this.insurancePolicyNumber.equals(other.insurancePolicyNumber))
			return false;
		if (this.insuranceAmount == null) {
			if (other.insuranceAmount != null)
				return false;
		} else if (!this.insuranceAmount.equals(other.insuranceAmount))
			return false;
		if (this.insuranceFactor == null) {
			if (other.insuranceFactor != null)
				return false;
		} else if (!this.insuranceFactor.equals(other.insuranceFactor))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((this.invoiceId == null) ? 0 : this.invoiceId.hashCode());
		result = prime * result + ((this.moveVetInsuranceUid == null) ? 0 : this.moveVetInsuranceUid.hashCode());
		result = prime * result + ((this.insuranceName == null) ? 0 : this.insuranceName.hashCode());
		result = prime * result + ((this.insurancePolicyNumber == null) ? 0 : this.insurancePolicyNumber.hashCode());
		result = prime * result + ((this.insuranceAmount == null) ? 0 : this.insuranceAmount.hashCode());
		result = prime * result + ((this.insuranceFactor == null) ? 0 : this.insuranceFactor.hashCode());
		return result;
	}
}
