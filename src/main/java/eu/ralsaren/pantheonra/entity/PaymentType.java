/*
 * Holds the payment types stored in a local table, each with a code, a name, a payment method, an
 * optional picture and a discount factor, and tracks a sync status for each row. Lookup helpers
 * return the first match by method, by method and name, by code, or by exact name, and querySearch
 * filters by name or code. As in the other entities here, loadData and saveData map fields to a
 * ContainerUtil over a cursor, Bundle or JSON. The id and sync_status are included for the
 * database and Bundle paths and left out for JSON. save stores rows as READY and saveJson as SENT.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentType extends SyncableEntity implements IJsonifiable {
	
	public static final String TABLE = "tRA_SetPayMet";
	
	public static final String ID = "payment_type_id";
	
	public String payment_type_uid;
	public String code;
	public String name;
	public PaymentMethod payment_method;
	public Long picture_id;
	public String picture;
	public BDecimal discount_factor;

	public static PaymentType get(long id) {
		return _get(PaymentType.TABLE, PaymentType.ID, PaymentType.class, id);
	}
	
	/**
	 * Returns the first row with the given payment_type_uid. It reads nothing from this instance.
	 */
	public PaymentType get(String uid) {
		return (PaymentType) _queryFirst(PaymentType.TABLE, PaymentType.ID, PaymentType.class, "SELECT * FROM " + PaymentType.TABLE + " WHERE payment_type_uid = ?", new String[] {uid});
	}
	
	private void loadData(ContainerUtil cu, boolean withId, boolean loadSyncStatus) throws PantheonError {
		
		if (withId) {
			this.id = cu.getLong(this.id, PaymentType.ID, false);
		}

		this.payment_type_uid = cu.getString(this.payment_type_uid, "payment_type_uid", false);
		// The method is read with getPaymentMethod, and saveData writes it as getCode(), so the
		// stored value is the method's code string.
		this.payment_method = cu.getPaymentMethod(this.payment_method, "payment_method", false);
		this.code = cu.getString(this.code, "code", false);
		this.name = cu.getString(this.name, "name", false);

		this.discount_factor = cu.getBDecimal(this.discount_factor, "discount_factor", false);
                
		// Only the picture fields are read with the last flag set to true; every other field here
		// passes false.
		this.picture_id = cu.getLong(this.picture_id, "picture_id", true);
		this.picture = cu.getString(this.picture, "picture", true);
		
		if (loadSyncStatus) {
			this.sync_status = cu.getSyncStatus(null, "sync_status", false);
		}
	}
	
	private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean saveSyncStatus) throws JSONException {
		if (withId) {
			cu.put(PaymentType.ID, this.id);
		}
		cu.put("payment_type_uid", this.payment_type_uid);
		cu.put("code", this.code);
		cu.put("name", this.name);
		// A null method is stored as null instead of calling getCode on it.
		cu.put("payment_method", this.payment_method == null? null: this.payment_method.getCode());

		cu.put("picture_id", this.picture_id);
		cu.put("picture", this.picture);
                
		cu.put("discount_factor", this.discount_factor);
		
		if (saveSyncStatus) {
			cu.put("sync_status", this.sync_status);
		}
		
		return cu;
	}
	
	@Override
	public void loadFromCursor(Cursor cursor) {
		ContainerUtil cu = new ContainerUtil(cursor);
		try {
			this.loadData(cu, true, true);
		} catch (PantheonError e) {
			// Load errors are logged under SyncableEntity's simple name, not under a tag of this
			// class, and the object can come back partly filled.
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ContainerUtil values, boolean loadId, boolean includeRelations) {
		try {
			this.saveData(values, loadId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromBundle(Bundle values, boolean loadId) {
		try {
			ContainerUtil cu = new ContainerUtil(values);
			this.loadData(cu, loadId, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(SyncableEntity.class.getSimpleName(), e.getMessage(), e);
		}
	}

	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			this.loadData(cu, false, false);
		} catch (PantheonError e) {
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			cu = this.saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}
	
	@Override
	public void markSent() {
		super.baseMarkSent(PaymentType.TABLE, PaymentType.ID);
	}
	
	public void save() {
		this.save(SyncStatus.READY);
	}

	/**
	 * Unlike PartnerDataLog, this does not assign this.sync_status. putContentValues therefore
	 * first writes the status the object already holds, and that status is then replaced by the
	 * given one when it is not null. With null, the row keeps whatever status the field held, and
	 * the field itself is never updated by a save.
	 */
	public void save(SyncStatus syncStatus) {

		ContentValues values = new ContentValues();
		this.putContentValues(values, false);

		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}

		_save(PaymentType.TABLE, PaymentType.ID, values);
	}
	
	@Override
	public void saveJson() {
		this.save(SyncStatus.SENT);
	}

	public void delete() {
		_delete(PaymentType.TABLE, PaymentType.ID);
	}
	
	public static ArrayList<PaymentType> query() {
		
		// Returns every row with no ORDER BY, so the order is whatever the database returns.
		String query = "SELECT * FROM " + PaymentType.TABLE;
		
		return _queryAll(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query, null);
	}
	
	@Override
	public String toString() {
		return this.name != null && !this.name.trim().isEmpty()? 
				this.name
				:PantheonRAApplication.getContext().getString(R.string.label_new_payment_type);
	}

	/**
	 * When several payment types share a method, the one with the lowest id is returned. A null
	 * method returns null without running a query.
	 */
	public static PaymentType getFirstByMethod(PaymentMethod paymentMethod) {
		if (paymentMethod == null) {
			return null;
		}
		
		String query = "SELECT * FROM " + PaymentType.TABLE + " WHERE payment_method = ? ORDER BY " + PaymentType.ID;
		
		String[] args = new String[] { paymentMethod.getCode() };

		return (PaymentType) _queryFirst(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query, args);
	}
	
	public static PaymentType getByNameAndMethod(PaymentMethod paymentMethod, String name) {
		// A null, empty or whitespace-only name returns null before querying.
		if (paymentMethod == null || name == null || name.trim().isEmpty()) {
			return null;
		}
		
		// The name is matched with LIKE, so % and _ in name act as wildcards, and by SQLite
		// default ASCII letters match regardless of case.
		String query = "SELECT * FROM " + PaymentType.TABLE + " WHERE payment_method = ? AND name like ? ORDER BY " + PaymentType.ID;
		
		String[] args = new String[] { paymentMethod.getCode(), name };

		return (PaymentType) _queryFirst(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query, args);
	}

	public static PaymentType getByCode(String code) {
		if (code == null) {
			return null;
		}
		
		// Exact match on code. If codes repeat, _queryFirst picks the first row returned, because
		// there is no ORDER BY.
		String query = "SELECT * FROM " + PaymentType.TABLE + " WHERE code = ?";
		
		String[] args = new String[] { code };

		return (PaymentType) _queryFirst(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query, args);
	}

	public static PaymentType getByName(String name) {
		if (name == null) {
			return null;
		}
		
		// Exact, case-sensitive match on name, unlike the LIKE match in getByNameAndMethod.
		String query = "SELECT * FROM " + PaymentType.TABLE + " WHERE name = ?";
		
		String[] args = new String[] { name };

		return (PaymentType) _queryFirst(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query, args);
	}

	public static ArrayList<PaymentType> querySearch(String searchString) {

		String query = "SELECT * FROM " + PaymentType.TABLE;
		
		// The search condition is built over both name and code, so each argument is needed once
		// per column.
		String cond = DbQuery.getSearchPart(searchString, "name", "code");

		if (!TextUtils.isEmpty(cond)) {
			query += " WHERE " + cond;
		}
		
		String[] args = DbQuery.getArguments(searchString);
		
		if(args != null){
			// The argument list is doubled to fill the placeholders for both columns, for example
			// ["cash"] becomes ["cash", "cash"].
			args = Format.concatAll(args,args);
		}
		
		return _queryAll(PaymentType.TABLE, PaymentType.ID, PaymentType.class, query + " ORDER BY name", args);
	}
	
	public static ArrayList<PaymentType> queryBySyncStatus(SyncStatus syncStatus) {
		return _queryAll(PaymentType.TABLE, PaymentType.ID, PaymentType.class, "SELECT * FROM " + PaymentType.TABLE + " WHERE sync_status = ?", new String[] { Format.sqlEnum(syncStatus) });
	}
	
	public static String getNextCode(Character prefix) {
		// Delegates code generation for this table to DbQuery.getNextCode with the caller's prefix
		// and the character 'N'.
		return DbQuery.getNextCode(PaymentType.TABLE, prefix, 'N');
	}
	
	@Override
	public int hashCode() {
		
		int result = super.hashCode();
		// picture_id is left out, matching equals, which also does not compare it.
		result = 31 * result + (discount_factor == null? 0: discount_factor.hashCode());
		result = 31 * result + (code == null? 0: code.hashCode());
		result = 31 * result + (this.name == null? 0: this.name.hashCode());	
		result = 31 * result + (this.payment_method == null? 0: this.payment_method.hashCode());	
		result = 31 * result + (payment_type_uid == null? 0: payment_type_uid.hashCode());
                result = 31 * result + (picture != null? picture.hashCode(): 0);
		
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		
		if (!super.equals(obj))
			return false;

		// This uses instanceof, not an exact class check, so a subclass instance can compare equal
		// when all compared fields match.
		if (!(obj instanceof PaymentType))
			return false;
		
		PaymentType other = (PaymentType) obj;
		
		if (this.discount_factor == null) {
			if (other.discount_factor != null) {
				return false;
			}
		} else if (!this.discount_factor.equals(other.discount_factor)) {
			return false;
		}
		
		if (this.code == null) {
			if (other.code != null) {
				return false;
			}
		} else if (!this.code.equals(other.code)) {
			return false;
		}
		
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		
		// Enum values are singletons, so comparing references is enough here, and it also handles
		// null on either side.
		if (this.payment_method != other.payment_method) {
			return false;
		}

		if (this.payment_type_uid == null) {
			if (other.payment_type_uid != null) {
				return false;
			}
		} else if (!this.payment_type_uid.equals(other.payment_type_uid)) { 
			return false;
		}

		if (this.picture == null) {
			if (other.picture != null) {
				return false;
			}
		} else if (!this.picture.equals(other.picture)) { 
			return false;
		}

		return true;
	}
	
}
