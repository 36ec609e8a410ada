/*
 * Maps one row of tRA_LinkPackageStreams, which pairs a package id with a streams id, onto an
 * entity. Static finders and get go through the base queryFirst and queryList, which reuse
 * instances the session holds. save and saveWithSyncStatus build ContentValues via putFields and
 * hand them to upsertRow. loadFields and putFields are the one field mapping shared by the cursor,
 * Bundle, JSON and ContentValues paths, and they read or write the row id only when asked.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPackageStream extends SyncableEntity implements Entity2 {

    public Long streamsId;
    public Long packageId;

    /**
     * Inserts the link at once in its own transaction; the returned object already has rowId set
     * by upsertRow.
     */
    public static LinkPackageStream create(long packageId, long streamId) {
        LinkPackageStream ls = new LinkPackageStream();
        ls.packageId = packageId;
        ls.streamsId = streamId;
        ls.saveInTransaction();
        return ls;
    }

    /**
     * Both ids are numbers concatenated into the SQL, so nothing is bound and null is passed as
     * the parameter array. Returns the first matching link or null.
     */
    public static LinkPackageStream findByPackageAndStreams(long packageId, long streamsId) {
        String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_package_id = " + packageId +
                " AND exchange_streams_id = " + streamsId;
        return queryFirst("tRA_LinkPackageStreams", "link_package_streams_id",
                LinkPackageStream.class, query, null);
    }

    /**
     * Every link for the package, or an empty list when there is none.
     */
    public static ArrayList<LinkPackageStream> findAllByPackage(long packageId) {
        String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_package_id = " + packageId;
        return queryList("tRA_LinkPackageStreams", "link_package_streams_id",
                LinkPackageStream.class, query, null);
    }

    public static ArrayList<LinkPackageStream> findAllByStreams(long streamId) {
        String query = "SELECT * FROM tRA_LinkPackageStreams WHERE exchange_streams_id = " + streamId;
        return queryList("tRA_LinkPackageStreams", "link_package_streams_id",
                LinkPackageStream.class, query, null);
    }


    /**
     * Finds the link whose link_package_streams_uid equals remoteId, bound as a parameter; null
     * when none.
     */
    @Override
    public LinkPackageStream get(String remoteId) {
        String query = "SELECT * FROM tRA_LinkPackageStreams WHERE link_package_streams_uid = ?";
        return queryFirst("tRA_LinkPackageStreams", "link_package_streams_id",
                LinkPackageStream.class, query, new String[]{remoteId});
    }

    /**
     * Writes both ids without the id column, so upsertRow decides between insert and update from
     * rowId.
     */
    @Override
    public void save() {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        upsertRow("tRA_LinkPackageStreams", "link_package_streams_id", values);
    }

    /**
     * Like save, but also sets sync_status in the form Format.sqlEnum produces. A null status
     * leaves sync_status out of the values, so an update keeps the stored one.
     */
    public void saveWithSyncStatus(SyncStatus newSyncStatus) {
        ContentValues values = new ContentValues();
        toContainer(values, false);
        if (newSyncStatus != null) {
            values.put("sync_status", Format.sqlEnum(newSyncStatus));
        }
        upsertRow("tRA_LinkPackageStreams", "link_package_streams_id", values);
    }

    /**
     * Serializes only the two link ids, never the row id, through the same putFields used for the
     * database.
     */
    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil json = putFields(new ContainerUtil(new JSONObject()), false, false);
            return json.getJsonObject();
        } catch (JSONException e) {
            throw new AppException(R.string.error_json_write, e);
        }
    }

    /**
     * A load failure is rethrown with its message passed as the format argument of the error
     * resource.
     */
    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            loadFields(new ContainerUtil(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_json_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Re-saves the current ids and stamps the row SENT.
     */
    @Override
    public void sync() {
        saveWithSyncStatus(SyncStatus.SENT);
    }

    /**
     * Goes through deleteRecord, whereas delete uses the base deleteRow.
     */
    @Override
    public void delete2() {
        deleteRecord("tRA_LinkPackageStreams", "link_package_streams_id");
    }


    /**
     * Stricter than a plain id match: the exact classes must be the same, super.equals must hold,
     * and both link ids must match, with two nulls counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        LinkPackageStream that = (LinkPackageStream) o;

        if (streamsId != null ? !streamsId.equals(that.streamsId) : that.streamsId != null) return false;
        return packageId != null ? packageId.equals(that.packageId) : that.packageId == null;
    }

    /**
     * Starts from the superclass hash and folds in both ids in the order equals checks them.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (streamsId != null ? streamsId.hashCode() : 0);
        result = 31 * result + (packageId != null ? packageId.hashCode() : 0);
        return result;
    }


    @Override
    public void delete() {
        deleteRow("tRA_LinkPackageStreams", "link_package_streams_id");
    }

    /**
     * Errors from loadFields are logged and swallowed, so fields read before the failure stay set.
     */
    @Override
    public void loadFromBundle(Bundle values, boolean loadId) {
        try {
            loadFields(new ContainerUtil(values), loadId, true);
        } catch (AppException e) {
            Log.debugWithThrowable("LinkPackageStreams", e.getMessage(), e);
        }
    }

    /**
     * Always reads the row id, because queryFirst and queryList register the entity under rowId
     * straight after loading.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        ContainerUtil values = new ContainerUtil(cursor);
        try {
            loadFields(values, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("LinkPackageStreams", e.getMessage(), e);
        }
    }

    /**
     * JSON errors are logged and swallowed, which can leave values partly filled.
     */
    @Override
    protected void putToContainer(ContainerUtil values, boolean saveId, boolean toPrivacyFilter) {
        try {
            putFields(values, saveId, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("LinkPackageStreams", e.getMessage(), e);
        }
    }


    /**
     * The row id is read only when loadId is set, so JSON input never replaces rowId.
     */
    private void loadFields(ContainerUtil values, boolean loadId, boolean fromLocalDb) throws AppException {

        if (loadId) {
            rowId = values.getLong(rowId, "link_package_streams_id", false);
        }

        streamsId = values.getLong(streamsId, "exchange_streams_id", true);
        packageId = values.getLong(packageId, "exchange_package_id", true);
    }

    /**
     * Returns the same container so toJson can take the JSON object back out of it.
     */
    private ContainerUtil putFields(ContainerUtil values, boolean saveId, boolean fromLocalDb) throws JSONException {

        if (saveId) {
            values.put("link_package_streams_id", rowId);
        }

        values.put("exchange_streams_id", streamsId);
        values.put("exchange_package_id", packageId);

        return values;
    }
}
