/*
 * Defines the contract for entities that are exchanged with the cloud as JSON and are stored or
 * deleted locally.
 */
package app.entity;

import error.AppException;

import org.json.JSONObject;

public interface CloudEntity
{
	public JSONObject toJson() throws AppException;
	public void fromJson(JSONObject json) throws AppException;
	public void saveFromCloud();
	public <E extends CloudEntity> E findByUid(String uid);
	public void deleteFromCloud();
}
