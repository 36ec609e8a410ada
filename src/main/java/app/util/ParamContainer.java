/*
 * Wraps one of four key-value sources (an Android Bundle, a database Cursor, ContentValues or a
 * JSONObject) behind typed getters and a single putValue writer, so callers can read and write
 * fields without knowing which source they hold. The constructor fixes the container type, and
 * every getter and put helper branches on it, using the native accessor, CursorReader or
 * JsonLoader for the one live source. The default and flag arguments of each getter reach only the
 * JSON branch; the other branches return null when a value is absent. Writes go through putValue,
 * which picks a private put helper by runtime type; cursor containers accept no writes. Decimals
 * and dates use a different encoding per source, and each getter decodes the encoding its matching
 * put helper writes.
 */
package app.util;

import eu.ralsaren.pantheonra.enums.INamed;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.db.CursorReader;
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
import app.money.PolicyFactory;

import api.JsonLoader;

import error.AppException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance never changes its container type after construction, so reading the same data from
 * another source needs a new ParamContainer.
 */
public class ParamContainer {


    // Inner types -------------------------------------------------------------------------

    private enum ContainerType {
        /**
         * Selects which of the four source fields is live; every getter and put helper tests this
         * before touching a field.
         */
        BUNDLE, CURSOR, CONTENT_VALUES, JSON;
    }

    // Attributes --------------------------------------------------------------------------

    private ContainerType type;
    /**
     * Only the field matching type is assigned; the other three stay null for the life of the
     * instance.
     */
    private Bundle bundle;
    /**
     * Unlike the other sources, a null cursor is kept as null, so every getter on such a container
     * returns null and every write still throws.
     */
    private Cursor cursor;
    private ContentValues contentValues;
    private JSONObject json;

    // Construction ------------------------------------------------------------------------

    public ParamContainer(Bundle bundle) {
        // A null bundle is replaced by an empty one, so reads find no keys and writes have
        // somewhere to land.
        this.bundle = bundle != null ? bundle : new Bundle();
        this.type = ContainerType.BUNDLE;
    }


    public ParamContainer(ContentValues contentValues) {
        this.contentValues = contentValues != null ? contentValues : new ContentValues();
        this.type = ContainerType.CONTENT_VALUES;
    }


    public ParamContainer(Cursor cursor) {
        // Stored exactly as given; reads go through CursorReader against this cursor.
        this.cursor = cursor;
        this.type = ContainerType.CURSOR;
    }


    public ParamContainer(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
        this.type = ContainerType.JSON;
    }

    // Properties --------------------------------------------------------------------------

    public JSONObject getJson() { return this.json; }

    /**
     * Fetches the policy multiplier on every call, even though only the content-values branch uses
     * it. For a bundle or content-values container with the key missing, the chain falls through
     * to the final null rather than to defaultValue.
     */
    public Money getDecimal(Money defaultValue, String key, boolean isAmount) throws AppException {
        Money rate = PolicyFactory.createPolicy().getMultiplier();
        // Bundle decimals are the plain strings written by putDecimal, parsed back with no
        // scaling; Bundle.getString returns null for a key stored under another type, so such a
        // key also falls through to null.
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key) && bundle.getString(key) != null) {
            return new Money(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null && contentValues.getAsString(key) != null) {
            // Content values hold decimals as scaled integers
            return new Money(contentValues.getAsString(key)).divide(rate);
        } else if (type == ContainerType.CURSOR && cursor != null && CursorReader.getIntegerOrNull(cursor, key) != null) {
            // The integer probe first rules out a null column before the amount itself is read.
            return CursorReader.getAmountOrNull(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            // Only here are defaultValue and isAmount used.
            return JsonLoader.readText(defaultValue, key, json, isAmount);
        } else {
            return null;
        }
    }

    /**
     * For content values a missing key yields null rather than defaultValue; only the JSON branch
     * falls back to the default.
     */
    public Boolean getBoolean(Boolean defaultValue, String key) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return bundle.getBoolean(key);
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            String text = contentValues.getAsString(key);
            // The comparison with the yes marker comes first, so the text putBoolean writes is
            // recognised before the library conversion is tried; any other text is left to
            // ContentValues.getAsBoolean.
            return text != null ? FormatUtil.boolToYesNo(true).equals(text) || contentValues.getAsBoolean(key) : null;
        } else if (type == ContainerType.CURSOR && cursor != null) {
            // CursorReader decides how the column maps to a Boolean.
            return CursorReader.getBoolean(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            // Only the JSON branch receives defaultValue.
            return JsonLoader.readOptionalBoolean(defaultValue, key, json);
        } else {
            return null;
        }
    }

    /**
     * Each source holds dates differently: bundles as epoch milliseconds, content values as SQL
     * date text, cursors through CursorReader, JSON through JsonLoader with the isDate flag.
     */
    public Date getDate(Date defaultValue, String key, boolean isDate) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            // Matches putDate, which stores Date.getTime(); Bundle.getLong returns 0 for a key
            // held under another type, which would give the epoch.
            return new Date(bundle.getLong(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // Reads the SQL date text that putDate writes with FormatUtil.formatSqlDate.
            return FormatUtil.parseSqlDate(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return CursorReader.getDate(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readDate(defaultValue, key, json, isDate);
        } else {
            return null;
        }
    }

    /**
     * The bundle branch unboxes nothing: Bundle.getInt yields a primitive that is boxed on return.
     * isFk is passed only to JsonLoader.
     */
    public Integer getInt(Integer defaultValue, String key, boolean isFk) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return bundle.getInt(key);
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // ContentValues.getAsInteger gives null for a missing key, so no containsKey check is
            // needed here.
            return contentValues.getAsInteger(key);
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return CursorReader.getIntegerOrNull(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readInteger(defaultValue, key, json, isFk);
        } else {
            return null;
        }
    }

    /**
     * Non-JSON sources hold the code string and InvoiceType.fromCode maps it back; putValue stores
     * any INamed value by its getCode() text, so values written that way round-trip here.
     */
    public InvoiceType getDocumentKind(InvoiceType defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return InvoiceType.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return InvoiceType.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return InvoiceType.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            // The JSON side is read by JsonLoader.readPriceMode with the default and the required
            // flag.
            return JsonLoader.readPriceMode(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Same dispatch as getInt but with 64-bit accessors, so values written with putLong read back
     * without narrowing.
     */
    public Long getLong(Long defaultValue, String key, boolean isFk) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return bundle.getLong(key);
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return contentValues.getAsLong(key);
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return CursorReader.getLongOrNull(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readLong(defaultValue, key, json, isFk);
        } else {
            return null;
        }
    }

    /**
     * Codes in the bundle, content values or cursor go through UnitOfMeasure.fromCode; JSON goes
     * through JsonLoader.readTaxMode.
     */
    public UnitOfMeasure getUnitOfMeasure(UnitOfMeasure defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return UnitOfMeasure.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return UnitOfMeasure.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return UnitOfMeasure.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readTaxMode(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through OrderType.fromCode except in JSON, which uses JsonLoader.readRounding.
     */
    public OrderType getOrderType(OrderType defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return OrderType.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return OrderType.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return OrderType.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readRounding(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through PaymentMethod.fromCode except in JSON, which uses
     * JsonLoader.readPaymentMode.
     */
    public PaymentMethod getPaymentMethod(PaymentMethod defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return PaymentMethod.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return PaymentMethod.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return PaymentMethod.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readPaymentMode(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through PremiseType.fromCode except in JSON, which uses JsonLoader.readDirection.
     */
    public PremiseType getPremiseType(PremiseType defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return PremiseType.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return PremiseType.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return PremiseType.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readDirection(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through ItemChangeStatus.fromCode except in JSON, which uses
     * JsonLoader.readPriority.
     */
    public ItemChangeStatus getItemChangeStatus(ItemChangeStatus defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return ItemChangeStatus.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return ItemChangeStatus.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return ItemChangeStatus.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readPriority(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through Sequence.fromCode except in JSON, which uses JsonLoader.readLanguage.
     */
    public Sequence getSequence(Sequence defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return Sequence.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return Sequence.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return Sequence.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readLanguage(defaultValue, key, json, required);
        } else {
            return null;
        }
    }


    /**
     * isEntity and defaultValue reach only JsonLoader.readString; a bundle or content-values
     * container with the key missing returns null.
     */
    public String getString(String defaultValue, String key, boolean isEntity) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return bundle.getString(key);
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return contentValues.getAsString(key);
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return CursorReader.getString(cursor, key);
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readString(defaultValue, key, json, isEntity);
        } else {
            return null;
        }
    }

    /**
     * Codes go through SyncStatus.fromCode except in JSON, which uses JsonLoader.readFormat.
     */
    public SyncStatus getDocumentState(SyncStatus defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return SyncStatus.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return SyncStatus.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return SyncStatus.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readFormat(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    /**
     * Codes go through TaxType.fromCode except in JSON, which uses JsonLoader.readScope.
     */
    public TaxType getTaxType(TaxType defaultValue, String key, boolean required) throws AppException {
        if (type == ContainerType.BUNDLE && bundle != null && bundle.containsKey(key)) {
            return TaxType.fromCode(bundle.getString(key));
        } else if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            return TaxType.fromCode(contentValues.getAsString(key));
        } else if (type == ContainerType.CURSOR && cursor != null) {
            return TaxType.fromCode(CursorReader.getString(cursor, key));
        } else if (type == ContainerType.JSON && json != null) {
            return JsonLoader.readScope(defaultValue, key, json, required);
        } else {
            return null;
        }
    }

    // Public methods  ---------------------------------------------------------------------

    /**
     * Value can be : Integer, Long, Double, Boolean, String, Character, CodedValue, Date, Money or null.
     */
    public void putValue(String key, Object value) throws JSONException {
        // Order of the instanceof tests decides the helper: an INamed is written as its code
        // string, and null goes to putString, which skips a bundle, stores null in content values
        // and stores JSONObject.NULL in JSON.
        if (value instanceof Integer) { putInt(key, (Integer) value); }
        else if (value instanceof Long) { putLong(key, (Long) value); }
        else if (value instanceof Double) { putDouble(key, (Double) value); }
        else if (value instanceof Boolean) { putBoolean(key, (Boolean) value); }
        else if (value instanceof String) { putString(key, (String) value); }
        else if (value instanceof Character) { putChar(key, (Character) value); }
        else if (value instanceof INamed) { putString(key, ((INamed) value).getCode()); }
        else if (value instanceof Date) { putDate(key, (Date) value); }
        else if (value instanceof Money) { putDecimal(key, (Money) value); }
        else if (value == null) { putString(key, null); }
        else {
            // Any other runtime type fails at once with its simple class name, before anything is
            // written.
            throw new RuntimeException("Type not supported : " + value.getClass().getSimpleName());
        }
    }

    /**
     *  Only valid for Bundle containers.
     */

    public void putLongArray(String key, long[] value) {
        // Only bundles can hold arrays here; every other container type, including a
        // content-values or JSON one, throws.
        if (type == ContainerType.BUNDLE && bundle != null) {
            bundle.putLongArray(key, value);
        } else {
            throw new RuntimeException("Arrays not supported for current container");
        }
    }

    // Helpers -----------------------------------------------------------------------------

    private void putInt(String key, Integer value) throws JSONException {
        // The four tests are separate ifs, but type holds one value, so at most one branch acts. A
        // null value leaves a bundle untouched, so an earlier value under the key stays.
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            bundle.putInt(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // ContentValues accepts a null Integer, recording an explicit null for the column.
            contentValues.put(key, value);
        }
        if (type == ContainerType.CURSOR) {
            // Cursors are read-only here; any put on a cursor container throws regardless of
            // value.
            throw new RuntimeException("Can't put values IN cursor");
        }

        if (type == ContainerType.JSON && json != null) {
            // JSONObject.put with a Java null removes the key, so JSONObject.NULL is used to keep
            // an explicit null field.
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void putBoolean(String key, Boolean value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            bundle.putBoolean(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // Stores the yes/no text from FormatUtil, the form getBoolean compares against when
            // reading content values.
            contentValues.put(key, FormatUtil.boolToYesNo(value));
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    /**
     * Same layout as putInt, using 64-bit storage in every source.
     */
    private void putLong(String key, Long value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            bundle.putLong(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            contentValues.put(key, value);
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    /**
     * Same layout as putInt; the bundle keeps a primitive double.
     */
    private void putDouble(String key, Double value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            bundle.putDouble(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            contentValues.put(key, value);
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    /**
     * Reached both for String values and for INamed codes and nulls from putValue.
     */
    private void putString(String key, String value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            bundle.putString(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            contentValues.put(key, value);
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void putChar(String key, Character value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            // ContentValues has no char put, so the character is stored as a one-character string,
            // or null.
            bundle.putChar(key, value);
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            contentValues.put(key, value != null ? value.toString() : null);
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            json.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void putDate(String key, Date value) throws JSONException {
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            // Epoch milliseconds, which getDate reads back with Bundle.getLong.
            bundle.putLong(key, value.getTime());
        }
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // SQL date text, the form getDate parses with FormatUtil.parseSqlDate.
            contentValues.put(key, FormatUtil.formatSqlDate(value));
        }
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            // JSON dates are written as date-time text from FormatUtil rather than as numbers.
            json.put(key, FormatUtil.toJsonDateTime(value));
        }
    }

    private void putDecimal(String key, Money value) throws JSONException {
        // Fetched here as in getDecimal, so both directions use the same policy multiplier for
        // content values.
        Money rate = PolicyFactory.createPolicy().getMultiplier();
        if (type == ContainerType.BUNDLE && bundle != null && value != null) {
            // Bundles keep the unscaled plain string, which getDecimal's bundle branch parses
            // directly.
            bundle.putString(key, value.toPlainString());
        }
        // The value is multiplied by the multiplier and rounded to an integer; with a multiplier
        // of 100, 12.34 becomes "1234", and getDecimal divides by the same multiplier to get 12.34
        // back. Digits beyond the multiplier's precision are lost in the rounding.
        if (type == ContainerType.CONTENT_VALUES && contentValues != null) {
            // Content values hold decimals as scaled integers
            contentValues.put(key, value.multiply(rate).roundToInteger().toPlainString());
        }
        // Reached before the JSON branch, so a cursor container fails after the multiplier lookup
        // but before any write.
        if (type == ContainerType.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (type == ContainerType.JSON && json != null) {
            // JSON gets the value rounded by Money.roundToPrecision, unscaled; putValue routes
            // null to putString, so a null Money never reaches this call.
            json.put(key, value.roundToPrecision().toPlainString());
        }
    }
}
