/*
 * Saved view state that carries extra named Bundles beside the base state. writeToParcel writes a
 * count, a key array and a Bundle array after the superclass data. The private parcel constructor
 * reads them back in that same order and rebuilds the map pair by pair, so the two methods must
 * stay in step.
 */
package app.state2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.collection.IndexedMap;
import app.view.SavedStateBase;

public class ExtendableSavedState extends SavedStateBase {

	/**
	 * The loader-aware overload passes its class loader on to the superclass; the plain one passes
	 * null.
	 */
	public static final Parcelable.Creator<ExtendableSavedState>
		CREATOR =
		new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
				@Override
				public ExtendableSavedState createFromParcel(Parcel parcel) {
					return new ExtendableSavedState(parcel, null);
				}

				@Override
				public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader cl) {
					return new ExtendableSavedState(parcel, cl);
				}

				@Override
				public ExtendableSavedState[] newArray(int size) {
					return new ExtendableSavedState[size];
				}
			};
	public final IndexedMap<String, Bundle> bundles;

	private ExtendableSavedState(Parcel source, ClassLoader loader) {
		super(source, loader);
		int size = source.readInt();
		String[] keys = new String[size];
		source.readStringArray(keys);
		Bundle[] savedStates = new Bundle[size];
		source.readTypedArray(savedStates, Bundle.CREATOR);
		bundles = new IndexedMap<>(size);
		// Keys and bundles are matched by array index, so entry i of each array forms one map
		// entry.
		for (int i = 0; i < size; i++) {
			bundles.put(keys[i], savedStates[i]);
		}
	}

	public ExtendableSavedState(Parcelable superState) {
		super(superState);
		bundles = new IndexedMap<>();
	}

	@Override
	public String toString() {
		return "ExtendableSavedState{"
			+ Integer.toHexString(System.identityHashCode(this))
			+ " states="
			+ bundles
			+ "}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		int size = bundles.size();
		dest.writeInt(size);
		String[] keys = new String[size];
		Bundle[] states = new Bundle[size];
		// Copies entries by index so the key and value arrays line up position for position for
		// the reader.
		for (int i = 0; i < size; i++) {
			keys[i] = bundles.keyAt(i);
			states[i] = bundles.valueAt(i);
		}
		dest.writeStringArray(keys);
		dest.writeTypedArray(states, 0);
	}
}
