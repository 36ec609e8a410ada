/*
 * Loads cloud data into local entities from JSON whose top-level "dataset" object maps table names
 * to arrays of row objects. The streaming entry points walk that structure with an
 * android.util.JsonReader and skip every key that is not a wanted table. Each wanted row becomes
 * an org.json JSONObject, its referenced *_uid keys are rewritten into local *_id keys, and then
 * either the local entity with the same uid is updated or a new instance is filled, and the result
 * is saved. The rewrite looks each reference up locally and throws when it is absent, so
 * referenced tables must be imported before the rows that point at them; only invoice rows get a
 * deferred second attempt. The static read* helpers share one contract: an absent key keeps the
 * old value, JSON null yields null, and requireValue rejects null when the field is not nullable.
 */
package api;

import android.util.JsonReader;
import android.util.JsonToken;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.LicenseType;

import app.entity.CashDeposit;
import app.entity.CashJournal;
import app.entity.CompanyUnit;
import app.entity.CountryEntity;
import app.entity.CurrencyEntity;
import app.entity.DocTypeEntity;
import app.entity.Entity;
import app.model.Entity2;
import app.model.Invoice2;
import app.entity.ItemType;
import app.entity.Measure;
import app.entity.MoveItemEntity;
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.Picture;
import app.entity.PosDeviceEnuEntity;
import app.entity.PosDeviceEntity;
import app.entity.PostCodeEntity;
import app.entity.Product;
import app.entity.ProductCategory;
import app.entity.SecPermission;
import app.entity.Tax;
import app.entity.TaxGroup;
import app.entity.User;
import app.entity.UserGroup;

import app.enums.BarcodeType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.enums.ItemChangeStatus;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PremiseType;
import app.enums.Sequence;
import eu.ralsaren.pantheonra.enums.TaxType;
import app.enums.UnitOfMeasure;

import app.money.Money;
import app.settings.AppSettings;
import app.util.FormatUtil;
import error.AppException;
import json.f_2;
import x2.a_2;
import x2.b_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and no fields; outside its arguments it touches only AppSettings and the
 * entity methods findByUid, findByOib, fromJson, save and update.
 */
public class JsonLoader {

    /**
     * Nullable shortcut for readText, so a JSON null, or an absent key with a null oldValue,
     * returns null instead of raising the not-nullable error.
     */
    public static Money readOptionalText(Money oldValue, String key, JSONObject source) throws AppException {
        return readText(oldValue, key, source, true);
    }

    /**
     * Builds a Money from the string form of the value under key. Example: {"price":"12.50"} gives
     * new Money("12.50"), {"price":null} gives null, and a source without "price" returns oldValue
     * unchanged, so a partial update leaves the field as it was.
     */
    public static Money readText(Money oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        try {
            if (source.has(key)) {
                oldValue = source.isNull(key) ? null : new Money(source.getString(key));
            }
        } catch (JSONException e) {
            // The JSONException is re-raised as an AppException that carries the key as its single
            // message argument.
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        // Runs after the key check, so a missing key with a null oldValue is also rejected when
        // nullable is false.
        requireValue(key, oldValue, nullable);
        return oldValue;
    }

    /**
     * Reads a primitive boolean, so there is no null state: an absent key keeps oldValue and JSON
     * null becomes false. org.json getBoolean also coerces the strings "true" and "false"; any
     * other value raises a JSONException, which is wrapped as an AppException.
     */
    public static boolean readOptionalBoolean(boolean oldValue, String key, JSONObject source) throws AppException {
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    oldValue = false;
                } else {
                    oldValue = source.getBoolean(key);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        return oldValue;
    }

    /**
     * Wraps the stream as UTF-8 text for the streaming parser. Every Java platform must support
     * UTF-8, so the catch branch is not expected to run; if it did, the method would log and
     * return null.
     */
    private static JsonReader openReader(InputStream stream) {
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // shouldn't happen
            Log.debugWithThrowable("JsonLoader", "no utf encoding on device, wtf?!?!?", e);
        }
        return reader;
    }

    /**
     * Scans the names of the object the reader is in and returns the string under the first name
     * equal to fieldName, ignoring case. Nested arrays and objects are entered and passed over
     * whole by skipJsonValue, so only names at this one level are compared. Example: fieldName
     * "TOKEN" on {"count":3,"inner":{"token":"x"},"token":"abc"} skips the number and the inner
     * object and returns "abc".
     */
    private static String findStringValue(String fieldName, JsonReader reader) throws IOException {
        try {
            // Accepts a reader either before or just after the opening brace; findStringInDataset
            // has already consumed that brace and findStringInStream has not.
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
            }
            // The loop ends once hasNext reports no more members in the current object, and
            // falling off the end returns null.
            for (JsonToken token = reader.peek(); reader.hasNext(); token = reader.peek()) {
                switch (token) {
                    // Both container cases open the container first because skipJsonValue expects
                    // to start inside it and consumes everything up to and including the matching
                    // end token.
                    case BEGIN_ARRAY:
                        reader.beginArray();
                        skipJsonValue(reader);
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        break;
                    case BEGIN_OBJECT:
                        reader.beginObject();
                        skipJsonValue(reader);
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        break;
                    case END_DOCUMENT:
                        return null;
                    case NAME:
                        String name = reader.nextName();
                        if (fieldName.equalsIgnoreCase(name)) {
                            // The type is peeked before reading, so a number, boolean, null or
                            // container under the wanted name yields null and the search stops
                            // there instead of coercing it to a string.
                            if (reader.peek() == JsonToken.STRING) {
                                return reader.nextString();
                            }
                            return null;
                        }
                        break;
                    // Scalar values under names that did not match are consumed whole, so the next
                    // peek lands on the following name.
                    case STRING:
                    case NUMBER:
                    case BOOLEAN:
                    case NULL:
                        reader.skipValue();
                        break;
                }
            }
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

    }

    /**
     * Streams a document and imports only the array stored under tableName in "dataset", creating
     * or updating one entity of entityClazz per row object; uidFieldName names the row key that
     * identifies the entity. The method returns as soon as that array and its retries are done,
     * leaving the rest of the stream unread. If the table is absent it reads to the end and
     * imports nothing. Any exception, including reflection and parse errors, surfaces as one
     * AppException naming the table.
     */
    public static <E extends Entity2> void importEntities(InputStream stream, Class<E> entityClazz, String tableName, String uidFieldName) throws AppException {
        JsonReader reader = openReader(stream);
        // Collects invoice rows whose references could not be resolved on the first pass; the list
        // is local, so deferred rows never carry over from one call to the next.
        ArrayList<PendingImport> pendingRefs = new ArrayList<>();

        try {
            // Expects an object at the top of the document; top-level keys other than "dataset"
            // are skipped whole through skipValue.
            reader.beginObject();
            while (reader.hasNext()) {
                if ("dataset".equalsIgnoreCase(reader.nextName())) {
                    reader.beginObject();
                    JsonToken token = reader.peek();
                    // Each pass consumes one key and its whole value, so the next peek is always
                    // either the next key or the end of the dataset object.
                    while (token != JsonToken.END_OBJECT && token != JsonToken.END_DOCUMENT) {
                        // Table names are compared ignoring case, so a key "BIL_INVOICE" in the
                        // stream matches a tableName of "bil_invoice".
                        if (tableName.equalsIgnoreCase(reader.nextName())) {
                            reader.beginArray();
                            token = reader.peek();
                            while (token != JsonToken.END_ARRAY) {
                                if (token == JsonToken.BEGIN_OBJECT) {
                                    // readJsonObject consumes the whole row, nested values
                                    // included, and leaves the reader on the next array element.
                                    JSONObject tag = readJsonObject(reader);
                                    // Partners take their own branch. When
                                    // AppSettings.isUseUniqueOib() returns true they are matched
                                    // by uid alone through resolveEntity; otherwise resolvePartner
                                    // falls back to an OIB lookup when the uid is unknown. This
                                    // branch has no deferral, so an unresolved reference in a
                                    // partner row fails the whole import.
                                    if (entityClazz == PartnerEntity.class) {
                                        PartnerEntity entity = new PartnerEntity();
                                        PartnerEntity saved = AppSettings.isUseUniqueOib() ?
                                                resolveEntity(tag, entity, tableName, uidFieldName) :
                                                resolvePartner(tag, entity, tableName, uidFieldName);
                                        saved.save();
                                    } else {
                                        // newInstance needs an accessible no-argument constructor
                                        // on entityClazz. The fresh instance serves both as the
                                        // finder for findByUid and as the target that is filled
                                        // when no local row has the row's uid.
                                        E entity = entityClazz.newInstance();
                                        try {
                                            entity = resolveEntity(tag, entity, tableName, uidFieldName);
                                            entity.save();
                                        } catch (CloudResourceException e) {
                                            // Only rows of the table named exactly "bil_invoice"
                                            // are deferred; for any other table the unresolved
                                            // reference propagates and aborts the import.
                                            if (tableName.equals("bil_invoice")) {
                                                // invoices with unresolved references are retried after the table is read
                                                Log.debugWithThrowable("JsonLoader", "fixUidKeys didn't find uid",  e);
                                                // The tag kept here may already hold some *_id keys
                                                // written before the failing lookup. The uid keys
                                                // are still in place, so each retry maps them again
                                                // from the start.
                                                pendingRefs.add(new PendingImport(tag, tableName, uidFieldName, entity));
                                            } else {
                                                throw e;
                                            }
                                        }
                                    }
                                } else {
                                    // Array elements that are not objects are skipped, so a stray
                                    // scalar or null in the table array does not stop the import.
                                    reader.skipValue();
                                }
                                token = reader.peek();
                            }
                            // The inner loop stops only at END_ARRAY, so the table array is closed
                            // here before the retries run.
                            if (token == JsonToken.END_ARRAY) {
                                reader.endArray();
                            }
                            // retry deferred entries, first without and then with the canceled-by reference
                            for (PendingImport pending : pendingRefs) {
                                // Example: invoice A is canceled by invoice B and appears before
                                // B. A's first attempt fails on canceled_by_invoice_uid and is
                                // deferred, while B is saved normally. This pass saves A with
                                // every reference except the canceling one, so A now exists
                                // locally.
                                E entity = entityClazz.newInstance();
                                entity = resolveEntityWithKeys(pending.object, entity, pending.table, pending.uidField);
                                entity.save();
                            }
                            // The second pass also maps canceled_by_invoice_uid. B is now stored,
                            // so A is found by its uid and updated with B's id. A reference that
                            // is still missing throws here, and the outer catch turns it into an
                            // AppException.
                            for (PendingImport pending : pendingRefs) {
                                E entity = entityClazz.newInstance();
                                entity = resolveEntity(pending.object, entity, pending.table, pending.uidField);
                                entity.save();
                            }
                            // Returning here skips the rest of the dataset; the finally block
                            // still closes the reader.
                            return;
                        }
                        // This key is not the wanted table. Its value is consumed according to its
                        // first token, so the loop resumes at the next key.
                        token = reader.peek();
                        if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
                            reader.skipValue();
                        } else {
                            // Containers are opened first because skipJsonValue starts inside a
                            // container and returns after its matching end token.
                            if (token == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                            } else if (token == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray();
                            }
                            skipJsonValue(reader);
                        }
                        token = reader.peek();
                    }
                } else {
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            // Every failure, including an AppException raised during resolution, is wrapped in a
            // new AppException that carries the table name and the cause's message.
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
        } finally {
            // Close failures are only logged, so they cannot replace the import's exception or
            // turn its normal return into an error.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + tableName, e);
                }
            }
        }
    }

    /**
     * Imports rows from an array nested under tableName in an object that is already parsed. It
     * uses the same resolution as the streaming import but has no deferral. An absent key imports
     * nothing. Each row is saved before the next is read, and this method does not undo rows saved
     * before a failing one.
     */
    public static <E extends Entity2> void importNestedEntities(JSONObject json, Class<E> entityClazz, String tableName, String uidFieldName) throws AppException {
        try {
            if (json.has(tableName)) {
                // getJSONArray throws when the value is JSON null or is not an array, and that
                // failure becomes the wrapped AppException below.
                JSONArray array = json.getJSONArray(tableName);
                ArrayList<E> entities = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    E entity = resolveEntity(array.getJSONObject(i), entityClazz.newInstance(), tableName, uidFieldName);
                    entity.save();
                    entities.add(entity);
                }
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
        }
    }

    // loads every registered table found in the dataset and stops once none is left
    public static void importTables(InputStream stream,  EndpointRegistry registry) throws AppException {
        String key = "";
        JsonReader reader = openReader(stream);

        try {
            reader.beginObject();
            // Uses the same document walk as importEntities, except that any key found in the
            // registry is imported. The endpoint's type, name and path stand in for the entity
            // class, table name and uid field.
            while (reader.hasNext()) {
                if ("dataset".equalsIgnoreCase(reader.nextName())) {
                    reader.beginObject();
                    JsonToken token = reader.peek();
                    while (token != JsonToken.END_OBJECT && token != JsonToken.END_DOCUMENT) {
                        key = reader.nextName();
                        // findByName decides, key by key, whether a table is imported; keys for
                        // which it returns null are skipped whole in the else branch.
                        EndpointRegistry.Endpoint tbl = registry.findByName(key);
                        if (tbl != null) {
                            // A registered key must hold an array; beginArray throws otherwise and
                            // the whole call aborts.
                            reader.beginArray();
                            token = reader.peek();
                            while (token != JsonToken.END_ARRAY) {
                                if (token == JsonToken.BEGIN_OBJECT) {
                                    JSONObject tag = readJsonObject(reader);
                                    // Unlike importEntities there is no deferred retry here, so an
                                    // unresolved reference in any row of any table aborts the
                                    // call.
                                    if (tbl.type == PartnerEntity.class) {
                                        // warehouse rows carry their uid over as partner uid
                                        if (tbl.name.equalsIgnoreCase("am_warehouse") && tag.has("warehouse_uid") && !tag.has("partner_uid")) {
                                            // This runs before resolution, so the mapping step
                                            // sees partner_uid instead of warehouse_uid. A row
                                            // that already has partner_uid keeps both keys as they
                                            // are.
                                            tag.put("partner_uid", tag.get("warehouse_uid"));
                                            tag.remove("warehouse_uid");
                                        }
                                        PartnerEntity entity = new PartnerEntity();
                                        PartnerEntity saved = AppSettings.isUseUniqueOib() ?
                                                resolveEntity(tag, entity, tbl.name, tbl.path) :
                                                resolvePartner(tag, entity, tbl.name, tbl.path);
                                        saved.save();
                                    } else {
                                        // The reflected instance is cast to Entity2, so a
                                        // registered type that is not an Entity2 fails with
                                        // ClassCastException, which is wrapped like any other
                                        // failure.
                                        Entity2 entity = (Entity2) tbl.type.newInstance();
                                        entity = resolveEntity(tag, entity, tbl.name, tbl.path);
                                        entity.save();
                                    }
                                } else {
                                    reader.skipValue();
                                }
                                token = reader.peek();
                            }
                            if (token == JsonToken.END_ARRAY) {
                                reader.endArray();
                            }
                            // Each table is removed from the caller's registry once loaded, so the
                            // registry passed in is changed by this call.
                            registry.unregister(tbl);
                            // Stops as soon as every registered table has been loaded and leaves
                            // any remaining keys unread; the finally block still closes the
                            // reader.
                            if (registry.count() <= 0 ) {
                                return;
                            }
                        } else {
                            token = reader.peek();
                            if (token == JsonToken.BOOLEAN || token == JsonToken.STRING || token == JsonToken.NULL || token == JsonToken.NUMBER) {
                                reader.skipValue();
                            } else {
                                if (token == JsonToken.BEGIN_OBJECT) {
                                    reader.beginObject();
                                } else if (token == JsonToken.BEGIN_ARRAY) {
                                    reader.beginArray();
                                }
                                skipJsonValue(reader);
                            }
                        }
                        token = reader.peek();
                    }
                } else {
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            // key holds the last dataset key read, so the error names the key being processed when
            // the failure happened.
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{key, e.getMessage()});
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while saving table:" + key, e);
                }
            }
        }
    }

    /**
     * Points the current POS device at the company unit with the given uid when that unit differs
     * from the device's current one. An unknown uid only logs a warning, and nothing happens when
     * AppSettings has no POS device.
     */
    public static void switchCompanyUnit(String companyUnitUid) {
        CompanyUnit companyUnit = new CompanyUnit().findByUid(companyUnitUid);
        if (companyUnit != null) {
            PosDeviceEntity device = AppSettings.getPosDevice();
            if (device != null) {
                // The ids are compared with equals on the found unit's entityId, so that id must
                // not be null; equal ids skip both the device update and the settings call.
                if (!companyUnit.entityId.equals(device.companyUnitId)) {
                    Log.info("JsonLoader", "Changing company unit from " + device.companyUnitId + " to " + companyUnit.entityId);
                    device.companyUnitId = companyUnit.entityId;
                    device.update();
                    AppSettings.setCompanyUnitId(companyUnit, false);
                } else {
                    Log.debug("JsonLoader", "No change of company unit " + companyUnitUid);
                }
            }
        } else {
            Log.warn("JsonLoader", "Unknown company unit " + companyUnitUid);
        }
    }

    /**
     * Converts the array at the reader's position into an org.json JSONArray, recursing into
     * nested arrays and objects. It works whether or not the opening bracket has already been
     * consumed. It also consumes the closing bracket, so the reader ends on whatever follows the
     * array.
     */
    private static JSONArray readJsonArray(JsonReader source) throws IOException {
        JSONArray result = new JSONArray();
        JsonToken peek = source.peek();
        if (peek == JsonToken.BEGIN_ARRAY) {
            source.beginArray();
            peek = source.peek();
        }
        while (peek != JsonToken.END_ARRAY && peek != JsonToken.END_DOCUMENT) {
            switch (peek) {
                case BEGIN_ARRAY:
                    result.put(readJsonArray(source));
                    break;
                case BEGIN_OBJECT:
                    result.put(readJsonObject(source));
                    break;
                case STRING:
                    result.put(source.nextString());
                    break;
                case NULL:
                    // JSONObject.NULL keeps the element's slot, so the indexes match those of the
                    // source array.
                    result.put(JSONObject.NULL);
                    source.nextNull();
                    break;
                case NUMBER:
                    // Every number is read as a double, so an integer element such as 3 is stored
                    // as the Double 3.0.
                    result.put(source.nextDouble());
                    break;
                case BOOLEAN:
                    result.put(source.nextBoolean());
                    break;
                default:
                    source.skipValue();
                    break;
            }
            peek = source.peek();
        }
        if (peek == JsonToken.END_ARRAY) {
            source.endArray();
        }
        return result;
    }

    /**
     * Builds an org.json JSONObject from the object at the reader's position, recursively, in the
     * same way readJsonArray builds arrays. Rows passed to resolveEntity and fromJson come from
     * here, so their values are only ever String, Double, Boolean, JSONObject.NULL, JSONArray or
     * JSONObject.
     */
    private static JSONObject readJsonObject(JsonReader source) throws IOException {
        JSONObject result = new JSONObject();
        JsonToken peek = source.peek();
        if (peek == JsonToken.BEGIN_OBJECT) {
            source.beginObject();
            peek = source.peek();
        }
        while (peek != JsonToken.END_OBJECT && peek != JsonToken.END_DOCUMENT) {
            // Each member is a name followed by its value; the value's token is peeked after the
            // name to choose the conversion.
            String name = source.nextName();
            peek = source.peek();
            switch (peek) {
                case BEGIN_ARRAY:
                    result.put(name, readJsonArray(source));
                    break;
                case BEGIN_OBJECT:
                    result.put(name, readJsonObject(source));
                    break;
                case STRING:
                    result.put(name, source.nextString());
                    break;
                case NULL:
                    // Storing JSONObject.NULL rather than Java null keeps the key present, since
                    // org.json put removes a key on null. Both has(key) and isNull(key) are then
                    // true, which the read* helpers turn into null.
                    result.put(name, JSONObject.NULL);
                    source.nextNull();
                    break;
                case NUMBER:
                    // Example: {"qty":42} stores the Double 42.0. A later getInt returns 42, while
                    // 42.7 would also return 42 because the fraction is dropped.
                    result.put(name, source.nextDouble());
                    break;
                case BOOLEAN:
                    result.put(name, source.nextBoolean());
                    break;
                default:
                    source.skipValue();
                    break;
            }
            peek = source.peek();
        }
        // A name that occurs twice keeps its last value, because put replaces the earlier entry.
        if (peek == JsonToken.END_OBJECT) {
            source.endObject();
        }
        return result;
    }

    /**
     * Reads the array stored under tableName inside "dataset" into a list of clazz, following the
     * same document walk as importEntities but with the f_2, a_2 and b_2 types. Object elements go
     * through gson.l. Scalar elements are kept only when the peeked b_2 value and clazz form one
     * of the pairs tested below; any other element is passed over without being added. Returns the
     * list for the first matching key, or an empty list for an empty array.
     */
    public static <T> ArrayList<T> readObjectList(String tableName, InputStream stream, Class<T> clazz) throws AppException {
        f_2 gson = new f_2();
        a_2 reader = null;
        try {
            reader = new a_2(new InputStreamReader(stream, "UTF-8"));
            reader.f();
            while (reader.K()) {
                if ("dataset".equalsIgnoreCase(reader.X())) {
                    reader.f();
                    b_2 peek = reader.d0();
                    while (peek != b_2.END_OBJECT && peek != b_2.END_DOCUMENT) {
                        if (tableName.equalsIgnoreCase(reader.X())) {
                            reader.b();
                            peek = reader.d0();
                            ArrayList<T> list = new ArrayList<>();
                            while (peek != b_2.END_ARRAY && peek != b_2.END_DOCUMENT) {
                                if (peek == b_2.BEGIN_OBJECT) {
                                    list.add(gson.l(reader, clazz));
                                } else if (peek == b_2.STRING && clazz == String.class) {
                                    // The unchecked casts hold because each branch is taken only
                                    // when clazz is exactly the boxed type being added. Example: a
                                    // number element adds a Long when clazz is Long and an Integer
                                    // when clazz is Integer, but nothing when clazz is String.
                                    list.add((T) reader.b0());
                                } else if (peek == b_2.NUMBER && clazz == Integer.class) {
                                    list.add((T) Integer.valueOf(reader.V()));
                                } else if (peek == b_2.NUMBER && clazz == Long.class) {
                                    list.add((T) Long.valueOf(reader.W()));
                                } else if (peek == b_2.NUMBER && clazz == Double.class) {
                                    list.add((T) Double.valueOf(reader.U()));
                                } else if (peek == b_2.BOOLEAN && clazz == Boolean.class) {
                                    list.add((T) Boolean.valueOf(reader.T()));
                                } else {
                                    reader.n0();
                                }
                                peek = reader.d0();
                            }
                            if (peek == b_2.END_ARRAY) {
                                reader.x();
                            }
                            // The list is returned at the first key matching tableName, so later
                            // keys with the same name are never read.
                            return list;
                        } else {
                            peek = reader.d0();
                            if (peek == b_2.BOOLEAN || peek == b_2.STRING || peek == b_2.NULL || peek == b_2.NUMBER) {
                                reader.n0();
                            } else {
                                if (peek == b_2.BEGIN_OBJECT) {
                                    reader.f();
                                } else if (peek == b_2.BEGIN_ARRAY) {
                                    reader.b();
                                }
                                skipReaderValue(reader);
                            }
                            peek = reader.d0();
                        }
                    }
                } else {
                    reader.n0();
                }
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{tableName, e.getMessage()});
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while parsing objects:" + tableName, e);
            }
        }
        // Reached when no matching table was found; the caller then gets null rather than an empty
        // list.
        return null;
    }

    /**
     * Returns the string under fieldName among the direct keys of the top-level "dataset" object.
     * It returns null when that key is absent, its value is not a string, there is no "dataset",
     * or an IOException occurs; the IOException is only logged. Other exceptions are not caught
     * here.
     */
    public static String findStringInDataset(String fieldName, InputStream stream) {
        JsonReader reader = openReader(stream);
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                if ("dataset".equalsIgnoreCase(reader.nextName())) {
                    reader.beginObject();
                    // findStringValue starts inside the dataset object, which is already open, and
                    // closes the reader on its way out.
                    return findStringValue(fieldName, reader);
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException e) {
            Log.debugWithThrowable("JsonLoader", "error parsing json stream while fetching:" + fieldName, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.debugWithThrowable("JsonLoader", "error closing JsonReader stream while fetching:" + fieldName, e);
                }
            }
        }
        return null;
    }

    /**
     * Looks for fieldName among the direct keys of the stream's top-level object. findStringValue
     * opens that object itself and closes the reader in its finally block, so no close is needed
     * here, even on IOException.
     */
    public static String findStringInStream(String fieldName, InputStream stream) {
        JsonReader reader = openReader(stream);
        try {
            return findStringValue(fieldName, reader);
        } catch (IOException e) {
            Log.debugWithThrowable("JsonLoader", "error parsing json stream while fetching:" + fieldName, e);
        }
        return null;
    }

    /**
     * Resolves one row into an entity. All references in tag are first rewritten to local ids,
     * then the row's own uid is looked up with clazz as the finder. Example with uidFieldName
     * "product_uid": if that uid exists locally, the stored product is updated from the row and
     * returned; otherwise clazz itself is filled from the row and returned. Nothing is saved here.
     * tag is changed in place and must contain uidFieldName, or getString throws a JSONException.
     */
    private static <E extends Entity2> E resolveEntity(JSONObject tag, E clazz, String tableName, String uidFieldName) throws AppException, JSONException {
        E bla;
        mapCanceledReferences(tag, tableName, uidFieldName);
        bla = (E) clazz.findByUid(tag.getString(uidFieldName));
        if (bla != null) {
            bla.fromJson(tag);
            return bla;
        } else {
            clazz.fromJson(tag);
            return clazz;
        }
    }

    /**
     * Works like resolveEntity but leaves canceled_by_invoice_uid unmapped, which lets
     * importEntities store an invoice whose canceling invoice is not yet local.
     */
    private static <E extends Entity2> E resolveEntityWithKeys(JSONObject tag, E clazz, String tableName, String uidFieldName) throws AppException, JSONException {
        E bla;
        mapReferenceIds(tag, tableName, uidFieldName);
        bla = (E) clazz.findByUid(tag.getString(uidFieldName));
        if (bla != null) {
            bla.fromJson(tag);
            return bla;
        } else {
            clazz.fromJson(tag);
            return clazz;
        }
    }

    /**
     * Works like resolveEntity, except that a partner unknown by uid is also looked up by its
     * trimmed "oib" when that field is present and not blank. A match is updated from the row, and
     * the info log records its local partnerUid next to the row's uid. Without any match, clazz is
     * filled from tag and returned.
     */
    private static PartnerEntity resolvePartner(JSONObject tag, PartnerEntity clazz, String tableName, String uidFieldName) throws AppException, JSONException {
        mapCanceledReferences(tag, tableName, uidFieldName);
        PartnerEntity bla = clazz.findByUid(tag.getString(uidFieldName));
        if (bla == null && tag.has("oib") && !FormatUtil.isBlank(tag.getString("oib"))) {
            // partner not found by uid, try to find it by oib
            String oib = tag.getString("oib").trim();
            // Example: a row whose uid is unknown locally and whose oib is " 123 " searches
            // findByOib("123").
            bla = PartnerEntity.findByOib(oib);
            if (bla != null) {
                Log.info("JsonLoader", "Found partner by OIB '" + oib +  "' with local uid='" + bla.partnerUid
                        + "', cloud uid='" + tag.getString(uidFieldName) + "'");
            }
        }
        if (bla != null) {
            bla.fromJson(tag);
            return bla;
        }
        clazz.fromJson(tag);
        return clazz;
    }

    /**
     * Skips the rest of a container the reader has already entered. It recurses for nested
     * containers and returns after the matching close, with one branch per b_2 value in the same
     * shape as skipJsonValue.
     */
    private static void skipReaderValue(a_2 reader) throws IOException {
        b_2 peek = reader.d0();
        while (peek != b_2.END_DOCUMENT) {
            switch (peek) {
                case BEGIN_ARRAY:
                    reader.b();
                    skipReaderValue(reader);
                    break;
                case BEGIN_OBJECT:
                    reader.f();
                    skipReaderValue(reader);
                    break;
                case END_ARRAY:
                    reader.x();
                    return;
                case END_OBJECT:
                    reader.y();
                    return;
                case NAME:
                    reader.X();
                    break;
                default:
                    reader.n0();
                    break;
            }
            peek = reader.d0();
        }
    }

    /**
     * Consumes the rest of a container the caller has already opened, up to and including its
     * matching end token. Nested containers are opened here and handled by a recursive call that
     * returns after their own end, so the call stack tracks the depth. Example: entered at
     * {"a":[1,2],"b":3}, it reads name a, recurses through [1,2], reads name b, skips 3, then ends
     * the object and returns.
     */
    private static void skipJsonValue(JsonReader source) throws IOException {
        JsonToken peek = source.peek();
        while (peek != JsonToken.END_DOCUMENT) {
            switch (peek) {
                case BEGIN_ARRAY:
                    source.beginArray();
                    skipJsonValue(source);
                    break;
                case BEGIN_OBJECT:
                    source.beginObject();
                    skipJsonValue(source);
                    break;
                case END_ARRAY:
                    source.endArray();
                    return;
                case END_OBJECT:
                    source.endObject();
                    return;
                case NAME:
                    source.nextName();
                    break;
                default:
                    source.skipValue();
            }
            peek = source.peek();
        }
    }

    // replaces a referenced uid by the local id of the entity it points to
    private static <E extends Entity2> void mapUidToId(JSONObject tag, E entity, String tableName, String uidKey, String idKey, String uidFieldName) throws AppException {
        // The row's own uid field is left alone. Without this check, a new row would look up its
        // own uid, miss, and throw. Example: importing products with uidFieldName "product_uid"
        // skips product_uid but still maps child_product_uid.
        if (uidKey.equals(uidFieldName)) {
            return;
        }
        try {
            // An absent key leaves tag untouched. An explicit JSON null writes JSONObject.NULL
            // under idKey, so idKey reads as null afterwards.
            if (tag.has(uidKey)) {
                if (tag.isNull(uidKey)) {
                    tag.put(idKey, JSONObject.NULL);
                } else {
                    // entity is used only as a finder. The result is cast to Entity to read
                    // entityId, so findByUid must return an Entity for every type passed in.
                    Entity2 bla = entity.findByUid(tag.getString(uidKey));
                    if (bla != null) {
                        // The uid key stays in tag next to the new id key, so the same tag can be
                        // mapped again later.
                        tag.put(idKey, ((Entity) bla).entityId);
                    } else {
                        // A reference with no local target raises CloudResourceException, naming
                        // the table, the key and the uid; importEntities catches this type to
                        // defer invoice rows.
                        throw new CloudResourceException(R.string.error_cloud_entity_load_bad_uid_arg3, tableName, uidKey, tag.getString(uidKey));
                    }
                }
            }
        } catch (JSONException e) {
            // Only a failing JSON access ends up here, and it is reported with the table and the
            // reference key.
            throw new AppException(R.string.error_cloud_entity_load_uid_arg2, e, new Object[]{tableName, uidKey});
        }
    }

    /**
     * Throws only when value is null and nullable is false. A null with nullable true, or any
     * non-null value, passes.
     */
    private static void requireValue(String key, Object value, boolean nullable) throws AppException {
        if (value == null && !nullable) {
            throw new AppException(R.string.error_cloud_entity_load_not_nullable_arg, key);
        }
    }

    /**
     * Rewrites every known *_uid reference in tag into its *_id counterpart, looking each one up
     * in the entity type paired with it. Each call is independent and acts only on keys that tag
     * contains. The first reference without a local target throws, and the id keys written before
     * it stay in tag. canceled_by_invoice_uid is not in this list; mapCanceledReferences adds it.
     */
    private static void mapReferenceIds(JSONObject tag, String tableName, String uidFieldName) throws AppException {
        JsonLoader.mapUidToId(tag, new SecPermission(), tableName, "permission_uid", "permission_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new UserGroup(), tableName, "group_uid", "group_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new User(), tableName, "user_uid", "user_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Measure(), tableName, "measure_uid", "measure_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Product(), tableName, "product_uid", "product_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new CompanyUnit(), tableName, "company_unit_uid", "company_unit_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new TaxGroup(), tableName, "tax_group_uid", "tax_group_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Tax(), tableName, "tax_uid", "tax_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new ProductCategory(), tableName, "product_category_uid", "product_category_id", uidFieldName);
        // warehouse_uid and prsn3_uid, like partner_uid, resolve against PartnerEntity, so those
        // partners must be stored locally before rows that refer to them.
        JsonLoader.mapUidToId(tag, new PartnerEntity(), tableName, "warehouse_uid", "warehouse_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Product(), tableName, "child_product_uid", "child_product_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new PartnerEntity(), tableName, "partner_uid", "partner_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new PaymentType(), tableName, "payment_type_uid", "payment_type_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new CashJournal(), tableName, "journal_uid", "journal_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Invoice2(), tableName, "invoice_uid", "invoice_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Picture(), tableName, "picture_uid", "picture_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new ItemType(), tableName, "setItemType_uid", "setItemType_id", uidFieldName);
        // In these pairs the id key is not always the uid key with a changed suffix; acDocTypeUid,
        // for instance, maps to anDocTypeId.
        JsonLoader.mapUidToId(tag, new DocTypeEntity(), tableName, "acDocTypeUid", "anDocTypeId", uidFieldName);
        JsonLoader.mapUidToId(tag, new CountryEntity(), tableName, "acCountryUid", "anCountryId", uidFieldName);
        JsonLoader.mapUidToId(tag, new CurrencyEntity(), tableName, "acCurrencyUid", "anCurrencyId", uidFieldName);
        JsonLoader.mapUidToId(tag, new PostCodeEntity(), tableName, "acPostUid", "anPostId", uidFieldName);
        JsonLoader.mapUidToId(tag, new PosDeviceEntity(), tableName, "acDeviceUid", "anDevice_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new PosDeviceEntity(), tableName, "device_uid", "device_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new User(), tableName, "clerk_uid", "clerk_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new PartnerEntity(), tableName, "prsn3_uid", "prsn3_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new Order(), tableName, "order_uid", "order_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new MoveItemEntity(), tableName, "invoice_item_uid", "invoice_item_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new OrderItemEntity(), tableName, "order_item_uid", "order_item_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new PosDeviceEnuEntity(), tableName, "enu_device_uid", "enu_device_id", uidFieldName);
        JsonLoader.mapUidToId(tag, new CashDeposit(), tableName, "cash_deposit_uid", "cash_deposit_id", uidFieldName);
    }

    /**
     * The full mapping used by resolveEntity and resolvePartner: every reference handled by
     * mapReferenceIds, then canceled_by_invoice_uid. Because that key is mapped last, a row that
     * fails only on it already has all its other id keys written.
     */
    private static void mapCanceledReferences(JSONObject tag, String tableName, String uidFieldName) throws AppException {
        mapReferenceIds(tag, tableName, uidFieldName);
        JsonLoader.mapUidToId(tag, new Invoice2(), tableName, "canceled_by_invoice_uid", "canceled_by_invoice_id", uidFieldName);
    }

    /**
     * Looks up an existing entity by the uid in tag and returns it unchanged. Unlike
     * resolveEntity, it maps no references, applies no fields and never creates an instance. A
     * missing local entity raises an AppException naming the table, key and uid; a missing or
     * unreadable uid key raises the uid error instead.
     */
    public static <E extends Entity2> E resolveRequiredEntity(JSONObject tag, E clazz, String tableName, String uidFieldName) throws AppException {
        try {
            E bla = (E) clazz.findByUid(tag.getString(uidFieldName));
            if (bla != null) {
                return bla;
            } else {
                throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, tableName, uidFieldName, tag.getString(uidFieldName));
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_uid_arg2, e, new Object[]{tableName, uidFieldName});
        }
    }


    /**
     * Holds one deferred row for the retries in importEntities: the partly mapped tag plus the
     * table and uid field needed to resolve it again.
     */
    private static class PendingImport<E extends Entity2> {
        public JSONObject object;
        public String table;
        public String uidField;
        public E entity;

        public PendingImport(JSONObject tag, String tableName, String uidFieldName, E entity) {
            this.object = tag;
            this.table = tableName;
            this.uidField = uidFieldName;
            this.entity = entity;
        }
    }


    /**
     * Nullable shortcut for readSecurityValue. A JSON null, an absent key with a null oldValue, or
     * a value that cannot be read all return null here.
     */
    public static LicenseType readSecurityOptional(LicenseType oldValue, String key, JSONObject source) throws AppException {
        return readSecurityValue(oldValue, key, source, true);
    }

    /**
     * Reads a code through LicenseType.fromCode. Unlike the enum readers below, a JSONException is
     * not reported as such: the value becomes null. A nullable field then loses even its old
     * value, and a non-nullable one fails with the not-nullable error. Whatever fromCode returns,
     * null included, is accepted without an enum error.
     */
    public static LicenseType readSecurityValue(LicenseType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        LicenseType value = null;
        try {
            if (source.has(key)) {
                oldValue = source.isNull(key) ? null : LicenseType.fromCode(source.getString(key));
            }
            value = oldValue;
        } catch (JSONException e) {
            value = null;
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Nullable shortcut for readScopeType; the same null-on-error rule applies.
     */
    public static BarcodeType readScopeTypeOptional(BarcodeType oldValue, String key, JSONObject source) throws AppException {
        return readScopeType(oldValue, key, source, true);
    }

    /**
     * Follows the same contract as readSecurityValue, with BarcodeType.fromCode for the code
     * string. Example: with nullable false, a JSONException while reading key ends up as the
     * not-nullable error for key.
     */
    public static BarcodeType readScopeType(BarcodeType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        BarcodeType value = null;
        try {
            if (source.has(key)) {
                oldValue = source.isNull(key) ? null : BarcodeType.fromCode(source.getString(key));
            }
            value = oldValue;
        } catch (JSONException e) {
            value = null;
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Pattern shared by the enum readers below: an absent key keeps oldValue, JSON null gives
     * null, and any other value is read as a string and passed to fromCode. A null from fromCode
     * counts as an unknown code and raises the enum error with the key and the raw string, so a
     * bad code never quietly becomes null.
     */
    public static InvoiceType readPriceMode(InvoiceType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        InvoiceType value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = InvoiceType.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with UnitOfMeasure.fromCode. An unknown code is an error, and
     * JSON null passes only when nullable is true.
     */
    public static UnitOfMeasure readTaxMode(UnitOfMeasure oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        UnitOfMeasure value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = UnitOfMeasure.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with OrderType.fromCode, so an unrecognised code raises the
     * enum error instead of returning null.
     */
    public static OrderType readRounding(OrderType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        OrderType value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = OrderType.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with PaymentMethod.fromCode; an absent key returns oldValue
     * unchanged.
     */
    public static PaymentMethod readPaymentMode(PaymentMethod oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        PaymentMethod value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = PaymentMethod.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with PremiseType.fromCode; JSON null is rejected only when
     * nullable is false.
     */
    public static PremiseType readDirection(PremiseType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        PremiseType value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = PremiseType.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with ItemChangeStatus.fromCode; a non-string value is read
     * through getString before the lookup.
     */
    public static ItemChangeStatus readPriority(ItemChangeStatus oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        ItemChangeStatus value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = ItemChangeStatus.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Reads a Sequence with an extra fallback. When fromCode finds nothing, the raw string is
     * compared, ignoring case, with each constant's getLabel() and then its toString(), in
     * declaration order. The first constant that matches either one is taken, and only when none
     * matches is the enum error raised.
     */
    public static Sequence readLanguage(Sequence oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        Sequence value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = Sequence.fromCode(source.getString(key));
                    if (value == null) {
                        String code = source.getString(key);
                        for (Sequence s : Sequence.values()) {
                            if (s.getLabel().equalsIgnoreCase(code) || s.toString().equalsIgnoreCase(code)) {
                                value = s;
                                break;
                            }
                        }
                    }
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with SyncStatus.fromCode, so an unknown code fails with the key
     * and the raw string in the message.
     */
    public static SyncStatus readFormat(SyncStatus oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        SyncStatus value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = SyncStatus.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Uses the readPriceMode rules with TaxType.fromCode; JSON access errors are wrapped with the
     * key.
     */
    public static TaxType readScope(TaxType oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        TaxType value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = TaxType.fromCode(source.getString(key));
                    if (value == null) {
                        throw new AppException(R.string.error_cloud_entity_load_enum_arg2, key, source.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Nullable shortcut for readInteger.
     */
    public static Integer readIntegerOptional(Integer oldValue, String key, JSONObject source) throws AppException {
        return readInteger(oldValue, key, source, true);
    }

    /**
     * Reads through getInt, which accepts numbers and numeric strings. Rows from readJsonObject
     * hold numbers as Double, so a stream value 7 arrives as 7.0 and returns 7, and 7.9 also
     * returns 7. A non-numeric string raises the wrapped JSONException.
     */
    public static Integer readInteger(Integer oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        Integer value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = source.getInt(key);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Follows the same contract as readInteger, but reads through getLong and returns a Long.
     */
    public static Long readLong(Long oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        Long value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = source.getLong(key);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Nullable shortcut for readString.
     */
    public static String readStringOptional(String oldValue, String key, JSONObject source) throws AppException {
        return readString(oldValue, key, source, true);
    }

    /**
     * getString returns the string form of any non-null value, so a number or boolean under key is
     * converted rather than rejected; only JSON null becomes null.
     */
    public static String readString(String oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        String value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = source.getString(key);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Nullable shortcut for readDate.
     */
    public static Date readDateOptional(Date oldValue, String key, JSONObject source) throws AppException {
        return readDate(oldValue, key, source, true);
    }

    /**
     * The text goes to FormatUtil.parseJsonDateTime. Only JSONException is wrapped here, so any
     * other exception from the parse passes through unchanged.
     */
    public static Date readDate(Date oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        Date value = oldValue;
        try {
            if (source.has(key)) {
                if (source.isNull(key)) {
                    value = null;
                } else {
                    value = FormatUtil.parseJsonDateTime(source.getString(key));
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }

    /**
     * Nullable shortcut for readStringList.
     */
    public static List<String> readStringListOptional(List<String> oldValue, String key, JSONObject source) throws AppException {
        return readStringList(oldValue, key, source, true);
    }

    /**
     * Unlike the other readers, an absent key, a JSON null and a non-array value all keep
     * oldValue, because optJSONArray returns null in each of those cases. A present array always
     * yields a fresh list, so an empty array gives an empty list, not null.
     */
    public static List<String> readStringList(List<String> oldValue, String key, JSONObject source, boolean nullable) throws AppException {
        List<String> value = oldValue;
        try {
            JSONArray array = source.optJSONArray(key);
            if (array != null) {
                value = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Elements are cast straight to String. A number or JSONObject.NULL element
                    // throws ClassCastException, which is not a JSONException and so is not
                    // wrapped.
                    value.add((String) array.get(i));
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{key});
        }
        requireValue(key, value, nullable);
        return value;
    }
}
