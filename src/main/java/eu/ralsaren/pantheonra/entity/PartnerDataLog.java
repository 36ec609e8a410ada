/*
 * Stores timestamped entries that pair a user with a partner, with the names of both copied in at
 * write time, in a local table that takes part in sync status tracking. createPartnerDataLog
 * builds and commits one entry unless the partner has right_to_forget set. loadData and saveData
 * map the fields to and from a ContainerUtil that wraps a cursor, a Bundle or a JSON object, and
 * flags decide whether id and sync_status are included. JSON leaves out both id and sync_status,
 * while database and Bundle paths include sync_status. save stamps each row READY and saveJson
 * stamps it SENT, and queryBySyncStatus selects rows by that stamp.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerDataLog extends SyncableEntity implements IJsonifiable {
	
	public static final String LOG = "PartnerDataLog";
	
	public static final String TABLE = "tRA_LogPartnerData";
	
	/**
	 * Column keys for the row id and the unique id; UID is also the key used by loadData, saveData
	 * and get(String).
	 */
	public static final String ID = "log_partner_data_id";
	public static final String UID = "log_partner_data_uid";
	
	public String partner_data_log_uid;
	
	public Long user_id;
	public String user_name;
	
	public Long partner_id;
	public String partner_name;
	
	public Date log_uts;
	
	
	public PartnerDataLog (){
		
	}
	
    /**
     * Copies only the six fields declared in this class; the inherited id and sync_status are not
     * assigned here, so they stay as the no-argument super constructor leaves them.
     */
    public PartnerDataLog(PartnerDataLog u) {
		partner_data_log_uid = u.partner_data_log_uid;
		
		user_id = u.user_id;
		partner_id = u.partner_id;
		log_uts = u.log_uts;
		
		user_name = u.user_name;
		partner_name = u.partner_name;
    }

    /**
     * Nothing is written when partner.right_to_forget is true. Otherwise the entry gets a fresh
     * uid and the current time, and the user and partner names are copied so the entry still reads
     * correctly if they are renamed later.
     */
    public static void createPartnerDataLog (User user, Partner partner) {
        if (partner.right_to_forget) {
            return;
        }


    	PartnerDataLog pdl = new PartnerDataLog();
    	pdl.partner_data_log_uid = Format.getNewUUid();
    	pdl.partner_id = partner.id;
    	pdl.partner_name = partner.name;
		
		Calendar cal = Calendar.getInstance();
		pdl.log_uts = cal.getTime();
		pdl.user_id = user.id;
		pdl.user_name = user.getUserName();
		pdl.saveAndCommit();
    }

	public static PartnerDataLog get(long id) {
		return _get(PartnerDataLog.TABLE, PartnerDataLog.ID, PartnerDataLog.class, id);
	}
	
	public static ArrayList<PartnerDataLog> queryAll() {
		// Highest id first, so the most recently inserted rows come first.
		return _queryAll(PartnerDataLog.TABLE, PartnerDataLog.ID, PartnerDataLog.class, "SELECT * FROM " + PartnerDataLog.TABLE +" ORDER BY " + PartnerDataLog.ID + " desc ", null);
	}

	public static ArrayList<PartnerDataLog> queryBySyncStatus(SyncStatus syncStatus) {
		// Format.sqlEnum gives the same string form that save(SyncStatus) writes into sync_status,
		// so the comparison matches stored rows.
		return _queryAll(PartnerDataLog.TABLE, PartnerDataLog.ID, PartnerDataLog.class, "SELECT * FROM " + PartnerDataLog.TABLE +" WHERE sync_status = ?", new String[] { Format.sqlEnum(syncStatus) });
	}

	public SyncStatus status() {
		return this.sync_status;
	}
	
	/**
	 * Each getter receives the field's current value along with the column or JSON key. withId is
	 * false for JSON because cloud data carries no local row id.
	 */
	private void loadData(ContainerUtil cu, boolean withId, boolean loadSyncStatus) throws PantheonError {
		if (withId) {
			this.id = cu.getLong(id, ID, false);
		}

		this.partner_data_log_uid = cu.getString(this.partner_data_log_uid, UID, false);
		
		this.user_id = cu.getLong(this.user_id, "user_id", false);
		this.partner_id = cu.getLong(this.partner_id, "partner_id", false);
		
		this.log_uts = cu.getDate(this.log_uts, "log_uts", false);
		
		this.user_name = cu.getString(this.user_name, "user_name", false);
		this.partner_name = cu.getString(this.partner_name, "partner_name", false);
		
		if (loadSyncStatus) {
			// The stored status is read as a code string and turned back into the enum by
			// SyncStatus.fromCode.
			this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", false));
		}
	}
	
	/**
	 * Uses the same keys as loadData, so a container written here with given flags can be read
	 * back by loadData with the same flags.
	 */
	private ContainerUtil saveData(ContainerUtil cu, boolean withId, boolean saveSyncStatus) throws JSONException {

		if (withId) {
			cu.put(ID, this.id);
		}
		cu.put(UID, this.partner_data_log_uid);
		cu.put("user_id", this.user_id);
		cu.put("partner_id", this.partner_id);
		cu.put("log_uts", this.log_uts);
		
		cu.put("user_name", this.user_name);
		cu.put("partner_name", this.partner_name);
		
		if (saveSyncStatus) {
			cu.put("sync_status", this.sync_status);
		}
				
		return cu;
	}
	
	@Override
	protected void putToContainer(ContainerUtil values, boolean loadId, boolean includeRelations) {
		// The database and Bundle form always carries sync_status, and includeRelations is
		// ignored. A JSONException is logged rather than thrown, which can leave values only
		// partly filled.
		try {
			this.saveData(values, loadId, true);
		} catch (JSONException e) {
			Log.errorWithThrowable(LOG, e.getMessage(), e);
		}
	}
	
	@Override
	public void loadFromJson(JSONObject json) throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(json);
			this.loadData(cu, false, false);
		} catch (PantheonError e) {
			// The cause's message is passed on as the argument of the localized error text.
			throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
		}
	}
	

	@Override
	public JSONObject putToJson() throws PantheonError {
		try {
			ContainerUtil cu = new ContainerUtil(new JSONObject());
			// Writes neither id nor sync_status, matching what loadFromJson expects to read.
			cu = this.saveData(cu, false, false);
			return cu.getJsonObject();
		} catch (JSONException e) {
			throw new PantheonError(R.string.error_cloud_entity_save, e);
		}
	}
	
	
	/**
	 * Returns the first row whose UID column equals uid. It reads nothing from this instance.
	 */
	public PartnerDataLog get(String uid) {
		return (PartnerDataLog) _queryFirst(PartnerDataLog.TABLE, PartnerDataLog.ID, PartnerDataLog.class, "SELECT * FROM " + PartnerDataLog.TABLE + " WHERE " + UID + " = ?", new String[] {uid});
	}
	
	@Override
	public void saveJson() {
		// Rows stored from JSON are marked SENT, so queryBySyncStatus(READY) does not pick them up
		// again.
		save(SyncStatus.SENT);
	}
	
	public void save() {
		save(SyncStatus.READY);
	}
	
	public void save(SyncStatus syncStatus) {
		// The field is set before the values are built, so putToContainer already writes the new
		// status.
		this.sync_status = syncStatus;
		
		ContentValues values = new ContentValues();
		this.putContentValues(values, false);

		// The status written by putToContainer is replaced by its Format.sqlEnum string, which is
		// the form queryBySyncStatus compares against. If syncStatus is null, the field stays null
		// and nothing is replaced.
		if (syncStatus != null) {
			values.remove("syncStatus");
			values.put("sync_status", Format.sqlEnum(syncStatus));
		}
		
		_save(PartnerDataLog.TABLE, PartnerDataLog.ID, values);
	}

	public void markSent() {
		super.baseMarkSent(PartnerDataLog.TABLE, PartnerDataLog.ID);
	}

	public void delete() {
		_delete(PartnerDataLog.TABLE, PartnerDataLog.ID);
	}
	

	@Override
	public void loadFromCursor(Cursor c) {
		ContainerUtil cu = new ContainerUtil(c);
		try {
			// Cursor rows carry both id and sync_status. A load error is only logged, so the
			// object can come back partly filled.
			this.loadData(cu, true, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(PartnerDataLog.LOG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromBundle(android.os.Bundle values, boolean loadId) {
		try {
			ContainerUtil cu = new ContainerUtil(values);
			this.loadData(cu, loadId, true);
		} catch (PantheonError e) {
			Log.errorWithThrowable(PartnerDataLog.LOG, e.getMessage(), e);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// The exact class check means instances of a subclass never compare equal to a
		// PartnerDataLog.
		if (getClass() != o.getClass())
			return false;

		if (!super.equals(o))
			return false;

		PartnerDataLog sp = (PartnerDataLog) o;

		if (this.partner_data_log_uid != null?
				!this.partner_data_log_uid.equals(sp.partner_data_log_uid):
					sp.partner_data_log_uid != null)
			return false;

		if (this.user_id != null?
				!this.user_id.equals(sp.user_id):
					sp.user_id != null)
			return false;

		if (this.user_name != null?
				!this.user_name.equals(sp.user_name):
					sp.user_name != null)
			return false;

		if (this.partner_id != null?
				!this.partner_id.equals(sp.partner_id):
					sp.partner_id != null)
			return false;

		if (this.partner_name != null?
				!this.partner_name.equals(sp.partner_name):
					sp.partner_name != null)
			return false;

		if (this.log_uts != null?
				!this.log_uts.equals(sp.log_uts):
					sp.log_uts != null)
			return false;

		return true;

	}
	
	@Override
	public int hashCode() {
		// Covers the same six fields as equals on top of the base hash, so objects that are equal
		// share a hash.
		int result = super.hashCode();

		result = 31 * result + (partner_data_log_uid != null? partner_data_log_uid.hashCode(): 0);
		result = 31 * result + (user_id != null? user_id.hashCode(): 0);
		result = 31 * result + (user_name != null? user_name.hashCode(): 0);
		result = 31 * result + (partner_id != null? partner_id.hashCode(): 0);
		result = 31 * result + (partner_name != null? partner_name.hashCode(): 0);
		result = 31 * result + (log_uts != null? log_uts.hashCode(): 0);

		return result;
	}
}
