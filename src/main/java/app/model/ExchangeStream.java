/*
 * Represents one row of tRA_ExchangeStreams, which holds a name and a url and is linked to
 * exchange packages through tRA_LinkPackageStreams. createFromUrl builds and saves a new row from
 * a URL. writeFields and readFields hold the column mapping shared by the database, bundle, cursor
 * and JSON paths. Unlike the package mapping, this one has no sync_status: save writes none, and
 * only saveWithSyncStatus and sync add it. toJson leaves out url, and findByPackageId returns the
 * streams that a package links to.
 */
package app.model;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import error.AppException;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ContainerUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeStream extends SyncableEntity implements Entity2 {

    public String uid;

    public Date creationTime;

    public String type;

    public String name;

    public String url;

    public static ExchangeStream createFromUrl(String url) {
        ExchangeStream stream = new ExchangeStream();
        stream.uid = Format.getNewUid();
        stream.creationTime = new Date();
        // URLUtil.guessFileName derives the name from the URL, usually from its last path segment;
        // no content disposition or MIME type is given to it.
        stream.name = URLUtil.guessFileName(url, null, null);
        stream.url = url;
        // Every stream made here gets type I, and no syncStatus is set before the transactional
        // save.
        stream.type = "I";
        stream.saveInTransaction();
        return stream;
    }

    @Override
    protected void putToContainer(ContainerUtil cv, boolean targetRaw, boolean sync) {
        try {
            // sync is passed as true, but writeFields has no sync_status column, so the flag
            // changes nothing. A JSONException is only logged.
            writeFields(cv, targetRaw, true);
        } catch (JSONException e) {
            Log.debugWithThrowable("DocumentItem", e.getMessage(), e);
        }
    }

    private ContainerUtil writeFields(ContainerUtil cv, boolean targetRaw, boolean sync) throws JSONException
    {
        if (targetRaw) {
            // The local key goes out only for raw targets; toJson passes false.
            cv.put("exchange_streams_id", rowId);
        }

        cv.put("exchange_streams_uid", uid);
        cv.put("creation_time", creationTime);
        cv.put("type", type);
        cv.put("name", name);
        // url is written for the database and bundles, but toJson removes it again.
        cv.put("url", url);

        return cv;
    }

    @Override
    public void loadFromBundle(Bundle values, boolean fromRaw) {
        try {
            readFields(new ContainerUtil(values), fromRaw, true);
        }
        catch(AppException e) {
            Log.debugWithThrowable("DocumentItem", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // read all fields from the cursor
        ContainerUtil ca = new ContainerUtil(c);
        try {
            readFields(ca, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("DocumentItem", e.getMessage(), e);
        }
    }

    /**
     * The sync flag has no effect here, because sync_status is never read back into a stream.
     */
    private void readFields(ContainerUtil cv, boolean sourceRaw, boolean sync) throws AppException
    {
        if (sourceRaw) {
            // Only raw sources set rowId, so fromJson keeps the current one.
            rowId = cv.getLong(rowId, "exchange_streams_id", false);
        }

        uid = cv.getString(uid, "exchange_streams_uid", false);
        creationTime = cv.getDate(creationTime, "creation_time", false);
        type = cv.getString(type, "type", false);
        name = cv.getString(name, "name", true);
        url = cv.getString(url, "url", true);
    }

    public static ExchangeStream findById(long id)
    {
        return Entity.findById("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, id);
    }

    @Override
    public void save() {

        ContentValues cv = new ContentValues();
        // toContainer writes no sync_status here, so save alone does not set the status column.
        toContainer(cv, false);

        upsertRow("tRA_ExchangeStreams", "exchange_streams_id", cv);
    }

    /*******************************************************************************************************
     override equals and hascode
     *******************************************************************************************************/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ExchangeStream that = (ExchangeStream) o;

        if (uid != null ? !uid.equals(that.uid) : that.uid != null) return false;
        if (creationTime != null ? !creationTime.equals(that.creationTime) : that.creationTime != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares. For example, with super.hashCode() of
        // 0 and only type set to I, the result is 73 * 31 * 31 = 70153.
        int result = super.hashCode();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        result = 31 * result + (creationTime != null ? creationTime.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);

        return result;
    }

    @Override
    public void delete() {
        deleteRow("tRA_ExchangeStreams", "exchange_streams_id");
    }

    /**
     * writeFields has no sync_status, so a non-null status is added to the values here.
     */
    public void saveWithSyncStatus(SyncStatus status) {
        ContentValues cv = new ContentValues();
        toContainer(cv, false);
        if (status != null) {
            cv.put("sync_status", Format.sqlEnum(status));
        }
        upsertRow("tRA_ExchangeStreams", "exchange_streams_id", cv);
    }

    @Override
    public void sync() {
        // Marks the stream SENT with a full upsert of all its fields.
        saveWithSyncStatus(SyncStatus.SENT);
    }

    @Override
    public void delete2() {
        deleteRecord("tRA_ExchangeStreams", "exchange_streams_id");
    }

    @Override
    public ExchangeStream get(String id) {
        // Exact, case-sensitive uid match; queryFirst yields a single stream.
        String query = "SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_uid = ?";
        String accounts[] = new String[1];
        accounts[0] = id;
        return Entity.queryFirst("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, query, accounts);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(new JSONObject());
            writeFields(cva, false, false);

            JSONObject json = cva.getJsonObject();
            // The url is dropped, so it never appears in a package payload, while the other
            // fields, type included, are sent.
            json.remove("url");

            return json;
        }
        catch(JSONException e) { throw new AppException(R.string.error_json_write, e); }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ContainerUtil cva = new ContainerUtil(json);
            // Both flags are false, so loading JSON reads neither the row id nor a sync status.
            readFields(cva, false, false);
        }
        catch(AppException e) { throw new AppException(R.string.error_json_load_arg, e, new Object[]{e.getMessage()}); }
    }

    public static ArrayList<ExchangeStream> findByPackageId(long packageId)
    {
        // Uses an inner JOIN, so a link whose stream row is gone yields no result.
        // packageId is a long, so the concatenation adds digits only.
        String query = "SELECT i.* FROM tRA_LinkPackageStreams AS l INNER JOIN tRA_ExchangeStreams AS i ON l.exchange_streams_id = i.exchange_streams_id " +
                "WHERE l.exchange_package_id =  " + packageId;
        String accounts[] = null;

        // The join keeps duplicates, so a stream linked to this package by several link rows
        // appears once per link row.
        return Entity.queryList("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, query, accounts);
    }

    public static String findUrlById(int id)
    {
        // id is an int, so concatenation adds digits only. The cast expects Entity.queryUrl to
        // return a String or null; any other type throws ClassCastException.
        String query = "SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_id =  " + id;
        return (String) Entity.queryUrl(query);
    }

}
