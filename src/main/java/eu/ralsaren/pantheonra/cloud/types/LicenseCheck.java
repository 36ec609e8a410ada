/*
 * Holds the result of a license check: validity, expiry date, license type, error text and enabled
 * modules. It can be built from server JSON and written back with toJson. equals and hashCode
 * cover all five fields, so two checks with the same content count as equal.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.api.JsonHelper;

import app.mode.LicenseType;

import eu.ralsaren.pantheonra.util.Format;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import error.AppException;

public class LicenseCheck {

    /**
     * Tag for this class's log entries.
     */
    private static final String LOG = "LicenseCheck";

    public Date expiration_date;
    public String error_message;
    public boolean license_valid;
    public LicenseType license_type;
    public List<String> modules;

    public LicenseCheck() {
    }

    /**
     * Compares every field and treats two nulls as equal; a null on only one side makes the
     * objects differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseCheck that = (LicenseCheck) o;

        if (license_valid != that.license_valid) return false;
        if (expiration_date != null ? !expiration_date.equals(that.expiration_date) : that.expiration_date != null)
            return false;
        if (error_message != null ? !error_message.equals(that.error_message) : that.error_message != null)
            return false;
        if (license_type != that.license_type) return false;
        return modules != null ? modules.equals(that.modules) : that.modules == null;
    }

    /**
     * Combines the same five fields that equals uses, with the usual 31 multiplier, so equal
     * objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = expiration_date != null ? expiration_date.hashCode() : 0;
        result = 31 * result + (license_valid ? 1 : 0);
        result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
        result = 31 * result + (license_type != null ? license_type.hashCode() : 0);
        result = 31 * result + (modules != null ? modules.hashCode() : 0);
        return result;
    }

    /**
     * license_type is written only when set, as its code, and a missing error_message becomes
     * explicit JSON null. A JSONException is only logged, and the partly filled object is still
     * returned.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        try {
            root.put("expiration_date", Format.jsonDateTime(expiration_date));
            root.put("error_message", error_message == null ? JSONObject.NULL : error_message);
            root.put("license_valid", license_valid);

            if (license_type != null) {
                root.put("license_type", license_type.getCode());
            }

            root.put("modules", modules);
        } catch (JSONException e) {
            Log.errorWithThrowable(LOG, "error parsing license check", e);
        }
        return root;
    }

    /**
     * Each field is read through JsonHelper using its key and its current default value;
     * license_type goes through optChoice typed to LicenseType.
     */
    public LicenseCheck(JSONObject json) throws AppException {

        expiration_date = JsonHelper.optDate(this.expiration_date, "expiration_date", json);
        error_message   = JsonHelper.optString(this.error_message, "error_message", json);
        license_valid   = JsonHelper.optBoolean(this.license_valid, "license_valid", json);
        license_type    = JsonHelper.<LicenseType>optChoice(this.license_type, "license_type", json);

        // Without a "modules" key the list is set empty, so after this constructor it is never
        // null.
        if (json.has("modules")) {
            modules = JsonHelper.optStringList(this.modules, "modules", json);
        } else {
            modules = new ArrayList<>();
        }
    }
}
