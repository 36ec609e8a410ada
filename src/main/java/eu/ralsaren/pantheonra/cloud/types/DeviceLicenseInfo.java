/*
 * Describes one licensed device, filled field by field from a JSON object through JsonHelper.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.api.JsonHelper;

import org.json.JSONObject;

import error.AppException;

public class DeviceLicenseInfo {

    public String device_uid;
    public String description;
    public String password;
    public boolean is_enabled;
    public boolean is_activated;
    public int device_number;

    /**
     * Gives a one-line summary, for example "Till 1, activated: Y, enabled: N".
     */
    @Override
    public String toString() {
        return description + ", activated: " + (is_activated ? "Y" : "N") +
                ", enabled: " + (is_enabled ? "Y" : "N");
    }

    public DeviceLicenseInfo() {
    }

    /**
     * Each read passes JsonHelper the field's current value, which here is still the Java default
     * (null, false or 0), together with its key.
     */
    public DeviceLicenseInfo(JSONObject json) throws AppException {

        device_uid = JsonHelper.optString(this.device_uid, "device_uid", json);
        description = JsonHelper.optString(this.description, "description", json);
        password = JsonHelper.optString(this.password, "password", json);
        is_enabled = JsonHelper.optBoolean(this.is_enabled, "is_enabled", json);
        is_activated = JsonHelper.optBoolean(this.is_activated, "is_activated", json);
        device_number = JsonHelper.optInt(this.device_number, "device_number", json);
    }
}
