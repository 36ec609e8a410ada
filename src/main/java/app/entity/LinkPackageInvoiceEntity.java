/*
 * Links an exchange package to an invoice as one row of tRA_LinkPackageInvoice, and one package
 * may have several such rows. The static finders build SQL and pass it, with the table and key
 * column names, to the inherited queryList and queryFirst. Field mapping runs through the private
 * readFrom and writeTo pair over a ParamContainer, which wraps a Cursor, a Bundle or a JSONObject.
 * Cursor loads always include the row id, JSON exchange never does, and Bundle loads and putValues
 * follow their loadId argument. save and saveWithStatus build ContentValues with the inherited
 * putToValues and hand them to saveRow, and markSent reuses saveWithStatus with SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Link mezi exchange package a invoice. Muze byt vic faktur pro jeden balicek.
 */
public class LinkPackageInvoiceEntity extends BaseEntity implements CloudEntity {
  public Long exchangePackageId;
	public Long invoiceId;

	/**
	 * Builds a link for the two ids and passes it to saveInTransaction before returning it. Both
	 * ids arrive as primitive longs, so neither field can be null on this path.
	 */
	public static LinkPackageInvoiceEntity create(long exchPackgId, long invoiceIdx) {
		LinkPackageInvoiceEntity link = new LinkPackageInvoiceEntity();
		link.exchangePackageId = exchPackgId;
		link.invoiceId = invoiceIdx;
		link.saveInTransaction();
		return link;
	}

	/**
	 * Constructor
	 */
	public LinkPackageInvoiceEntity() {
	}

	/**
	 * Returns every link row for the package. The id is appended to the SQL text, so no selection
	 * arguments are passed.
	 */
	public static ArrayList<LinkPackageInvoiceEntity> findByExchangePackageId(long id) {
		return queryList("tRA_LinkPackageInvoice", "link_package_invoice_id", LinkPackageInvoiceEntity.class,
										 "SELECT * FROM tRA_LinkPackageInvoice WHERE exchange_package_id = " + id, null);
	}

	/**
	 * Reverse lookup: every link row that ties one invoice to its packages.
	 */
	public static ArrayList<LinkPackageInvoiceEntity> findByInvoiceId(long id) {
		return queryList("tRA_LinkPackageInvoice", "link_package_invoice_id", LinkPackageInvoiceEntity.class,
										 "SELECT * FROM tRA_LinkPackageInvoice WHERE invoice_id = " + id, null);
	}

	/**
	 * Returns first link for exchange package ID
	 */
	public static LinkPackageInvoiceEntity findFirstByExchangePackageId(long id) {
		// Runs the same query as findByExchangePackageId but keeps only the first row. The query
		// has no ORDER BY, so this code does not fix which of several links comes first.
		return queryFirst("tRA_LinkPackageInvoice", "link_package_invoice_id", LinkPackageInvoiceEntity.class,
											"SELECT * FROM tRA_LinkPackageInvoice WHERE exchange_package_id = " + id, null);
	}

	// Entity implementation ===========================================================================================

	private void readFrom(ParamContainer valueContainer, boolean loadId, boolean loadSyncStatus) throws AppException {
		// Read root entity data
		if (loadId) {
			// The row id is read only when loadId is set, so a JSON load leaves the local id as it
			// was. Each getter gets the current field value as its first argument.
			this.entityId = valueContainer.getLong(this.entityId, "link_package_invoice_id", false);
		}
		this.invoiceId = valueContainer.getLong(this.invoiceId, "invoice_id", true);
		this.exchangePackageId = valueContainer.getLong(this.exchangePackageId, "exchange_package_id", true);
	}

	/**
	 * Writes the same three keys that readFrom reads, so a container written here reads back into
	 * equal fields. Only loadId changes which keys are written.
	 */
	private ParamContainer writeTo(ParamContainer valueContainer, boolean loadId, boolean loadSyncStatus) throws JSONException {
		// Write root entity data
		if (loadId) {
			valueContainer.putValue("link_package_invoice_id", this.entityId);
		}
		valueContainer.putValue("invoice_id", this.invoiceId);
		valueContainer.putValue("exchange_package_id", this.exchangePackageId);
		return valueContainer;
	}

	// CloudEntity implementation ===================================================================

	@Override
	public void save() {
		// Builds the row without its id (false) and hands it to saveRow, keyed on
		// link_package_invoice_id.
		ContentValues values = new ContentValues();
		putToValues(values, false);
		saveRow("tRA_LinkPackageInvoice", "link_package_invoice_id", values);
	}

	@Override
	public LinkPackageInvoiceEntity findByUid(String uid) {
		return queryFirst("tRA_LinkPackageInvoice", "link_package_invoice_id", LinkPackageInvoiceEntity.class,
											"SELECT * FROM tRA_LinkPackageInvoice WHERE link_package_invoice_uid = ?", new String[]{uid});
	}

	/**
	 * Works like save, but a non-null status is written into sync_status as the string from
	 * FormatUtil.codedValueToString. A null status leaves that column out of the values.
	 */
	public void saveWithStatus(SyncStatus syncStatus) {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		if (syncStatus != null) {
			values.put("sync_status", FormatUtil.codedValueToString(syncStatus));
		}
		saveRow("tRA_LinkPackageInvoice", "link_package_invoice_id", values);
	}

	@Override
	public void markSent() {
		// Persists the current fields together with the SENT status.
		saveWithStatus(SyncStatus.SENT);
	}

	@Override
	public void deleteEntity() {
		deleteEntityRow("tRA_LinkPackageInvoice", "link_package_invoice_id");
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			// writeTo gets loadId false, so the JSON carries only invoice_id and
			// exchange_package_id. A JSONException is rethrown as an AppException with the cloud
			// save message.
			ParamContainer valueContainer = new ParamContainer(new JSONObject());
			// Store values in valueContainer
			this.writeTo(valueContainer, false, false);
			// Return lines json
			return valueContainer.getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Load from
			this.readFrom(new ParamContainer(json), false, false);
		} catch (AppException e) {
			// Wraps the reader's error and passes its message as the format argument of the load
			// message.
			throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
		}
	}

	/**
	 * Only the exact class can match, so subclasses never do. The BaseEntity check must pass, and
	 * both ids must match, with two nulls counting as equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (LinkPackageInvoiceEntity.class != object.getClass())
			return false;
		if (!super.equals(object))
			return false;
		LinkPackageInvoiceEntity other = (LinkPackageInvoiceEntity) object;
		if (invoiceId == null) {
			if (other.invoiceId != null)
				return false;
		} else if (!invoiceId.equals(other.invoiceId))
			return false;
		if (exchangePackageId == null) {
			if (other.exchangePackageId != null)
				return false;
		} else if (!exchangePackageId.equals(other.exchangePackageId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same ids that equals compares. For example, with a base hash of 0, invoiceId
		// 5 and a null package id: 31*(31*0+5)+0 = 155.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((invoiceId == null) ? 0 : invoiceId.hashCode());
		result = prime * result + ((exchangePackageId == null) ? 0 : exchangePackageId.hashCode());
		return result;
	}

	// Entity implementation =====================================================================================

	@Override
	public void delete() {
		deleteRow("tRA_LinkPackageInvoice", "link_package_invoice_id");
	}

	@Override
	public void fromBundle(Bundle bundle, boolean loadId) {
		try {
			// Read invoice header
			this.readFrom(new ParamContainer(bundle), loadId, true);
		} catch (AppException e) {
			// A read failure is logged, not thrown. invoiceId is read before exchangePackageId, so
			// a failure on the second key leaves the first already updated.
			Log.errorWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
	}

	@Override
	public void fromCursor(Cursor cursor) {
		// Read invoice header
		ParamContainer p = new ParamContainer(cursor);
		try {
			// Rows from a cursor always carry link_package_invoice_id, so loadId is fixed to true
			// here.
			this.readFrom(p, true, true);
		} catch (AppException e) {
			Log.errorWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
	}

	@Override
	protected void putValues(ParamContainer container, boolean loadId, boolean loadSyncStatus) {
		// The caller's loadId is forwarded, while the third argument is fixed to true.
		try {
			// Save invoice header
			this.writeTo(container, loadId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable("LinkPackageInvoice", e.getMessage(), e);
		}
	}
}
