/*
 * Parses a license summary with license count, tax id, error and message texts, and the list of
 * licensed devices.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.api.JsonHelper;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import error.AppException;

public class DevicesInfo {

    public int license_count;
    public String taxId;
    public String error;
    public String message;
    public ArrayList<DeviceLicenseInfo> devices;

    /**
     * Leaves devices null; only the JSON constructor creates the list.
     */
    public DevicesInfo() {
    }

    public DevicesInfo(JSONObject json) throws AppException {

        this.license_count = JsonHelper.optInt(this.license_count, "license_count", json);
        this.taxId = JsonHelper.optString(this.taxId, "taxId", json);
        this.error = JsonHelper.optString(this.error, "error", json);
        this.message = JsonHelper.optString(this.message, "message", json);

        // A missing "devices" array or an element that is not an object raises JSONException. It
        // is reported as an AppException with the user-list parsing message, so no half-built
        // object is returned.
        try {
            // load devices
            JSONArray jsonArray = json.getJSONArray("devices");

            devices = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                devices.add(new DeviceLicenseInfo(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new AppException(R.string.app_error_parsing_user_list, e);
        }
    }
}
