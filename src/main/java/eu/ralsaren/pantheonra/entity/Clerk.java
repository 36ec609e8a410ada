/*
 * Maps a clerk record, which links a user to a partner, to rows of the tRA_SetSubjUser table and
 * to JSON for cloud exchange. Static query helpers build parameterised SQL and pass it, with the
 * table, id column and class, to the inherited _get, _queryFirst and _queryAll helpers. The
 * Cursor, Bundle and JSON load paths all go through loadData, and putToContainer and putToJson go
 * through saveData. A new column therefore has to be added to both methods under the same key.
 * Cursor and Bundle loads include sync_status, but JSON in both directions leaves out the local id
 * and sync_status.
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

import org.json.JSONException;
import org.json.JSONObject;

public class Clerk extends SyncableEntity implements IJsonifiable {
    public static final String ID = "clerk_id";
    public static final String UID = "clerk_uid";
    public static final String TABLE = "tRA_SetSubjUser";

    /**
     * Matched by get(String) through the clerk_uid column; unlike id, it is always written to
     * JSON.
     */
    public String clerk_uid;
    // The partner id the clerk refers to
    public Long partner_id;
    // The user id of the person acting as a clerk
    public Long user_id;

    public static Clerk get(long id){
        return _get(TABLE, ID, Clerk.class, id);
    }

    public User getUser(){
        return User.get(user_id);
    }

    @Override
    public Clerk get(String uid){
        // The uid is bound as a parameter, and only table and column names come from constants; no
        // instance field is used, so any Clerk can serve as the finder.
        String sql = "SELECT * FROM "+TABLE+" WHERE "+UID+"=?";
        String[] arg = {uid};
        return (Clerk) Clerk._queryFirst(TABLE, ID, Clerk.class, sql, arg);
    }

    public static ArrayList<Clerk> queryBySyncStatus(SyncStatus syncStatus){
        String sql = "SELECT * FROM "+TABLE+" WHERE sync_status = ?";
        // The status is encoded with Format.sqlEnum, the same helper save(SyncStatus) uses to
        // write it, so stored and queried values stay comparable.
        String[] arg = {Format.sqlEnum(syncStatus)};
        return Clerk._queryAll(TABLE, ID, Clerk.class, sql, arg);
    }

    public static ArrayList<Clerk> queryByPartner(long partner_id){
        String sql = "SELECT * FROM "+TABLE+" WHERE partner_id = ?";
        String[] arg = {String.valueOf(partner_id)};
        return Clerk._queryAll(TABLE, ID, Clerk.class, sql, arg);
    }

    public static ArrayList<Clerk> queryAll(){
        String sql = "SELECT * FROM "+TABLE;
        // An empty argument array, because the statement has no placeholders.
        String[] arg = {};
        return Clerk._queryAll(TABLE, ID, Clerk.class, sql, arg);
    }

    public static Clerk queryFirstByPartner(Long partner_id){
        // A null partner returns null without querying; otherwise String.valueOf would bind the
        // text "null". With several matching rows, SQL without ORDER BY leaves open which one
        // comes first.
        if (partner_id == null)
            return null;
        String sql = "SELECT * FROM "+TABLE+" WHERE partner_id = ?";
        String[] arg = {String.valueOf(partner_id)};
        return (Clerk) _queryFirst(TABLE, ID, Clerk.class, sql, arg);
    }

    /** Returns the clerk entries of a specific user
     *
     * @param user_id The user we are interested for
     * @return The query result
     */
    public static ArrayList<Clerk> queryByUser(long user_id){
        String sql = "SELECT * FROM "+TABLE+" WHERE user_id = ?";
        String[] arg = {String.valueOf(user_id)};
        return Clerk._queryAll(TABLE, ID, Clerk.class, sql, arg);
    }

    // #region Serialization methods 

    /** Fills the current instance with data from a container.
     *
     * @param cu The container from where to load data
     * @param sync True if sync information has to be loaded.
     * @throws PantheonError
     */
    private void loadData(ContainerUtil cu, boolean id, boolean sync) throws PantheonError{
        // The id is read only when asked for; JSON loads pass false, so cloud data never
        // overwrites the local row id.
        if (id)
            this.id = cu.getLong(this.id, "clerk_id", false);
        clerk_uid = cu.getString(clerk_uid, "clerk_uid", false);
        partner_id = cu.getLong(partner_id, "partner_id", false);
        user_id = cu.getLong(user_id, "user_id", false);
        // Only local sources (Cursor, Bundle) carry sync_status; the status is read as a string
        // code and converted by SyncStatus.fromCode.
        if (sync)
            sync_status = SyncStatus.fromCode(cu.getString(null, "sync_status", true));
    }

    /** Places the current object data into a ContainerUtil;
     * this method is the inverse of loadData and should be complementary to it.
     *
     * @param cu The container where to save data
     * @return The initial container filled with object data.
     */
    private ContainerUtil saveData(ContainerUtil cu, boolean id, boolean sync) throws JSONException {
        if (id)
            cu.put("clerk_id", this.id);
        cu.put("clerk_uid", clerk_uid);
        cu.put("partner_id", partner_id);
        cu.put("user_id", user_id);
        if (sync)
            cu.put("sync_status", sync_status);
        return cu;
    }

    public Clerk(){
        super();
    }

    @Override
    public void loadFromCursor(Cursor c) {
        ContainerUtil cu = new ContainerUtil(c);
        try {
            // A load failure is logged, not thrown: fields assigned before the failing key keep
            // their new values and later ones keep their old ones.
            loadData(cu, true, true);
        }catch(PantheonError e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void putToContainer(ContainerUtil values, boolean includeId, boolean includeRelations){
        try {
            // The local container always receives sync_status, whatever the caller asks.
            saveData(values, includeId, true);
        }catch(JSONException e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle values, boolean includeId) {
        try {
            ContainerUtil cu = new ContainerUtil(values);
            loadData(cu, includeId, true);
        }catch(PantheonError e){
            Log.errorWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws PantheonError{
        try{
            ContainerUtil cu = new ContainerUtil(json);
            loadData(cu, false, false);
        }catch(PantheonError e){
            // Rewraps the failure under a cloud-load message resource, keeping the cause and its
            // text for the message argument.
            throw new PantheonError(R.string.error_cloud_entity_load_arg,
                    e,
                    e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() throws PantheonError {
        try {
            ContainerUtil cu = new ContainerUtil(new JSONObject());
            cu = saveData(cu, false, false);
            return cu.getJsonObject();
        }catch(JSONException e){
            // Only the JSON put can fail here; it is surfaced as a cloud-save PantheonError.
            throw new PantheonError(R.string.error_cloud_entity_save, e);
        }
    }

    // #endregion

    @Override
    public void markSent(){
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save(){
        save(SyncStatus.READY);
    }

    public void save(SyncStatus syncStatus){
        ContentValues vs = new ContentValues();
        putContentValues(vs, false);
        // A given status overwrites what putContentValues wrote for sync_status, encoded with
        // Format.sqlEnum; with null the values are saved as filled.
        if (syncStatus != null) {
            vs.remove("syncStatus");
            vs.put("sync_status", Format.sqlEnum(syncStatus));
        }
        _save(TABLE, ID, vs);
    }

    @Override
    public void saveJson(){
        // Rows stored from JSON are marked SENT, whereas save() marks local edits READY.
        save(SyncStatus.SENT);
    }

    @Override
    public void delete(){
        _delete(TABLE, ID);
    }

    // #region equals & hashcode
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check keeps subclasses from equalling a Clerk, and super.equals compares
        // the inherited state before the three own fields.
        if (!super.equals(o)) return false;

        Clerk clerk = (Clerk) o;

        if (clerk_uid != null ? !clerk_uid.equals(clerk.clerk_uid) : clerk.clerk_uid != null)
            return false;
        if (partner_id != null ? !partner_id.equals(clerk.partner_id) : clerk.partner_id != null)
            return false;
        return user_id != null ? user_id.equals(clerk.user_id) : clerk.user_id == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares into the inherited hash, counting null
        // as 0, so equal clerks hash alike.
        int result = super.hashCode();
        result = 31 * result + (clerk_uid != null ? clerk_uid.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        return result;
    }
    // #endregion 
}
