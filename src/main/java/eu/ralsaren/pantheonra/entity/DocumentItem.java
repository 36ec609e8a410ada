/*
 * Maps one stream row of tRA_ExchangeStreams to and from SQLite cursors, bundles, ContentValues
 * and cloud JSON, using the same shared loadData and saveData pattern as Document. Items are tied
 * to packages through tRA_LinkPackageStreams, which queryAll joins on. createNewScannedDocument
 * builds and stores an item for a local file URL. That URL is kept locally but removed from the
 * JSON that Document.putToJson places under "streams".
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentItem extends SyncableEntity implements IJsonifiable {

    public static final String LOG = "DocumentItem";
    public static final String TABLE = "tRA_ExchangeStreams";
    public static final String ID = "exchange_streams_id";
    public static final String UID = "exchange_streams_uid";

    public String exchange_streams_uid;
    public Date creation_time;
    public String type;
    public String name;
    /**
     * Local location of the stream; putToJson strips it from the cloud payload.
     */
    public String url;

    public static DocumentItem get(long exchange_streams_id) {
        return _get(TABLE, ID, DocumentItem.class, exchange_streams_id);
    }

    /**
     * Returns one row per link row of the package. Because of the inner JOIN, a link without a
     * matching stream yields no row.
     */
    public static ArrayList<DocumentItem> queryAll(long packageId) {
        String sql = "SELECT i.* FROM tRA_LinkPackageStreams AS l " +
                " INNER JOIN tRA_ExchangeStreams AS i ON l.exchange_streams_id = i.exchange_streams_id " +
                " WHERE l.exchange_package_id =  " + packageId;
        return _queryAll(TABLE, ID, DocumentItem.class, sql, null);
    }

    /**
     * The id is concatenated into the SQL, and the result of _queryOne is cast to String.
     */
    public static String queryOne(int exchange_streams_id) {
        String sql = "SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_id =  " + exchange_streams_id;
        return (String) _queryOne(sql);
    }

    /**
     * The JSON path passes includeId false, so a cloud payload keeps the local id unchanged. No
     * status key is read in this method.
     */
    private void loadData(ContainerUtil cu, boolean includeId, boolean loadStatus) throws PantheonError {
        if (includeId) id = cu.getLong(id, ID, false);
        exchange_streams_uid = cu.getString(exchange_streams_uid, UID, false);
        creation_time = cu.getDate(creation_time, "creation_time", false);
        type = cu.getString(type, "type", false);
        name = cu.getString(name, "name", true);
        url = cu.getString(url, "url", true);
    }

    /**
     * Keys must match loadData. No status key is written here, whatever includeStatus is.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean includeId, boolean includeStatus) throws JSONException {
        if (includeId) cu.put(ID, id);
        cu.put(UID, exchange_streams_uid);
        cu.put("creation_time", creation_time);
        cu.put("type", type);
        cu.put("name", name);
        cu.put("url", url);
        return cu;
    }

    //--- Constructor

    public static DocumentItem createNewScannedDocument(String url) {
        DocumentItem item = new DocumentItem();
        item.exchange_streams_uid = Format.getNewUUid();
        item.creation_time = new Date();
        item.name = URLUtil.guessFileName(url, null, null);
        item.url = url;
        item.type = "I";
        item.saveAndCommit();
        return item;
    }

    @Override
    protected void putToContainer(ContainerUtil cu, boolean withId, boolean fromJson) {
        try {
            saveData(cu, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    //--- Saving methods

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            saveData(cu, false, false);
            JSONObject jsonObject = cu.getJsonObject();
            // Do not send url
            jsonObject.remove("url");
            return jsonObject;
        } catch (JSONException e) {
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    @Override
    public DocumentItem get(String uid) {
        String sql = "SELECT * FROM " + DocumentItem.TABLE +
                " WHERE " + UID + " = ?";
        String[] arg = {uid};
        return (DocumentItem) _queryFirst(TABLE, ID, DocumentItem.class, sql, arg);
    }

    @Override
    public void saveJson() {
        save(SyncStatus.SENT);
    }

    @Override
    public void save() {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        _save(TABLE, ID, values);
    }

    /**
     * The status goes only into the written values. Unlike Document.save(SyncStatus), this
     * object's sync_status field is left as it was.
     */
    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, values);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void loadFromCursor(Cursor cur) {
        ContainerUtil cu = new ContainerUtil(cur);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle extras, boolean includeId) {
        try {
            ContainerUtil cu = new ContainerUtil(extras);
            loadData(cu, includeId, true);
        } catch (PantheonError e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    //--- Object generated methods

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DocumentItem that = (DocumentItem) o;

        if (exchange_streams_uid != null ? !exchange_streams_uid.equals(that.exchange_streams_uid) : that.exchange_streams_uid != null)
            return false;
        if (creation_time != null ? !creation_time.equals(that.creation_time) : that.creation_time != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (exchange_streams_uid != null ? exchange_streams_uid.hashCode() : 0);
        result = 31 * result + (creation_time != null ? creation_time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }


}
