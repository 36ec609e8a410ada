/*
 * Stores one row of tRA_LinkPackageStreams, which pairs a package id with a streams id, and moves
 * it between the database, bundles and JSON. Lookups go through the inherited queryFirst and
 * queryList helpers, which return the session's cached instance for a known row id before building
 * a new one from the cursor. The bundle, cursor, container and JSON paths all run through
 * loadFields and putFields, so those two decide which columns are read and written. Saving inserts
 * when entityId is null and updates that row otherwise, because saveRow chooses by entityId.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

/**
 * Many to many link between an exchange package
 * and exchange streams
 */
public class LinkPackageStreams extends SyncableEntity implements CloudEntity {

	/**
	 * Id of the package side of the link, stored in exchange_package_id; it is boxed, so an unset
	 * value stays null.
	 */
	public  Long packageId;
	/**
	 * Id of the streams side of the link, stored in exchange_streams_id.
	 */
	public  Long streamsId;

	private static final String FIELD_PACKAGE_ID = "exchange_package_id";
	private static final String FIELD_STREAMS_ID = "exchange_streams_id";
	private static final String FIELD_LINK_PACKAGE_STREAMS_ID = "link_package_streams_id";
	private static final String TABLE_NAME = "tRA_LinkPackageStreams";
	private static final String TAG = "LinkPackageStreams";

    /**
     * Builds the link and persists it at once in its own transaction; on return entityId holds the
     * new row id, because saveRow inserts when the id is null and writes the generated id back.
     */
    public static LinkPackageStreams create(long packageId, long streamsId) {
        LinkPackageStreams link = new LinkPackageStreams();
        link.packageId = packageId;
        link.streamsId = streamsId;
        link.saveInTransaction();
        return link;
    }


	public static LinkPackageStreams findByPackageAndStreams(long packageId, long streamsId) {

        // Returns null when no row matches and uses only the first cursor row when several do; the
        // ids are longs, so they are written into the SQL text directly and no bind arguments are
        // passed.
        return queryFirst(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, LinkPackageStreams.class,
                "SELECT * FROM " + TABLE_NAME + " WHERE " +
                        FIELD_PACKAGE_ID + " = " + packageId + " AND " +
                        FIELD_STREAMS_ID + " = " + streamsId, null);

    }

	public static ArrayList<LinkPackageStreams> findAllByPackage(long packageId) {
		// Returns an empty list, not null, when the package has no links; each element is the
		// session-cached instance for its row id if one is cached.
		return queryList(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, LinkPackageStreams.class,
                "SELECT * FROM " + TABLE_NAME + " WHERE " +
						FIELD_PACKAGE_ID + " = " + packageId, null);
	}
	public static ArrayList<LinkPackageStreams> findAllByStreams(long streamsId) {

		return queryList(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, LinkPackageStreams.class,
                "SELECT * FROM " + TABLE_NAME + " WHERE " +
						FIELD_STREAMS_ID + " = " + streamsId, null);
	}

	// Protected

	@Override
	public void loadFromBundle(Bundle bundle, boolean withId) {
		try {
			loadFields(new ParamContainer(bundle), withId, true);
		} catch (AppException e) {
			Log.debugWithThrowable(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void loadFromCursor(Cursor cursor) {
		ParamContainer reader = new ParamContainer(cursor);
		try {
			// A cursor row always carries the id, so withId is forced to true; a load failure is
			// only logged, so fields read before the failure keep their new values and the rest
			// keep their old ones.
			loadFields(reader, true, true);
		} catch (AppException e) {
			Log.debugWithThrowable(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected void putToContainer(ParamContainer writer,
			boolean withId, boolean save) {
		try {
			// The caller's save flag is not forwarded and putFields always receives true; a JSON
			// error is only logged, so the container may be left partly filled.
			putFields(writer,withId, true);
		} catch (JSONException e) {
			Log.debugWithThrowable(TAG, e.getMessage(), e);
		}
	}

	// Private

	private void loadFields(ParamContainer reader, boolean withId,
			boolean cursor) throws AppException {
		// When withId is false the current entityId is left untouched, which lets fromJson load
		// data into an existing link without changing its row.
		if (withId)
			entityId = reader.getLong(entityId, FIELD_LINK_PACKAGE_STREAMS_ID, false);
		streamsId = reader.getLong(streamsId, FIELD_STREAMS_ID, true);
		packageId = reader.getLong(packageId, FIELD_PACKAGE_ID, true);
	}

	private ParamContainer putFields(ParamContainer writer,
			boolean withId, boolean save) throws JSONException {

		if (withId)
			writer.putValue(FIELD_LINK_PACKAGE_STREAMS_ID, entityId);
        writer.putValue(FIELD_STREAMS_ID, streamsId);
        writer.putValue(FIELD_PACKAGE_ID, packageId);
		// Returns the same writer it was given, so toJson can take the JSON object from it.
		return writer;
	}

	/*******************************************************************************************
	 * Entity syncable override
	 *******************************************************************************************/
    @Override
    public LinkPackageStreams findByUid(String uid) {

        return queryFirst(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, LinkPackageStreams.class,
                "SELECT * FROM " + TABLE_NAME + " WHERE link_package_streams_uid = ?",
                new String[]{uid});

    }

	public void saveWithStatus(SyncStatus status) {
		ContentValues values = new ContentValues();
		putToValues(values, false);
		// A null status writes no sync_status column, so an update leaves the stored value as it
		// is.
		if (status != null) {
			values.put("sync_status", FormatUtil.codedValueToString(status));
		}
		saveRow(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, values);
	}

	/*******************************************************************************************
	 * Entity override
	 *******************************************************************************************/

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Base equals compares entityId first, then both link ids are compared; two unsaved links
		// with null ids and the same pair compare equal.
		if (!super.equals(other))
			return false;
		// Requires an exact class match, so a subclass instance never equals a LinkPackageStreams.
		if (getClass() != other.getClass())
			return false;
		LinkPackageStreams comparator = (LinkPackageStreams) other;
		if (streamsId == null) {
			if (comparator.streamsId != null)
				return false;
		} else if (!streamsId.equals(comparator.streamsId))
			return false;
		if (packageId == null) {
			if (comparator.packageId != null)
				return false;
		} else if (!packageId.equals(comparator.packageId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Example: with entityId null the base gives 31, streamsId 2 gives 31*31+2 = 963, and
		// packageId 5 gives 963*31+5 = 29858.
		int result = super.hashCode();
		result = prime * result
				+ ((streamsId == null) ? 0 : streamsId.hashCode());
		result = prime * result
				+ ((packageId == null) ? 0 : packageId.hashCode());
		return result;
	}



	/*******************************************************************************************
	 * Save mobile app
	 *******************************************************************************************/
	@Override
	public void save() {
		ContentValues values = new ContentValues();
		// A local save writes no sync_status; saveRemote, by contrast, marks the row SENT.
		putToValues(values, false);
		saveRow(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID, values);
	}
	/*******************************************************************************************
	 * RemoteSave/Update (Cloud)
	 *******************************************************************************************/
	@Override
	public void saveRemote() {
		saveWithStatus(SyncStatus.SENT);
	}

	/** Acts as a load from JSON object ***/
	@Override
	public void fromJson(JSONObject json) throws AppException {
		try {
			// The JSON never carries the row id, so withId is false and the local id is kept; any
			// load error is rewrapped with the cloud-load message resource.
			loadFields(new ParamContainer(json), false, false);
		} catch (AppException ae) {
			throw new AppException(R.string.error_cloud_entity_load_arg,
                    ae, new Object[]{ae.getMessage()});
		}
	}

	@Override
	public JSONObject toJson() throws AppException {
		try {
			// Leaves the id out for the same reason and returns the JSON object held by the
			// container that putFields filled.
			return putFields(new ParamContainer(new JSONObject()), false, false).getJson();
		} catch (JSONException je) {
			throw new AppException(R.string.error_cloud_entity_save, je);
		}
	}

    @Override
    public void deleteRemote() {
        // Delegates to the inherited deleteById with this table and its id column.
        deleteById(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID);
    }

    @Override
    public void delete() {
        // deleteRow throws a RuntimeException unless exactly one row is removed; with a null id it
        // only reports the call and returns.
        deleteRow(TABLE_NAME, FIELD_LINK_PACKAGE_STREAMS_ID);
    }
}
