/*
 * Stores links between a partner and a user as rows of tRA_SetSubjUser, keyed by clerk_id, and
 * converts them between cursor rows, bundles and JSON. The finders and get build SQL for the
 * Entity query helpers. readFields and writeFields share one column mapping. save and sync rewrite
 * the row with status READY or SENT through updateSyncStatus.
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

public class ClerkAssignment extends SyncableEntity implements Entity2 {

  /**
   * Stored as clerk_uid and used by get as the lookup key.
   */
  public String clerkUid;
  /**
   * Partner.
   */
  public Long partnerId;
  /**
   * Stored as user_id; findCashier loads the UserEntity with this id.
   */
  public Long userId;

  public ClerkAssignment() {
  }

  /**
   * Returns every assignment whose stored status matches, using the same Format.sqlEnum form that
   * updateSyncStatus writes.
   */
  public static ArrayList<ClerkAssignment> findBySyncStatus(SyncStatus syncStatus) {
    String query = "SELECT * FROM tRA_SetSubjUser WHERE sync_status = ?";
    String param = Format.sqlEnum(syncStatus);
    return Entity.queryList("tRA_SetSubjUser", "clerk_id", ClerkAssignment.class, query, param);
  }

  public static ClerkAssignment findByPartnerId(Long id) {
    // A null id returns null without querying. Otherwise the first row for the partner is
    // returned; the SQL has no ORDER BY, so with several rows for one partner the choice is not
    // fixed.
    if (id == null)
      return null;
    return Entity.queryFirst("tRA_SetSubjUser", "clerk_id", ClerkAssignment.class,
      "SELECT * FROM tRA_SetSubjUser WHERE partner_id = ?", String.valueOf(id));
  }

  /**
   * The argument is matched against clerk_uid, not against the numeric clerk_id.
   */
  @Override
  public ClerkAssignment get(String clerkUid) {
    return Entity.queryFirst("tRA_SetSubjUser", "clerk_id", ClerkAssignment.class,
      "SELECT * FROM tRA_SetSubjUser WHERE clerk_uid=?", clerkUid);
  }

  public UserEntity findCashier() {
    return UserEntity.findById(userId);
  }

  /**
   * Writes sync_status whatever entitySync says; JSON errors are logged and swallowed.
   */
  @Override
  protected void putToContainer(ContainerUtil out, boolean includeId, boolean entitySync) {
    try {
      writeFields(out, includeId, true);
    } catch (JSONException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  /**
   * Errors are logged, not thrown, so a failed read can leave the fields partly updated.
   */
  @Override
  public void loadFromBundle(Bundle bundle, boolean includeId) {
    try {
      readFields(new ContainerUtil(bundle), includeId, true);
    } catch (AppException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  /**
   * Cursor rows always include clerk_id, which is read into rowId.
   */
  @Override
  public void loadFromCursor(Cursor cursor) {
    try {
      readFields(new ContainerUtil(cursor), true, true);
    } catch (AppException ex) {
      Log.debugWithThrowable("SyncableEntity", ex.getMessage(), ex);
    }
  }

  public void updateSyncStatus(SyncStatus newSyncStatus) {
    // Rewrites the whole row. A non-null status replaces the container's sync_status entry, and
    // this.syncStatus itself is not changed.
    ContentValues cv = new ContentValues();
    toContainer(cv, false);
    if (newSyncStatus != null) {
      cv.remove("syncStatus");
      cv.put("sync_status", Format.sqlEnum(newSyncStatus));
    }
    upsertRow("tRA_SetSubjUser", "clerk_id", cv);
  }

  /**
   * Leaves out clerk_id and sync_status; a JSONException becomes an AppException with
   * error_json_write.
   */
  @Override
  public JSONObject toJson() throws AppException {
    try {
      ContainerUtil out = new ContainerUtil(new JSONObject());
      writeFields(out, false, false);
      return out.getJsonObject();
    } catch (JSONException ex) {
      throw new AppException(R.string.error_json_write, ex);
    }
  }

  /**
   * Reads the same fields toJson writes and wraps any AppException with error_json_load_arg.
   */
  @Override
  public void fromJson(JSONObject json) throws AppException {
    try {
      readFields(new ContainerUtil(json), false, false);
    } catch (AppException ex) {
      throw new AppException(R.string.error_json_load_arg, ex, ex.getMessage());
    }
  }

  /**
   * Marks the row SENT by rewriting it in full.
   */
  @Override
  public void sync() {
    updateSyncStatus(SyncStatus.SENT);
  }

  @Override
  public void delete2() {
    deleteRecord("tRA_SetSubjUser", "clerk_id");
  }

  @Override
  public void delete() {
    deleteRow("tRA_SetSubjUser", "clerk_id");
  }

  /**
   * Compares superclass state plus clerkUid, partnerId and userId; hashCode covers the same three
   * fields.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    if (!super.equals(obj))
      return false;
    ClerkAssignment other = (ClerkAssignment) obj;
    if (clerkUid == null) {
      if (other.clerkUid != null)
        return false;
    } else if (!clerkUid.equals(other.clerkUid))
      return false;
    if (partnerId == null) {
      if (other.partnerId != null)
        return false;
    } else if (!partnerId.equals(other.partnerId))
      return false;
    if (userId == null) {
      if (other.userId != null)
        return false;
    } else if (!userId.equals(other.userId))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((clerkUid == null) ? 0 : clerkUid.hashCode());
    result = prime * result + ((partnerId == null) ? 0 : partnerId.hashCode());
    result = prime * result + ((userId == null) ? 0 : userId.hashCode());
    return result;
  }

  /**
   * sync_status is read only when fromEntity, so JSON input leaves the current status as it is.
   */
  private void readFields(ContainerUtil in, boolean includeId, boolean fromEntity) throws AppException {
    if (includeId)
      rowId = in.getLong(rowId, "clerk_id", false);
    clerkUid = in.getString(clerkUid, "clerk_uid", false);
    partnerId = in.getLong(partnerId, "partner_id", false);
    userId = in.getLong(userId, "user_id", false);
    if (fromEntity)
      syncStatus = SyncStatus.fromString(in.getString(null, "sync_status", true));
  }

  /**
   * Writes the same keys readFields reads; sync_status is written only when fromEntity is true.
   */
  private ContainerUtil writeFields(ContainerUtil out, boolean includeId, boolean fromEntity) throws JSONException {
    if (includeId)
      out.put("clerk_id", rowId);
    out.put("clerk_uid", clerkUid);
    out.put("partner_id", partnerId);
    out.put("user_id", userId);
    if (fromEntity)
      out.put("sync_status", syncStatus);
    return out;
  }

  /**
   * Writes every field and resets the status to READY.
   */
  @Override
  public void save() {
    updateSyncStatus(SyncStatus.READY);
  }

}
