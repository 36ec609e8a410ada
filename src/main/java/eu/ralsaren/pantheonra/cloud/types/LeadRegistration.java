/*
 * Carries the contact data of a sales lead and converts it to and from JSON with snake_case keys.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.api.JsonHelper;

import eu.ralsaren.pantheonra.R;

import org.json.JSONException;
import org.json.JSONObject;

import error.AppException;

public class LeadRegistration {

    public String taxNumber;
    public String contactName;
    public String company;
    public String country;
    public String telephone;
    public String email;

    /**
     * Null fields are written as JSONObject.NULL, because in org.json putting a plain null removes
     * the key; this way every key appears in the output.
     */
    public JSONObject getJson() throws AppException {
        JSONObject root = new JSONObject();
        try {
            root.put("tax_number", taxNumber == null ? JSONObject.NULL : taxNumber);
            root.put("contact_name", contactName == null ? JSONObject.NULL : contactName);
            root.put("company", company == null ? JSONObject.NULL : company);
            root.put("country", country == null ? JSONObject.NULL : country);
            root.put("telephone", telephone == null ? JSONObject.NULL : telephone);
            root.put("email", email == null ? JSONObject.NULL : email);

        } catch (JSONException e) {
            // JSON errors are rethrown as an AppException carrying the JSON-creation message.
            throw new AppException(R.string.app_error_creating_json, e);
        }
        return root;
    }

    /**
     * Reads the same six keys that getJson writes, passing JsonHelper each field's current value.
     */
    public void loadJson(JSONObject root) throws AppException {

        try {

            taxNumber = JsonHelper.optString(taxNumber, "tax_number", root, false);
            contactName = JsonHelper.optString(contactName, "contact_name", root, false);
            company = JsonHelper.optString(company, "company", root, false);
            country = JsonHelper.optString(country, "country",root, false);
            telephone = JsonHelper.optString(telephone, "telephone", root, false);
            email = JsonHelper.optString(email, "email", root, false);

        } catch (AppException e) {
            // The original AppException is kept as the cause and its message is passed on, under
            // the refresh-failure message.
            throw new AppException(R.string.failed_refreshing_data, e, e.getMessage());
        }
    }
}
