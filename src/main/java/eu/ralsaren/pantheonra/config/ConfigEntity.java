/*
 * Maps one row of tRA_ComConfiguration to and from JSON, Cursor rows and ContentValues, all
 * through one loadData/saveData pair over a ContainerUtil. JSON transfer leaves out the id and
 * sync_status; database reads include both, and database writes include sync_status.
 * save(ContentValues) updates the row by name or inserts it, then pushes text_value into
 * ConfigController's cache so that cached reads match the table. queryBySyncStatus selects rows
 * for upload, excluding the 'Sync' group and the protected names.
 */
package eu.ralsaren.pantheonra.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.ContainerUtil;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigEntity implements IJsonifiable {
    public static final String TABLE = "tRA_ComConfiguration";

    public static final String LOG = "ConfigEntity";
    public static final String UID = "name";
    public static final String ID = "configuration_id";

    // items that are neither saved from JSON nor selected for sync
    private static final HashSet<String> protected_items = new HashSet<>();

    static {
        // These names are kept out of saveJson() and out of the results of queryBySyncStatus().
        protected_items.add("next_generation");
        protected_items.add("last_sync_text");
        protected_items.add("server_time");

    }


    /**
     * Filled only from cursor reads; the JSON and ContentValues writes here leave it out.
     */
    public Long id;
    public String name;
    public String configuration_group;
    public String description;
    public String text_value;
    /**
     * Set only from cursor reads and by markSent(); loading from JSON leaves it untouched.
     */
    private SyncStatus sync_status;


    /**
     * idPresent adds the configuration_id column and withDbFields adds sync_status; saveData takes
     * the same two flags, so reads and writes cover matching keys.
     */
    private void loadData(ContainerUtil cu, boolean idPresent, boolean withDbFields) throws PantheonError {
        if (idPresent) this.id = cu.getLong(this.id, ID, false);
        this.name = cu.getString(this.name, UID, false);
        this.configuration_group = cu.getString(this.configuration_group, "configuration_group", true);
        this.description = cu.getString(this.description, "description", true);
        this.text_value = cu.getString(this.text_value, "text_value", true);
        if(withDbFields) this.sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status",false));
    }

    private ContainerUtil saveData(ContainerUtil cu, boolean idPresent, boolean withDbFields) throws JSONException {
        if (idPresent) cu.put(ID, this.id);
        cu.put(UID, this.name);
        cu.put("configuration_group", this.configuration_group);
        cu.put("description", this.description);
        cu.put("text_value", this.text_value);
        if(withDbFields) cu.put("sync_status", this.sync_status);
        return cu;
    }

    /**
     * Reads without the id and sync_status, and rewraps any PantheonError in a cloud-load error
     * that carries the cause's message.
     */
    @Override
    public void loadFromJson(JSONObject source) throws PantheonError {
        try {
            final ContainerUtil cu = new ContainerUtil(source);
            loadData(cu, false, false);
        } catch (PantheonError e) {
            throw new PantheonError(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    /**
     * Produces only name, configuration_group, description and text_value.
     */
    @Override
    public JSONObject putToJson() throws PantheonError{
        try {
            return saveData(new ContainerUtil(new JSONObject()), false, false).getJsonObject();
        } catch (JSONException e1) {
            throw new PantheonError(R.string.error_cloud_entity_save, e1);
        }

    }

    // database operations
    @Override
    public ConfigEntity get(String name) {
        // Returns null when no row has this name; when several rows match, only the first is used.
        String sql = "SELECT * FROM tRA_ComConfiguration WHERE " + UID + " = ?";
        String[] arg = {name};
        ConfigEntity item = queryFirst(sql, arg);
        return item;
    }

    /**
     * Protected names are dropped without notice; any other entry is stored as SENT, so a later
     * queryBySyncStatus(READY) does not pick it up.
     */
    @Override
    public void saveJson() {
        if (protected_items.contains(this.name)) return;
        save(SyncStatus.SENT);
    }

    /**
     * Writes only sync_status, plus the name that save adds, to the row, then updates the field;
     * save also rewrites the cached value from this object's current text_value.
     */
    @Override
    public void markSent() {
        ContentValues values = new ContentValues();
        values.put("sync_status", Format.sqlEnum(SyncStatus.SENT));
        save(values);
        sync_status = SyncStatus.SENT;
    }

    /**
     * Writes every field except the id; a non-null syncStatus overrides the status taken from the
     * field.
     */
    public void save(SyncStatus syncStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", Format.sqlEnum(syncStatus));
        }
        save(values);
    }

    /**
     * A JSONException is only logged, so values may be left partly filled.
     */
    private void putContentValues(ContentValues values, boolean withId) {
        final ContainerUtil cu = new ContainerUtil(values);
        try {
            saveData(cu, withId, true);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, e.getMessage(), e);
        }
    }

    /**
     * Reads the row with its id and sync_status; a PantheonError is only logged, which can leave
     * this object partly loaded.
     */
    public void loadFromCursor(final Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            loadData(cu, true, true);
        } catch (PantheonError e1) {
            Log.errorWithThrowable(LOG, e1.getMessage(), e1);
        }
    }

    public static ArrayList<ConfigEntity> queryBySyncStatus(SyncStatus syncStatus) {
        // The explicit "is null" test is needed because <> against a null group yields null in
        // SQL, which would drop those rows.
        String sql = "SELECT * FROM tRA_ComConfiguration WHERE sync_status = ? AND (configuration_group <> 'Sync' OR configuration_group is null) ";
        sql += " AND " + UID + " not in (";
        String[] excludeItems = protected_items.toArray(new String[protected_items.size()]);
        // Names are quoted and inlined into the SQL rather than bound; with the three current
        // names, the clause becomes name not in
        // ('next_generation','last_sync_text','server_time'), in HashSet iteration order.
        for (int i = 0; i < excludeItems.length; i++) excludeItems[i] = "'" + excludeItems[i] + "'";
        sql += TextUtils.join(",", excludeItems);
        sql += ")";
        String[] arg = {Format.sqlEnum(syncStatus)};
        ArrayList<ConfigEntity> items = queryAll(sql, arg);
        return items;
    }

    /**
     * Looks up the row by name to choose between update and insert; an update must change exactly
     * one row, and a failed write reaches the caller as an exception. The cursor is closed in
     * finally on every path.
     */
    private void save(ContentValues values) {
        values.put("name", name);
        DbSession dbSession = DbSession.getSession();
        Cursor c = null;
        try {
            c = dbSession.soloDb().query("tRA_ComConfiguration", new String[]{UID}, UID + "=?", new String[]{name}, null, null, null);
            if(c.moveToFirst()) {
                Log.debug(LOG, "update ConfigEntity: " + values);
                final int numRows = dbSession.soloDb().update("tRA_ComConfiguration", values, UID + "=?", new String[]{name});
                if (numRows != 1) throw new RuntimeException("Cannot update " + getClass().getName());
            }
            else {
                Log.debug(LOG, "insert ConfigEntity: " + values);
                // SQLiteDatabase.insertOrThrow already throws when the insert fails, so the -1
                // check covers only that return value.
                long insertID = dbSession.soloDb().insertOrThrow("tRA_ComConfiguration", null, values);
                if (insertID == -1) throw new RuntimeException("Cannot create " + getClass().getName());
            }
            // Runs only after a successful write, which keeps ConfigController's cached value
            // equal to this entity's text_value.
            ConfigController.setOneCacheValue(name, text_value);
    } finally {
        if(c != null) c.close();
    }

    }


    /**
     * Reads only the first row and returns null when the query finds nothing.
     */
    private ConfigEntity queryFirst(String sql, String[] args) {
        DbSession dbSession = DbSession.getSession();
        Cursor c = dbSession.soloDb().rawQuery(sql, args);
        ConfigEntity entity = null;
        try {
            if (c.moveToFirst()) {
                entity = new ConfigEntity();
                entity.loadFromCursor(c);
            }
        } finally {
            c.close();
        }
        return entity;
    }

    /**
     * Builds one entity per row in query order; an empty result gives an empty list, never null.
     */
    private static ArrayList<ConfigEntity> queryAll(String sql, String[] args) {
        final ArrayList<ConfigEntity> items = new ArrayList<>();
        final DbSession dbSession = DbSession.getSession();
        final Cursor c = dbSession.soloDb().rawQuery(sql, args);
        try {
            for (boolean hasRows = c.moveToFirst(); hasRows; hasRows = c.moveToNext()) {
                final ConfigEntity entity = new ConfigEntity();
                entity.loadFromCursor(c);
                items.add(entity);
            }
        } finally {
            c.close();
        }
        return items;
    }
}
