/*
 * Maps one row of tRA_SetCurrency to an object and back, and implements the cloud sync contract.
 * Private readFields and writeFields hold the only column-to-field mapping. The cursor, bundle,
 * database-write and JSON paths all pass through them, with flags that decide whether the local id
 * and the sync_status column take part. JSON leaves both out, so records are matched across
 * devices by acCurrencyUid through findByUid. Sync state is changed through updateSyncStatus,
 * which markReady and markSent call with READY and SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyEntity extends SyncableEntity implements CloudSyncable {

	/**
	 * Cross-device key: findByUid matches it exactly against acCurrencyUid, and it is the only
	 * identifier the JSON form carries.
	 */
	public String currencyUid;
    public String currency;
    public String name;
    public Date createdTime;
    public Long createdUser;
    public Date changedTime;
    public Long changedUser;
	
	public static CurrencyEntity findById(long id) {
        return Entity.findById("tRA_SetCurrency", "anCurrencyId", CurrencyEntity.class, id);
    }
	
	/**
	 * Gets preferred currency symbol for selected country
	 * 
	 * @return {@link String}
	 */
	public static String getCurrencySymbol() {
		// With no country set the result is the euro sign. Croatia gives "Kn", Serbia gives "RSD",
		// and any other country also gives "€".
		if (app.settings.AppSettings.getCountry() == null) {
			return "€";
		} else {
			switch (app.settings.AppSettings.getCountry()) {
				case CROATIA:
					return "Kn";
				case SERBIA:
					return "RSD";
				default:
					return "€";
			}
		}
	}
	
	/**
	 * Gets preferred currency code for selected country
	 * 
	 * @return {@link String}
	 */
	public static String getCurrencyCode() {
		// Uses the same country switch as getCurrencySymbol, but the fallback is "EUR". Croatia
		// returns "Kn", the same text as its symbol.
		if (app.settings.AppSettings.getCountry() == null) {
			return "EUR";
		} else {
			switch (app.settings.AppSettings.getCountry()) {
				case CROATIA:
					return "Kn";
				case SERBIA:
					return "RSD";
				default:
					return "EUR";
			}
		}
	}

	/**
	 * withId decides whether entityId is overwritten from anCurrencyId, and withSyncStatus decides
	 * whether sync_status is parsed with SyncStatus.fromCode. Reads run in field order, so an
	 * AppException part way through leaves earlier fields updated and later ones untouched.
	 */
	private void readFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws AppException {
		if (withId) {
			entityId = paramContainer.getLong(entityId, "anCurrencyId", false);
		}

		currencyUid = paramContainer.getString(currencyUid, "acCurrencyUid", false);
		currency = paramContainer.getString(currency, "acCurrency", false);
		name = paramContainer.getString(name, "acName", false);
		createdTime = paramContainer.getDate(createdTime, "adTimeIns", true);
		createdUser = paramContainer.getLong(createdUser, "anUserIns", true);
		changedTime = paramContainer.getDate(changedTime, "adTimeChg", true);
		changedUser = paramContainer.getLong(changedUser, "anUserChg", true);

		if (withSyncStatus) {
			syncStatus = SyncStatus.fromCode(paramContainer.getString(null, "sync_status", false));
		}
	}

	/**
	 * Finds currencies with requested {@link DocumentState}
	 * 
	 * @param syncState
	 * @return {@link ArrayList} of {@link CurrencyEntity} entities
	 */
	public static ArrayList<CurrencyEntity> findAllBySyncStatus(SyncStatus syncState) {
		// The filter value goes through FormatUtil.codeOf, the same encoding updateSyncStatus
		// writes, so stored rows and queries agree.
		return Entity.queryList("tRA_SetCurrency", "anCurrencyId", CurrencyEntity.class, "SELECT * FROM tRA_SetCurrency WHERE sync_status = ?", new String[] {
				FormatUtil.codeOf(syncState) });
	}

	/**
	 * Keys must match those in readFields one for one. Renaming a key on one side only breaks the
	 * round trip through JSON, cursor and bundle.
	 */
	private ParamContainer writeFields(ParamContainer paramContainer, boolean withId, boolean withSyncStatus) throws JSONException {
		if (withId) {
			paramContainer.putValue("anCurrencyId", entityId);
		}

		paramContainer.putValue("acCurrencyUid", currencyUid);
		paramContainer.putValue("acCurrency", currency);
		paramContainer.putValue("acName", name);
		paramContainer.putValue("adTimeIns", createdTime);
		paramContainer.putValue("anUserIns", createdUser);
		paramContainer.putValue("adTimeChg", changedTime);
		paramContainer.putValue("anUserChg", changedUser);

		if (withSyncStatus) {
			paramContainer.putValue("sync_status", syncStatus);
		}

		return paramContainer;
	}

	@Override
	public void markReady() {
		updateSyncStatus(SyncStatus.READY);
	}

	@Override
	public CurrencyEntity findByUid(String uid) {
		return Entity.queryFirst("tRA_SetCurrency", "anCurrencyId", CurrencyEntity.class, "SELECT * FROM tRA_SetCurrency WHERE acCurrencyUid = ?", new String[] { uid });
	}

	public void updateSyncStatus(SyncStatus newState) {
		ContentValues cv = new ContentValues();

		// putToValues fills cv from the current fields. Then any syncStatus entry is dropped and
		// sync_status gets the code of newState. A null newState saves the row as putToValues left
		// it.
		putToValues(cv, false);

		if (newState != null) {
			cv.remove("syncStatus");
			cv.put("sync_status", FormatUtil.codeOf(newState));
		}

		saveRow("tRA_SetCurrency", "anCurrencyId", cv);
	}

	@Override
	public JSONObject toJson() throws AppException {
		JSONObject json;

		try {
			// Both flags are false, so the JSON holds the uid, currency, name and audit fields but
			// neither the local id nor the sync status.
			json = writeFields(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException e) {
			throw new AppException(R.string.error_cloud_entity_save, e);
		}

		return json;
	}

	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			readFields(new ParamContainer(json), false, false);
		} catch (AppException ex) {
			// The inner message is passed as a format argument to error_cloud_entity_load_arg, and
			// the original exception is kept as the cause.
			throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[] { ex.getMessage() });
		}
	}

	@Override
	public void markSent() {
		updateSyncStatus(SyncStatus.SENT);		
	}

	@Override
	public void delete() {
		markDeleted("tRA_SetCurrency", "anCurrencyId");
		
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// Equality needs the same class, a true super.equals and every column field matching, with
		// null equal only to null.
		if (!super.equals(o))
			return false;

		CurrencyEntity that = (CurrencyEntity) o;

		if (currencyUid != null ? !currencyUid.equals(that.currencyUid) : that.currencyUid != null)
			return false;
		if (currency != null ? !currency.equals(that.currency) : that.currency != null)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null)
			return false;
		if (createdTime != null ? !createdTime.equals(that.createdTime) : that.createdTime != null)
			return false;
		if (createdUser != null ? !createdUser.equals(that.createdUser) : that.createdUser != null)
			return false;
		if (changedTime != null ? !changedTime.equals(that.changedTime) : that.changedTime != null)
			return false;
		return changedUser != null ? changedUser.equals(that.changedUser) : that.changedUser == null;

	}

	@Override
	public int hashCode() {
		// Starts from the parent hash and folds in the same seven fields as equals, multiplying by
		// 31 at each step; a null field adds 0.
		int result = super.hashCode();
		result = 31 * result + (currencyUid != null ? currencyUid.hashCode() : 0);
		result = 31 * result + (currency != null ? currency.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (createdTime != null ? createdTime.hashCode() : 0);
		result = 31 * result + (createdUser != null ? createdUser.hashCode() : 0);
		result = 31 * result + (changedTime != null ? changedTime.hashCode() : 0);
		result = 31 * result + (changedUser != null ? changedUser.hashCode() : 0);
		return result;
	}

	@Override
	public void purge() {
		deleteRow("tRA_SetCurrency", "anCurrencyId");
		
	}

	@Override
	public void fromBundle(Bundle data, boolean isSaved) {
		try {
			// isSaved decides whether the id is taken from the bundle, while sync status is always
			// read. Failures are only logged, which can leave the entity partly filled.
			readFields(new ParamContainer(data), isSaved, true);
		} catch (AppException e) {
			Log.debugWithThrowable("CurrencyEntity", e.getMessage(), e);
		}
		
	}

	@Override
	public void fromCursor(Cursor cursor) {
		ParamContainer pc = new ParamContainer(cursor);
        try {
        	readFields(pc, true, true);
        } catch (AppException ex) {
        	Log.debugWithThrowable("CurrencyEntity", ex.getMessage(), ex);
        }
		
	}

	@Override
	protected void writeValues(ParamContainer cv, boolean isUpdate, boolean resetSync) {
		try {
			// The id is written only for an update; sync status is always written.
			writeFields(cv, isUpdate, true);
		} catch (JSONException e) {
			Log.debugWithThrowable("CurrencyEntity", e.getMessage(), e);
		}	
	}
	
}
