/*
 * Wraps one of four key-value containers (Bundle, ContentValues, Cursor or JSONObject) behind a
 * single set of typed put and get methods, so callers can read and write fields without knowing
 * which container they hold. The constructor that is used fixes mType, and every method then
 * branches on it and touches only the matching field. Writes enter through put(String, Object),
 * which picks a private overload by the value's runtime class, and that overload converts the
 * value to the container's own form: booleans through Format.sqlBoolean, dates as milliseconds or
 * formatted text, amounts scaled by the rounding-policy divisor. Each getter reverses the
 * conversion for its container, so a value written with one wrapper type should be read back
 * through the same type. A cursor can only be read; put and remove on it throw.
 */
package eu.ralsaren.pantheonra.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.api.JsonHelper;
import error.AppException;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.INamed;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.MeasureUnit;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import eu.ralsaren.pantheonra.enums.PremiseType;
import eu.ralsaren.pantheonra.enums.PrinterSyncStatus;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.TableStatus;
import eu.ralsaren.pantheonra.enums.TaxType;

import app.money.Money;
import db.CursorValues;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** Generelized class used to interact with different Data Containers. */
public class ContainerUtil {
    /**
     * Set once by the constructor and never changed, so each method takes exactly one of its four
     * branches for the life of the object.
     */
    private Type mType;

    /**
     * Only the field that matches mType is assigned; the other three stay null.
     */
    private ContentValues mValues;
    private JSONObject mJson;
    private Bundle mBundle;
    /**
     * Unlike the other three fields, a null cursor is kept as given rather than replaced. With a
     * null cursor every getter then falls through to return null, while put and remove still
     * throw.
     */
    private Cursor mCursor;

    public ContainerUtil(Bundle bundle) {
        // A null bundle is swapped for a new empty one, so the caller must take the written data
        // from getBundle rather than from its own reference.
        mBundle = bundle == null ? new Bundle() : bundle;
        mType = Type.BUNDLE;
    }

    public ContainerUtil(ContentValues values) {
        mValues = values == null ? new ContentValues() : values;
        mType = Type.CONTENT_VALUES;
    }

    /**
     * The wrapper never moves the cursor, so the caller must position it on the row to read before
     * calling any getter.
     */
    public ContainerUtil(Cursor cursor) {
        mCursor = cursor;
        mType = Type.CURSOR;
    }

    public ContainerUtil(JSONObject json) {
        mJson = json == null ? new JSONObject() : json;
        mType = Type.JSON;
    }

    /**
     * Tags which of the four container fields is live.
     */
    private enum Type {
        BUNDLE, CURSOR, CONTENT_VALUES, JSON
    }

    /**
     * Overloads are chosen by the runtime class in this fixed order. For example, put("qty", 3)
     * boxes to an Integer and reaches put(String, Integer), while put("qty", 3L) reaches the Long
     * overload. Any boxed type that is not listed, such as Short or Float, falls through to the
     * exception.
     */
    public void put(String key, Object value) throws JSONException {
        if (value instanceof Integer) {
            put(key, (Integer) value);
        } else if (value instanceof Long) {
            put(key, (Long) value);
        } else if (value instanceof Double) {
            put(key, (Double) value);
        } else if (value instanceof Boolean) {
            put(key, (Boolean) value);
        } else if (value instanceof String) {
            put(key, (String) value);
        } else if (value instanceof Character) {
            put(key, (Character) value);
        } else if (value instanceof INamed) {
            // Enum-like values are written through their getCode() value, which the typed enum
            // getters later turn back into a value with fromCode.
            put(key, ((INamed) value).getCode());
        } else if (value instanceof Date) {
            put(key, (Date) value);
        } else if (value instanceof Money) {
            put(key, (Money) value);
        } else if (value == null) {
            // The cast chooses the String overload, so each container gets its own null form:
            // ContentValues a null entry, JSON JSONObject.NULL, and a Bundle nothing at all. A
            // bare null argument would not resolve to a single overload.
            put(key, (String) null);
        } else {
            // This is unchecked, not a JSONException, so callers that catch only JSONException
            // will not see it.
            throw new RuntimeException("Type not supported : " + value.getClass().getSimpleName());
        }
    }

    /**
     * Returns the wrapped instance itself, including every earlier put. It is null unless this
     * wrapper was built from a Bundle.
     */
    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * This is null unless the wrapper was built from ContentValues.
     */
    public ContentValues getContentValues() {
        return mValues;
    }

    /**
     * This is null unless the wrapper was built from a JSONObject.
     */
    public JSONObject getJsonObject() throws JSONException {
        return mJson;
    }

    private void put(String key, Integer value) throws JSONException {
        // Bundle writes skip null, so a null leaves any earlier value under the key in place, and
        // getInteger will still find it. ContentValues and JSON store an explicit null instead.
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putInt(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            mValues.put(key, value);
        }
        // Throws even for a null value, so callers cannot treat a cursor wrapper as a sink that
        // quietly ignores writes.
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            // A plain null passed to JSONObject.put would delete the key. JSONObject.NULL keeps
            // the key present with a null value.
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, Long value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putLong(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            mValues.put(key, value);
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, Double value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putDouble(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            mValues.put(key, value);
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, Boolean value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putBoolean(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // ContentValues receive the Format.sqlBoolean form instead of a Boolean, which is why
            // getBoolean checks for that string before it falls back to getAsBoolean.
            mValues.put(key, Format.sqlBoolean(value));
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, String value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putString(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            mValues.put(key, value);
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, Character value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            mBundle.putChar(key, value);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // ContentValues have no char overload, so the character is stored as a one-character
            // string, and getCharacter reads back its first character.
            mValues.put(key, value != null ? value.toString() : null);
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    private void put(String key, Date value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            // A Bundle holds the date as epoch milliseconds; getDate rebuilds it with new
            // Date(long).
            mBundle.putLong(key, value.getTime());
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Stored as Format.sqlDate text, which getDate parses back with
            // Format.sqlDate(String).
            mValues.put(key, Format.sqlDate(value));
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            // This overload does not substitute JSONObject.NULL. The value, null included, goes
            // through Format.jsonDateTime, and its result is what gets stored.
            mJson.put(key, Format.jsonDateTime(value));
        }
    }

    /**
     * Amounts pass through the container at two scales, with the divisor of the Money rounding
     * policy (the DB divisor): ContentValues hold the scaled whole number, Bundle the plain string,
     * JSON the value rounded to the precision scale. getBDecimal(Money, ...) reads each one back.
     * Changing the divisor changes how existing stored rows are read.
     */
    private void put(String key, Money value) throws JSONException {
        if (mType == Type.BUNDLE && mBundle != null && value != null) {
            // The Bundle receives the plain string at full scale, without divisor or rounding, and
            // getBDecimal parses it back with new Money(String).
            mBundle.putString(key, value.toPlainString());
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            Money divisor = app.money.BillingFactory.createRoundingPolicy().getAmount();
            // The policy is fetched on every call. With a divisor of 100, an amount of 12.34 is
            // stored as the text "1234", and getBDecimal divides it back to 12.34.
            mValues.put(key, value == null ? null : value.multiply(divisor).roundToInteger().toPlainString());
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't put values IN cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            // Rounded to the precision scale before it is written, so digits beyond that scale do
            // not reach the JSON.
            mJson.put(key, value == null ? JSONObject.NULL : value.roundToPrecision().toPlainString());
        }
    }

    /**
     * Drops the key from the container, so a following getContentValues/getJsonObject/getBundle
     * no longer holds it. A cursor is read-only.
     */
    public void remove(String key) {
        if (mType == Type.BUNDLE && mBundle != null) {
            // Removing a key that is not present is a no-op in a Bundle, and the same holds for
            // the ContentValues and JSON branches.
            mBundle.remove(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            mValues.remove(key);
        }
        if (mType == Type.CURSOR) {
            throw new RuntimeException("Can't remove values from cursor");
        }
        if (mType == Type.JSON && mJson != null) {
            mJson.remove(key);
        }
    }

    /**
     * The member and nullable arguments are used only by the JSON branch, where they are passed on
     * to JsonHelper. The other containers ignore them.
     */
    public Integer getInteger(Integer member, String key, boolean nullable) throws AppException {
        // The Bundle branch runs only when the key is present. A missing key falls through the
        // remaining checks to the final return null, not to member. A key that holds another type
        // makes getInt return 0.
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return mBundle.getInt(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // getAsInteger gives null for a missing key, converts a stored Number, and parses a
            // stored string; a string that does not parse gives null.
            return mValues.getAsInteger(key);
        }
        if (mType == Type.CURSOR && mCursor != null) {
            // Reads the column named by key from the cursor's current row.
            return CursorValues.readIntOrNull(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optInt(member, key, mJson, nullable);
        }
        return null;
    }

    public Long getLong(Long member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // A present key that holds another type yields 0 instead of null.
            return mBundle.getLong(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Missing keys and unparsable strings both give null; member is not consulted.
            return mValues.getAsLong(key);
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return CursorValues.readLongOrNull(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optLong(member, key, mJson, nullable);
        }
        return null;
    }

    public Double getDouble(Double member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // A present key that holds another type yields 0.0.
            return mBundle.getDouble(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Returns null for a missing key; member is not used here.
            return mValues.getAsDouble(key);
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return CursorValues.readDoubleOrNull(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            // Read through the Money form, so the absent/null/required rules are the same as for amounts.
            Money value = JsonHelper.optTextValue(member == null ? null : new Money(member), key, mJson, nullable);
            // The amount is converted to a double only after the Money-based absent and null
            // handling has been applied.
            return value == null ? null : value.doubleValue();
        }
        return null;
    }

    public Boolean getBoolean(Boolean member, String key) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // A present key that holds another type yields false.
            return mBundle.getBoolean(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // put(String, Boolean) stores the Format.sqlBoolean form ("Y"/"N"), which
            // getAsBoolean would read as false; a missing key keeps the member.
            Object value = mValues.get(key);
            if (value instanceof String && ("Y".equals(value) || "N".equals(value))) {
                return Format.sqlBoolean((String) value);
            }
            // A stored Boolean passes through unchanged. getAsBoolean also accepts other stored
            // forms, such as numbers and other strings.
            return value == null ? member : mValues.getAsBoolean(key);
        }
        if (mType == Type.CURSOR && mCursor != null) {
            // Unlike most other cursor reads, this does not go through an OrNull reader.
            return CursorValues.readBoolean(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            // The fallback is passed as a primitive boolean, and this getter takes no nullable
            // flag.
            return JsonHelper.optBoolean(member.booleanValue(), key, mJson);
        }
        return null;
    }

    public String getString(String member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // Bundle.getString returns null when the key holds a value of another type.
            return mBundle.getString(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Missing keys give null, and a stored non-string is converted to its string form.
            return mValues.getAsString(key);
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return CursorValues.readString(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optString(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Money form of getBDecimal, the mirror of put(String, Money): ContentValues are divided by the
     * DB divisor of the Money rounding policy, a cursor column is read by CursorValues (SQL NULL
     * gives null).
     */
    public Money getBDecimal(Money member, String key, boolean nullable) throws AppException {
        // The key must also hold a non-null String, so a present key with another type falls
        // through to the final null.
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key) && mBundle.getString(key) != null) {
            return new Money(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            String text = mValues.getAsString(key);
            // A missing key or a stored null gives null here rather than member. Any other text is
            // parsed and divided by the current policy divisor.
            return text == null ? null : new Money(text).dividePrecision(app.money.BillingFactory.createRoundingPolicy().getAmount());
        }
        if (mType == Type.CURSOR && mCursor != null) {
            // This reads the raw column value; no divisor is applied in this branch.
            return CursorValues.readEntityOrNull(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optTextValue(member, key, mJson, nullable);
        }
        return null;
    }

    public DocTypeType getDocTypeType(DocTypeType member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // The code is read as a string and turned into a value by fromCode, the reverse of the
            // getCode write in put(String, Object).
            return DocTypeType.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // A missing key passes null to fromCode.
            return DocTypeType.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return DocTypeType.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            // The code is read as a string, with the member's code as the fallback, and then
            // converted with fromCode. getTableStatus does the same, while the other typed enum
            // getters hand the member directly to JsonHelper.optEnum.
            return DocTypeType.fromCode(JsonHelper.optString(member == null ? null : member.getCode(), key, mJson, nullable));
        }
        return null;
    }

    /**
     * Follows the same pattern as getDocTypeType except in the JSON branch.
     */
    public PremiseType getPremiseType(PremiseType member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return PremiseType.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return PremiseType.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return PremiseType.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            // Passes member and nullable straight to JsonHelper.optEnum.
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public InvoiceType getInvoiceType(InvoiceType member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return InvoiceType.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return InvoiceType.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return InvoiceType.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public OrderType getOrderType(OrderType member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return OrderType.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return OrderType.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return OrderType.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public Shift getShift(Shift member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return Shift.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return Shift.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return Shift.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public PaymentMethod getPaymentMethod(PaymentMethod member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return PaymentMethod.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return PaymentMethod.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return PaymentMethod.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public SyncStatus getSyncStatus(SyncStatus member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return SyncStatus.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return SyncStatus.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return SyncStatus.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public PrinterSyncStatus getPrinterSyncStatus(PrinterSyncStatus member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return PrinterSyncStatus.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return PrinterSyncStatus.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return PrinterSyncStatus.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public TaxType getTaxType(TaxType member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return TaxType.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return TaxType.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return TaxType.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same pattern; the JSON branch uses JsonHelper.optEnum.
     */
    public MeasureUnit getMeasureUnit(MeasureUnit member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return MeasureUnit.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return MeasureUnit.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return MeasureUnit.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return JsonHelper.optEnum(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Same as getDocTypeType, including the string-then-fromCode path for JSON.
     */
    public TableStatus getTableStatus(TableStatus member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            return TableStatus.fromCode(mBundle.getString(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            return TableStatus.fromCode(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return TableStatus.fromCode(CursorValues.readString(mCursor, key));
        }
        if (mType == Type.JSON && mJson != null) {
            return TableStatus.fromCode(JsonHelper.optString(member == null ? null : member.getCode(), key, mJson, nullable));
        }
        return null;
    }

    /** Resolves an enum value through the static fromCode(String) method of the given class. */
    @Deprecated
    public <T extends INamed> T getEnum(Class clazz, T member, String key, boolean nullable) throws AppException {
        // Used only in very special situations as it is time consuming for being generic
        try {
            // The lookup runs before any container check, so the class must declare a public
            // fromCode(String) even when the wrapped container is empty. invoke(null, ...) also
            // requires that method to be static.
            Method m = clazz.getMethod("fromCode", String.class);
            if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
                // The raw Class parameter is not tied to T, so the cast is unchecked. A mismatched
                // class shows up as a ClassCastException where the caller uses the result, not
                // inside this method.
                return (T) m.invoke(null, mBundle.getString(key));
            }
            if (mType == Type.CONTENT_VALUES && mValues != null) {
                return (T) m.invoke(null, mValues.getAsString(key));
            }
            if (mType == Type.CURSOR && mCursor != null) {
                return (T) m.invoke(null, CursorValues.readString(mCursor, key));
            }
            if (mType == Type.JSON && mJson != null) {
                return (T) m.invoke(null, JsonHelper.optString(member == null ? null : member.getCode(), key, mJson, nullable));
            }
            return null;
        } catch (Exception e) {
            // Every failure is wrapped in an AppException. This includes a missing fromCode, an
            // exception thrown inside fromCode and an AppException from JsonHelper.
            throw new AppException("Error getting value from the container", e);
        }
    }

    /**
     * Takes no fallback and no nullable flag, and throws no AppException.
     */
    public Character getCharacter(String key) {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // A present key that holds another type yields the zero character.
            return mBundle.getChar(key);
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Reads the first character of the stored string, which is the form put(String,
            // Character) writes.
            return mValues.getAsString(key) != null ? mValues.getAsString(key).charAt(0) : null;
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return CursorValues.readCharacter(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            // JSON is rejected outright instead of returning null.
            throw new RuntimeException("Characters not supported for current container");
        }
        return null;
    }

    public Date getDate(Date member, String key, boolean nullable) throws AppException {
        if (mType == Type.BUNDLE && mBundle != null && mBundle.containsKey(key)) {
            // Rebuilds the date from the epoch milliseconds written by put(String, Date).
            return new Date(mBundle.getLong(key));
        }
        if (mType == Type.CONTENT_VALUES && mValues != null) {
            // Parses the Format.sqlDate text written by put(String, Date).
            return Format.sqlDate(mValues.getAsString(key));
        }
        if (mType == Type.CURSOR && mCursor != null) {
            return CursorValues.readDate(mCursor, key);
        }
        if (mType == Type.JSON && mJson != null) {
            // JsonHelper applies member and nullable when the key is absent or null.
            return JsonHelper.optDate(member, key, mJson, nullable);
        }
        return null;
    }

    /**
     * Arrays bypass put(String, Object), which has no branch for them, and only a Bundle accepts
     * them. Any other container type throws.
     */
    public void putLongArray(String key, long[] value) {
        if (mType == Type.BUNDLE && mBundle != null) {
            mBundle.putLongArray(key, value);
        } else {
            throw new RuntimeException("Arrays not supported for current container");
        }
    }
}
