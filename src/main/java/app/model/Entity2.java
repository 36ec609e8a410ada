/*
 * Contract for entities that convert to and from JSON, look up another instance by uid, sync, and
 * delete themselves.
 */
package app.model;

import error.AppException;

import org.json.JSONObject;

public interface Entity2 {

    public JSONObject toJson() throws AppException;
    public void fromJson(JSONObject json) throws AppException;

    public <E extends Entity2> E get(String uid);
    public void sync();

    public void delete2();
}
