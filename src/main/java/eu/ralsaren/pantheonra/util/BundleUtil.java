/*
 * Reads and writes typed values by key, either through static helpers on a Bundle or through an
 * instance that wraps one Bundle or one ContentValues, chosen by constructor. Getters report an
 * absent key as null rather than a default, and Bundle setters skip null values.
 */
package eu.ralsaren.pantheonra.util;

import android.content.ContentValues;
import android.os.Bundle;

public class BundleUtil {

	/**
	 * Only one of the two is set, depending on the constructor; the other stays null and every
	 * instance put and get skips it.
	 */
	private Bundle mBundle;
	private ContentValues mValues;

	public BundleUtil(Bundle bundle) {
		mBundle = bundle;
	}

	public BundleUtil(ContentValues values) {
		mValues = values;
	}

	/**
	 * Null when the instance was built from ContentValues.
	 */
	public Bundle getBundle() {
		return mBundle;
	}

	/**
	 * A null bundle is replaced by a new one, so calls can chain starting from null, and a null
	 * value leaves the bundle unchanged; for example put("a", 1, null) returns a new Bundle
	 * holding a = 1.
	 */
	public static Bundle put(String key, Integer value, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		if (value != null)
			bundle.putInt(key, value);
		return bundle;
	}

	public static Bundle put(String key, Long value, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		if (value != null)
			bundle.putLong(key, value);
		return bundle;
	}

	public static Bundle put(String key, Double value, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		if (value != null)
			bundle.putDouble(key, value);
		return bundle;
	}

	public static Bundle put(String key, Boolean value, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		if (value != null)
			bundle.putBoolean(key, value);
		return bundle;
	}

	public static Bundle put(String key, String value, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		if (value != null)
			bundle.putString(key, value);
		return bundle;
	}

	/**
	 * Checking containsKey first lets callers tell a missing key, which gives null, from a stored
	 * 0 or false.
	 */
	public static Integer getInteger(String key, Bundle bundle) {
		if (bundle.containsKey(key)) {
			return bundle.getInt(key);
		}
		return null;
	}

	public static Long getLong(String key, Bundle bundle) {
		if (bundle.containsKey(key)) {
			return bundle.getLong(key);
		}
		return null;
	}

	public static Double getDouble(String key, Bundle bundle) {
		if (bundle.containsKey(key)) {
			return bundle.getDouble(key);
		}
		return null;
	}

	public static Boolean getBoolean(String key, Bundle bundle) {
		if (bundle.containsKey(key)) {
			return bundle.getBoolean(key);
		}
		return null;
	}

	public static String getString(String key, Bundle bundle) {
		if (bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return null;
	}

	/**
	 * Unlike the Bundle, ContentValues also receives null values, so a null there stores the key
	 * with a null value.
	 */
	public void put(String key, Integer value) {
		if (mBundle != null && value != null)
			mBundle.putInt(key, value);
		if (mValues != null)
			mValues.put(key, value);
	}

	public void put(String key, Long value) {
		if (mBundle != null && value != null)
			mBundle.putLong(key, value);
		if (mValues != null)
			mValues.put(key, value);
	}

	public void put(String key, Double value) {
		if (mBundle != null && value != null)
			mBundle.putDouble(key, value);
		if (mValues != null)
			mValues.put(key, value);
	}

	public void put(String key, Boolean value) {
		if (mBundle != null && value != null)
			mBundle.putBoolean(key, value);
		if (mValues != null)
			mValues.put(key, value);
	}

	public void put(String key, String value) {
		if (mBundle != null && value != null)
			mBundle.putString(key, value);
		if (mValues != null)
			mValues.put(key, value);
	}

	/**
	 * ContentValues gets the character as a one-character String, which getCharacter reads back
	 * with charAt(0).
	 */
	public void put(String key, Character value) {
		if (mBundle != null && value != null)
			mBundle.putChar(key, value);
		if (mValues != null)
			mValues.put(key, value != null ? value.toString() : null);
	}

	/**
	 * Only a Bundle receives the array; an instance wrapping ContentValues stores nothing.
	 */
	public void putLongArray(String key, long ids[]) {
		if (mBundle != null)
			mBundle.putLongArray(key, ids);
		// TODO cannot use put with array list for contentValues
	}

	/**
	 * The Bundle is used only when it holds the key; otherwise ContentValues converts what it
	 * stored, so a stored String "5" gives 5, and an absent or unconvertible value gives null.
	 */
	public Integer getInteger(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getInt(key);
		} else if (mValues != null) {
			return mValues.getAsInteger(key);
		}
		return null;
	}

	public Long getLong(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getLong(key);
		} else if (mValues != null) {
			return mValues.getAsLong(key);
		}
		return null;
	}

	public Double getDouble(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getDouble(key);
		} else if (mValues != null) {
			return mValues.getAsDouble(key);
		}
		return null;
	}

	public Boolean getBoolean(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getBoolean(key);
		} else if (mValues != null) {
			return mValues.getAsBoolean(key);
		}
		return null;
	}

	public String getString(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getString(key);
		} else if (mValues != null) {
			return mValues.getAsString(key);
		}
		return null;
	}

	/**
	 * A Bundle stores the char natively, while ContentValues holds the String written by
	 * put(String, Character).
	 */
	public Character getCharacter(String key) {
		if (mBundle != null && mBundle.containsKey(key)) {
			return mBundle.getChar(key);
		} else if (mValues != null) {
			return mValues.getAsString(key) != null ? mValues.getAsString(key).charAt(0) : null;
		}
		return null;
	}
}
