/*
 * Maps payment types between the tRA_SetPayMet table, JSON and bundles, keyed by payment_type_id,
 * with a separate uid used for lookups. The static finders build SQL and let Entity.queryFirst or
 * queryList turn the rows into objects. All conversions go through the private pair readFields and
 * writeFields, whose flags decide whether the row id and the sync status take part. Saving stamps
 * a sync status: save marks the row READY, sync marks it SENT, and findBySyncStatus selects rows
 * by that same stored form.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import error.AppException;
import app.money.Money;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.R;
import db.DbQuery;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentType extends SyncableEntity  implements Entity2 {
	public String paymentTypeUid;
	public PaymentMethod paymentMethod;
	public String code;
	public String name;
	/**
	 * Written and read like the other fields, but left out of equals and hashCode, so two types
	 * that differ only here compare equal.
	 */
	public Long pictureId;
	public String picture;
	public Money discountFactor;

	/*
	 * Database access
	 */
	public static PaymentType findById(long id) {
		return Entity.findById("tRA_SetPayMet", "payment_type_id", PaymentType.class,
				id);
	}

	public static PaymentType findByCode(String code) {
		// A null code returns null without running a query; if several rows share the code, the
		// first row returned wins.
		if (code == null)
			return null;
		String sql = "SELECT * FROM tRA_SetPayMet WHERE code = ?";
		return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class,
				sql, new String[] { code });
	}

	public static PaymentType findByName(String name) {
		if (name == null)
			return null;
		String sql = "SELECT * FROM tRA_SetPayMet WHERE name = ?";
		return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class,
				sql, new String[] { name });
	}

	public static PaymentType findByPaymentMethod(PaymentMethod paymentMethod) {
		if (paymentMethod == null)
			return null;
		// Ordering by payment_type_id makes the lowest id win when several types share a method;
		// the method is bound in its getCode form, the same form writeFields stores.
		String sql = "SELECT * FROM tRA_SetPayMet WHERE payment_method = ? ORDER BY payment_type_id";
		return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class, sql, new String[] {
				paymentMethod.getCode() });
	}

	public static String sqlFilter(Character nature) {
		return DbQuery.nextCode("tRA_SetPayMet", nature, 'N');
	}
	/*
	 * Transferable
	 */
	@Override
	public JSONObject toJson() throws AppException {
		try {
			// Leaves out both the row id and the sync status; a JSONException is rethrown as an
			// AppException with the write error text.
			return writeFields(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
		}
		catch (JSONException e) {
			throw new AppException(R.string.error_json_write, e);
		}
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// Reads the same fields toJson writes, again without id or status, and rethrows a
			// failure as the load error carrying the cause's message.
			readFields(new ContainerUtil(json), false, false);
		}
		catch (AppException e) {
			throw new AppException(R.string.error_json_load_arg, e, new Object[] { e.getMessage() });
		}
	}

	@Override
	public void sync() {
		saveWithStatus(SyncStatus.SENT);
	}

	/*
	 * Persistable
	 */
	@Override
	public PaymentType get(String code) {
		String sql = "SELECT * FROM tRA_SetPayMet WHERE payment_type_uid = ?";
		return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class, sql,
				new String[] { code });
	}

	@Override
	public void save() {
		saveWithStatus(SyncStatus.READY);
	}

	/**
	 * Fills a fresh ContentValues through toContainer; a non-null status drops any syncStatus key
	 * and stores its sqlEnum form under sync_status, while a null status keeps what toContainer
	 * put there.
	 */
	public void saveWithStatus(SyncStatus status) {
		ContentValues container = new ContentValues();
		this.toContainer(container, false);
		if (status != null) {
			container.remove("syncStatus");
			container.put("sync_status", Format.sqlEnum(status));
		}
		upsertRow("tRA_SetPayMet", "payment_type_id", container);
	}

	@Override
	public void delete2() {
		deleteRecord("tRA_SetPayMet", "payment_type_id");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!super.equals(o))
			return false;
		if (!(o instanceof PaymentType))
			return false;
		PaymentType other = (PaymentType) o;
		if (discountFactor == null) {
			if (other.discountFactor != null)
				return false;
		}
		else if (!discountFactor.equals(other.discountFactor))
			return false;
		if (code == null) {
			if (other.code != null)
				return false;
		}
		else if (!code.equals(other.code))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		// Compared by identity, so two null methods count as equal.
		if (paymentMethod != other.paymentMethod)
			return false;
		if (paymentTypeUid == null) {
			if (other.paymentTypeUid != null)
				return false;
		}
		else if (!paymentTypeUid.equals(other.paymentTypeUid))
			return false;
		if (picture == null) {
			if (other.picture != null)
				return false;
		}
		else if (!picture.equals(other.picture))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses the same six fields that equals compares, so objects equal here also agree on these
		// terms.
		result = prime * result + (discountFactor == null ? 0 : discountFactor.hashCode());
		result = prime * result + (code == null ? 0 : code.hashCode());
		result = prime * result + (name == null ? 0 : name.hashCode());
		result = prime * result + (paymentMethod == null ? 0 : paymentMethod.hashCode());
		result = prime * result + (paymentTypeUid == null ? 0 : paymentTypeUid.hashCode());
		result = prime * result + (picture == null ? 0 : picture.hashCode());
		return result;
	}

	@Override
	public void delete() {
		deleteRow("tRA_SetPayMet", "payment_type_id");
	}

	@Override
	public String toString() {
		// A name that is null or only whitespace shows as the localized unnamed label instead of a
		// blank entry.
		if (name == null || name.trim().isEmpty())
			return PantheonRAApplication.getContext().getString(R.string.payment_type_unnamed);
		return name;
	}

	@Override
	protected void putToContainer(ContainerUtil editor, boolean readId, boolean readSyncStatus) {
		try {
			// The readSyncStatus argument is not consulted and sync_status is always written; a
			// JSONException is only logged, leaving the fields after it unwritten.
			writeFields(editor, readId, true);
		}
		catch (JSONException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean readId) {
		try {
			readFields(new ContainerUtil(bundle), readId, true);
		}
		catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil reader = new ContainerUtil(cursor);
		try {
			// Rows supply both the id and the sync status; if a read fails it is logged and the
			// later fields keep their earlier values.
			readFields(reader, true, true);
		}
		catch (AppException e) {
			Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
		}
	}

	// Private
	private void readFields(ContainerUtil reader, boolean readId, boolean readSyncStatus) throws AppException {
		// Each getter receives the field's current value along with the key; the sync status alone
		// is read with null in that place.
		if (readId)
			rowId = reader.getLong(rowId, "payment_type_id", false);
		paymentTypeUid = reader.getString(paymentTypeUid, "payment_type_uid", false);
		paymentMethod = reader.getPaymentMethod(paymentMethod, "payment_method", false);
		code = reader.getString(code, "code", false);
		name = reader.getString(name, "name", false);
		discountFactor = reader.getBDecimal(discountFactor, "discount_factor", false);
		pictureId = reader.getLong(pictureId, "picture_id", true);
		picture = reader.getString(picture, "picture", true);
		if (readSyncStatus)
			syncStatus = reader.getSyncStatus(null, "sync_status", false);
	}

	private ContainerUtil writeFields(ContainerUtil editor, boolean writeId, boolean writeSyncStatus) throws JSONException {
		if (writeId)
			editor.put("payment_type_id", rowId);
		editor.put("payment_type_uid", paymentTypeUid);
		editor.put("code", code);
		editor.put("name", name);
		// A null method is written as null rather than calling getCode on it.
		editor.put("payment_method", paymentMethod == null ? null : paymentMethod.getCode());
		editor.put("picture_id", pictureId);
		editor.put("picture", picture);
		editor.put("discount_factor", discountFactor);
		if (writeSyncStatus)
			editor.put("sync_status", syncStatus);
		return editor;
	}

	public static ArrayList<PaymentType> findAll() {
		return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class, "SELECT * FROM tRA_SetPayMet", null);
	}
	
	public static ArrayList<PaymentType> findBySyncStatus(SyncStatus status) {
		// The status is bound in its sqlEnum form, the same form saveWithStatus writes.
		return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class,
				"SELECT * FROM tRA_SetPayMet WHERE sync_status = ?",
				new String[] { Format.sqlEnum(status) });
	}

	public static ArrayList<PaymentType> search(String text) {
		String sql = "SELECT * FROM tRA_SetPayMet";
		// With no usable search text the predicate is empty, so every payment type is listed,
		// still sorted by name.
		String predicate = DbQuery.buildLikeClause(text, "name", "code");
		if (!TextUtils.isEmpty(predicate))
			sql += " WHERE " + predicate;
		String[] arguments = DbQuery.splitToLikePatterns(text);
		if (arguments != null) {
			// the patterns are bound once per searched column
			arguments = Format.concatAll(arguments, new String[][] { arguments });
		}
		sql += " ORDER BY name";
		return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class, sql, arguments);
	}

}
