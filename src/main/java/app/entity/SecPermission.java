/*
 * Maps one permission record in tRA_SecPermission to an object, loading it from cursors, bundles
 * and cloud JSON and writing it back locally. It has no sync status, so saveRemote is the same as
 * a local save. Lookups by group join through the tRA_SecGroupPermission link table, and lookups
 * by uid match permission_uid. toJson, delete and deleteRemote all throw, so this class can
 * receive permissions from JSON and store them, but not send or delete them.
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

import api.JsonLoader;
import app.db.CursorReader;
import app.util.ParamContainer;
import app.util.ParamReader;
import error.AppException;

/**
* <strong>Entity</strong> class maps to database
* <strong>table:</strong> {@code tRA_SecPermission}<br>
*/
public class SecPermission extends Entity implements CloudEntity {

  public String name;
  public String description;
  /**
   * Maps to permission_uid, the column findByUid matches.
   */
  public String uid;

  // Query-first utils
  public static ArrayList<SecPermission> findPermissionsByGroup(Long groupId) {
    // A null groupId becomes the text null, giving the condition group_id = null, which SQL never
    // treats as true, so the result is empty.
    String groupString = String.valueOf(groupId);
    // Only b's columns are selected, so loadFromCursor sees plain permission columns; queryList
    // returns the cached instance for each permission_id and an empty list when nothing matches.
    return queryList("tRA_SecPermission", "permission_id", SecPermission.class,
        "SELECT b.* FROM tRA_SecGroupPermission a " +
            "LEFT JOIN tRA_SecPermission b " +
            "ON a.permission_id = b.permission_id " +
            "WHERE a.group_id = " + groupString, null);
  }

  // Local Save Methods
  @Override
  public void save() {
    ContentValues values = new ContentValues();
    // The id is excluded from the values; saveRow inserts when entityId is null, otherwise updates
    // that row, and throws unless exactly one row changes.
    putToValues(values, false);
    saveRow("tRA_SecPermission", "permission_id", values);
  }

  /*******************************************************************************************
   * Cloud Save/Update
   *******************************************************************************************/
  @Override
  public void saveRemote() {
    // Permissions carry no status column, so a remote save is a plain local save.
    save();
  }

  /*******************************************************************************************
   * External Query/Save
   *******************************************************************************************/
  @Override
  public SecPermission findByUid(String uid) {
    // Returns null when no row has that uid.
    return queryFirst("tRA_SecPermission", "permission_id", SecPermission.class,
        "SELECT * FROM tRA_SecPermission WHERE permission_uid = ?", new String[]{uid});
  }

  /** Acts as a load from JSON object ***/
  @Override
  public void fromJson(JSONObject json) throws AppException {
    try {
      // permission_id is never read from JSON, so a loaded instance keeps its entityId and a later
      // save updates that row.
      uid = JsonLoader.readString(uid, "permission_uid", json, false);
      name = JsonLoader.readString(name, "permission_name", json, false);
      description = JsonLoader.readString(description, "description", json, false);
    } catch (AppException ae) {
      // Rewraps the failure with the cloud-load message resource and the original message as
      // argument.
      throw new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[]{ae.getMessage()});
    }
  }

  @Override
  public JSONObject toJson() {
    // Throwing here means permissions cannot be serialised for sending.
    throw new RuntimeException("Not supported");
  }

  /*******************************************************************************************
   * DELETE
   *******************************************************************************************/
  @Override
  public void delete() {
    // The exception also leaves deleteInTransaction before setSuccessful is called.
    throw new RuntimeException("Not supported");
  }

  @Override
  public void deleteRemote() {
    throw new RuntimeException("Not supported");
  }

  /*******************************************************************************************
   * LOAD/SAVE
   *******************************************************************************************/
  @Override
  public void loadFromBundle(Bundle bundle, boolean withId) {
    ParamReader reader = new ParamReader(bundle);
    // With withId false, entityId is kept as it is.
    if (withId) entityId = reader.getLong("permission_id");
    uid = reader.getString("permission_uid");
    name = reader.getString("permission_name");
    description = reader.getString("description");
  }

  @Override
  public void loadFromCursor(Cursor cursor) {
    // The cursor must contain permission_id; in findPermissionsByGroup it comes through b.*.
    entityId = cursor.getLong(cursor.getColumnIndex("permission_id"));
    uid = CursorReader.getString(cursor, "permission_uid");
    name = CursorReader.getString(cursor, "permission_name");
    description = CursorReader.getString(cursor, "description");
  }

  @Override
  protected void putToContainer(ParamContainer writer, boolean withId, boolean save) {
    try {
      if (withId) writer.putValue("permission_id", entityId);
      writer.putValue("permission_uid", uid);
      writer.putValue("permission_name", name);
      writer.putValue("description", description);
    } catch (JSONException je) {
      // A JSON error is only logged, so the container can be left partly filled.
      Log.debugWithThrowable("Entity", je.getMessage(), je);
    }
  }

  /*******************************************************************************************
   * TO STRING
   *******************************************************************************************/
  @Override
  public String toString() {
    // Returns null when name is unset.
    return name;
  }

  /*******************************************************************************************
   * OVERRIDE
   *******************************************************************************************/
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // Base equals checks entityId; then description, name and uid must all match, with null
    // matching only null.
    if (!super.equals(other)) return false;
    if (!(other instanceof SecPermission)) return false;
    SecPermission comparator = (SecPermission) other;
    if (description == null) {
      if (comparator.description != null) return false;
    } else if (!description.equals(comparator.description)) return false;
    if (name == null) {
      if (comparator.name != null) return false;
    } else if (!name.equals(comparator.name)) return false;
    if (uid == null) {
      if (comparator.uid != null) return false;
    } else if (!uid.equals(comparator.uid)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Covers entityId, description, name and uid, the same fields equals compares, so equal
    // objects hash alike.
    int result = super.hashCode();
    result = prime * result + ((description == null) ? 0 : description.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((uid == null) ? 0 : uid.hashCode());
    return result;
  }
}
