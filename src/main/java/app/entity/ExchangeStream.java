/*
 * Keeps stream records in the tRA_ExchangeStreams table and converts each one between fields,
 * database rows, Android Bundles and cloud JSON. The Bundle, Cursor and JSON conversions and
 * fillValues all go through the private readFields and writeFields pair, so a key added to one
 * must be added to the other under the same name. Static helpers create a record from a file URI
 * and look records up by id, by uid or through the package link table. Saving, deleting and
 * refreshing are handed to inherited helpers, which get this table and its id column.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeStream extends SyncableEntity implements CloudEntity {

    /**
     * Set to a fresh FormatUtil.newUuid value in createFromFile; findByUid matches on it through
     * the exchange_streams_uid column.
     */
    public String uid;
    public Date creationTime;
    public String name;
    public String type;
    public String url;

    public static ExchangeStream createFromFile(String uri) {
        ExchangeStream item = new ExchangeStream();
        item.uid = FormatUtil.newUuid();
        item.creationTime = new Date();
        item.name = URLUtil.guessFileName(uri, null, null);
        item.url = uri;
        item.type = "I";
        item.save();
        return item;
    }

    /**
     * Delegates to the generic Entity lookup with this table and its key column; the class
     * argument types the result as ExchangeStream.
     */
    public static ExchangeStream findById(long id) {
        return Entity.findById("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class, id);
    }

    /**
     * Assigns fields in order, passing each current value as the getter's default. The id is read
     * only when withId is set: fromCursor passes true, fromJson passes false and fromBundle passes
     * its caller's flag. Only name and url are read with true as the last argument.
     */
    private void readFields(ParamContainer p, boolean withId, boolean shortFlag) throws AppException {
        if (withId) id = p.getLong(id, "exchange_streams_id", false);
        uid = p.getString(uid, "exchange_streams_uid", false);
        creationTime = p.getDate(creationTime, "creation_time", false);
        type = p.getString(type, "type", false);
        name = p.getString(name, "name", true);
        url = p.getString(url, "url", true);
    }

    /**
     * The inner JOIN starts from the link table. A link whose stream row is gone yields no
     * row. packageId is a long, so only digits and a sign reach the
     * SQL. For example, 42 gives "WHERE l.exchange_package_id =  42".
     */
    public static ArrayList<ExchangeStream> listByPackage(long packageId) {
        return Entity.queryList("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class,
                "SELECT i.* FROM tRA_LinkPackageStreams AS l INNER JOIN tRA_ExchangeStreams AS i ON" +
                        " l.exchange_streams_id = i.exchange_streams_id WHERE l.exchange_package_id = " +
                        " " +
                        packageId, null);
    }

    /**
     * The int id is joined into the SQL text, so only digits and a sign reach the query; 7 gives
     * "exchange_streams_id =  7". The Object returned by Entity.queryUrl is cast to String.
     */
    public static String getStreamKeyById(int id) {
        return (String) Entity.queryUrl("SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_id = " +
                " " + id);
    }

    /**
     * Uses the same keys as readFields, so a value written here can be read back there. It returns
     * the container it was given, which lets toJson call getJson on the result.
     */
    private ParamContainer writeFields(ParamContainer c, boolean withId, boolean shortFlag) throws JSONException {
        if (withId) c.putValue("exchange_streams_id", id);
        c.putValue("exchange_streams_uid", uid);
        c.putValue("creation_time", creationTime);
        c.putValue("type", type);
        c.putValue("name", name);
        c.putValue("url", url);
        return c;
    }

    @Override
    public void update() {
        // Unlike saveWithStatus, this adds no sync_status value before handing the row to saveRow.
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        saveRow("tRA_ExchangeStreams", "exchange_streams_id", cv);
    }

    @Override
    public ExchangeStream findByUid(String argUid) {
        // The uid is bound as a parameter rather than joined into the SQL text. queryFirst takes
        // the first matching row, so if uids repeat, the row the database returns first wins.
        return Entity.queryFirst("tRA_ExchangeStreams", "exchange_streams_id", ExchangeStream.class,
                "SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_uid = ?",
                new String[]{argUid});
    }

    public void saveWithStatus(SyncStatus state) {
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        // A null state leaves sync_status out of the values. Any other state is stored in the form
        // that FormatUtil.codedValueToString produces.
        if (state != null) {
            cv.put("sync_status", FormatUtil.codedValueToString(state));
        }
        saveRow("tRA_ExchangeStreams", "exchange_streams_id", cv);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer c = writeFields(new ParamContainer(new JSONObject()), false, false);
            JSONObject json = c.getJson();
            // url is removed after writeFields, so the JSON holds uid, creation time, type and
            // name, but neither the local id nor the device URI.
            json.remove("url");
            return json;
        } catch (JSONException je) {
            // A JSON write failure becomes an AppException with the cloud-save message, and the
            // original exception is kept as its cause.
            throw new AppException(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ParamContainer p = new ParamContainer(json);
            readFields(p, false, false);
        } catch (AppException e) {
            // Rewraps the read error with the cloud-load message and passes the original message
            // as its argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteEntity("tRA_ExchangeStreams", "exchange_streams_id");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        // Requires the exact same class and equal superclass state. Each of the five fields then
        // counts as equal only when both sides are null or both values are equal.
        if (!super.equals(obj)) return false;
        ExchangeStream other = (ExchangeStream) obj;
        if (uid == null) {
            if (other.uid != null) return false;
        } else if (!uid.equals(other.uid)) return false;
        if (creationTime == null) {
            if (other.creationTime != null) return false;
        } else if (!creationTime.equals(other.creationTime)) return false;
        if (type == null) {
            if (other.type != null) return false;
        } else if (!type.equals(other.type)) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (url == null) {
            if (other.url != null) return false;
        } else if (!url.equals(other.url)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from super.hashCode and folds in the same five fields that equals compares, so
        // objects that are equal also hash alike.
        int result = super.hashCode();
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        result = prime * result + ((creationTime == null) ? 0 : creationTime.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public void refresh() {
        refreshEntity("tRA_ExchangeStreams", "exchange_streams_id");
    }

    @Override
    public void fromBundle(Bundle bundle, boolean withId) {
        try {
            readFields(new ParamContainer(bundle), withId, true);
        } catch (AppException e) {
            // Read errors are only logged at debug level. Fields read before the failing key keep
            // their new values, and the caller sees no failure.
            Log.debugWithThrowable("DocumentItem", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor c) {
        ParamContainer p = new ParamContainer(c);
        try {
            // A cursor row carries the id column, so withId is always true here.
            readFields(p, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("DocumentItem", e.getMessage(), e);
        }
    }

    @Override
    protected void fillValues(ParamContainer out, boolean withId, boolean withStatus) {
        try {
            writeFields(out, withId, true);
        } catch (JSONException je) {
            Log.debugWithThrowable("DocumentItem", je.getMessage(), je);
        }
    }

}
