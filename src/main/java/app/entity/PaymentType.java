/*
 * Stores payment types in tRA_SetPayMet; each one pairs a PaymentMethodType with a code, a display
 * name, a picture id and picture string, and a discount factor held as Money. Static finders look
 * rows up by id, code, method or uid. Other static methods list every row or the rows in one sync
 * state, or run a text search over name and code. Fields move between Bundles, cursors, JSON and
 * database values through readFields and writeFields, and the sync status is included only in the
 * local forms. update stores READY and markSent stores SENT.
 */
package app.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import db.DbQuery;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.PaymentMethodType;
import app.money.Money;
import app.util.FormatUtil;
import app.util.ParamContainer;
import error.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentType extends SyncableEntity implements CloudEntity {

    public String uid;
    public PaymentMethodType paymentMethod;
    public String code;
    public String name;
    public Long pictureId;
    public String picture;
    public Money discountFactor;

    public static PaymentType findById(long id) {
        return Entity.findById("tRA_SetPayMet", "payment_type_id", PaymentType.class, id);
    }

    /**
     * A null code returns null without running a query. Otherwise the code is bound as a parameter
     * and the first equal row is returned.
     */
    public static PaymentType findByCode(String barcode) {
        if (barcode == null) return null;
        return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class,
                "SELECT * FROM tRA_SetPayMet WHERE code = ?", new String[]{barcode});
    }

    /**
     * ORDER BY payment_type_id makes the lowest id win when several types share a method. If ids 3
     * and 8 both use the method, findByPaymentMethod returns 3 on every call.
     */
    public static PaymentType findByPaymentMethod(PaymentMethodType paymentMethod) {
        if (paymentMethod == null) return null;
        return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class,
                "SELECT * FROM tRA_SetPayMet WHERE payment_method = ? ORDER BY payment_type_id",
                new String[]{paymentMethod.getCode()});
    }

    /**
     * Hands this table, the given prefix and 'N' to DbQuery.nextCode and returns the code it
     * yields.
     */
    public static String buildSortKey(Character prefix) {
        return DbQuery.nextCode("tRA_SetPayMet", prefix, 'N');
    }

    /**
     * discount_factor is parsed as a decimal into Money, and payment_method is parsed through
     * getPaymentMethod. picture_id and picture are the only keys read with true as the last
     * argument. sync_status is read only with shortFlag, which fromBundle and fromCursor set and
     * fromJson does not.
     */
    private void readFields(ParamContainer p, boolean withId, boolean shortFlag) throws AppException {
        if (withId) id = p.getLong(id, "payment_type_id", false);
        uid = p.getString(uid, "payment_type_uid", false);
        paymentMethod = p.getPaymentMethod(paymentMethod, "payment_method", false);
        code = p.getString(code, "code", false);
        name = p.getString(name, "name", false);
        discountFactor = p.getDecimal(discountFactor, "discount_factor", false);
        pictureId = p.getLong(pictureId, "picture_id", true);
        picture = p.getString(picture, "picture", true);
        if (shortFlag) syncStatus = p.getSyncStatus(null, "sync_status", false);
    }

    /**
     * No ORDER BY is given, so rows come back in whatever order the database returns them.
     */
    public static ArrayList<PaymentType> listAll() {
        return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class,
                "SELECT * FROM tRA_SetPayMet", null);
    }

    public static ArrayList<PaymentType> listBySyncStatus(SyncStatus syncStatus) {
        return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class,
                "SELECT * FROM tRA_SetPayMet WHERE sync_status = ?", new String[]{FormatUtil.enumToCode(syncStatus)});
    }

    /**
     * DbQuery builds a LIKE clause over name and code. When that clause is empty, no WHERE is
     * added, and every row is returned sorted by name.
     */
    public static ArrayList<PaymentType> search(String query) {
        String criteria = DbQuery.buildLikeClause(query, "name", "code");
        String whereClause = "";
        if (!TextUtils.isEmpty(criteria))
            whereClause = " WHERE " + criteria;

        String sql = "SELECT * FROM tRA_SetPayMet" + whereClause;

        // splitToLikePatterns may return null, in which case queryList gets no arguments.
        // Otherwise the array is joined to itself, so two patterns become four bound values. That
        // count must equal the number of placeholders in the clause built above.
        String[] params = DbQuery.splitToLikePatterns(query);
        if (params != null) {
            params = FormatUtil.concatArrays(params, new String[][]{params});
        }

        // The ORDER BY is appended only after the optional WHERE so that the clause order stays
        // valid.
        sql += " ORDER BY name";

        return Entity.queryList("tRA_SetPayMet", "payment_type_id", PaymentType.class, sql, params);

    }

    /**
     * payment_method is written as its code, or null when unset. This is the same code that
     * findByPaymentMethod binds.
     */
    private ParamContainer writeFields(ParamContainer c, boolean withId, boolean shortFlag) throws JSONException {
        if (withId) c.putValue("payment_type_id", id);
        c.putValue("payment_type_uid", uid);
        c.putValue("code", code);
        c.putValue("name", name);
        c.putValue("payment_method", paymentMethod == null ? null : paymentMethod.getCode());
        c.putValue("picture_id", pictureId);
        c.putValue("picture", picture);
        c.putValue("discount_factor", discountFactor);
        if (shortFlag) c.putValue("sync_status", syncStatus);
        return c;
    }

    @Override
    public void update() {
        // Every update stores READY, which places the row in listBySyncStatus(READY).
        saveWithStatus(SyncStatus.READY);
    }

    @Override
    public PaymentType findByUid(String argUid) {
        return Entity.queryFirst("tRA_SetPayMet", "payment_type_id", PaymentType.class,
                "SELECT * FROM tRA_SetPayMet WHERE payment_type_uid = ?", new String[]{argUid});
    }

    /**
     * A non-null status replaces any syncStatus key with sync_status set to the enum code. A null
     * status leaves the status out of the values.
     */
    public void saveWithStatus(SyncStatus syncStatus) {
        ContentValues cv = new ContentValues();
        putToValues(cv, false);
        if (syncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", FormatUtil.enumToCode(syncStatus));
        }
        saveRow("tRA_SetPayMet", "payment_type_id", cv);
    }

    @Override
    public JSONObject toJson() throws AppException {
        try {
            ParamContainer c = writeFields(new ParamContainer(new JSONObject()), false, false);
            // toJson passes false for withId and shortFlag, so the JSON carries every data field
            // but not the local id or the sync status.
            return c.getJson();
        } catch (JSONException je) {
            throw new AppException(R.string.error_cloud_entity_save, je);
        }
    }

    @Override
    public void fromJson(JSONObject json) throws AppException {
        try {
            ParamContainer p = new ParamContainer(json);
            readFields(p, false, false);
        } catch (AppException e) {
            // Rewraps the read error with the cloud-load message and passes the original message
            // as its argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void markSent() {
        // Stores SENT, so the row no longer turns up in listBySyncStatus(READY).
        saveWithStatus(SyncStatus.SENT);
    }

    @Override
    public void delete() {
        deleteEntity("tRA_SetPayMet", "payment_type_id");
    }

    /**
     * Checks super.equals before the instanceof test, then compares discountFactor, code, name,
     * paymentMethod, uid and picture. paymentMethod is compared with != (by reference), while the
     * other fields use equals, with null matching only null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof PaymentType))
            return false;
        PaymentType other = (PaymentType) obj;
        if (discountFactor == null) {
            if (other.discountFactor != null)
                return false;
        } else if (!discountFactor.equals(other.discountFactor))
            return false;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (paymentMethod != other.paymentMethod)
            return false;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        if (picture == null) {
            if (other.picture != null)
                return false;
        } else if (!picture.equals(other.picture))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the same six fields that equals compares on top of super.hashCode, so objects that
        // are equal hash alike.
        int result = super.hashCode();
        result = prime * result
                + ((discountFactor == null) ? 0 : discountFactor.hashCode());
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((paymentMethod == null) ? 0 : paymentMethod.hashCode());
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
        result = prime * result + ((picture == null) ? 0 : picture.hashCode());
        return result;
    }

    @Override
    public void refresh() {
        refreshEntity("tRA_SetPayMet", "payment_type_id");
    }

    @Override
    public String toString() {
        String result;
        if (name == null || name.trim().isEmpty()) {
            result = PantheonRAApplication.getContext().getString(R.string.label_new_payment_type);
        } else {
            result = name;
        }
        return result;
    }

    @Override
    public void fromBundle(Bundle bundle, boolean withId) {
        try {
            readFields(new ParamContainer(bundle), withId, true);
        } catch (AppException e) {
            // Errors are only logged; keys read before the failing one remain assigned.
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void fromCursor(Cursor c) {
        ParamContainer p = new ParamContainer(c);
        try {
            // Cursor rows carry the id, so withId is true, and shortFlag brings in the stored sync
            // status as well.
            readFields(p, true, true);
        } catch (AppException e) {
            Log.debugWithThrowable("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    protected void fillValues(ParamContainer out, boolean withId, boolean withStatus) {
        try {
            // shortFlag is always true here, so local values carry sync_status next to the data
            // fields.
            writeFields(out, withId, true);
        } catch (JSONException je) {
            Log.debugWithThrowable("SyncableEntity", je.getMessage(), je);
        }
    }
}
