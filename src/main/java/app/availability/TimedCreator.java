/*
 * Decodes a ServiceInfo from a field-tagged parcel in the same way: it walks headers up to the end
 * position and fills the uid string, revision int and elapsed long by field id.
 */
package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class TimedCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int parcelLength = ParcelReader.readObjectEnd(parcel);
		String uid = null;
		// Elapsed defaults to -1 rather than 0 when field 3 is absent, while uid stays null and
		// revision 0.
		long elapsed = -1;
		int revision = 0;
		while (parcel.dataPosition() < parcelLength) {
			int tagData = ParcelReader.readHeader(parcel);
			switch (ParcelReader.getFieldId(tagData)) {
				case 1:
					uid = ParcelReader.readString(parcel, tagData);
					break;
				case 2:
					revision = ParcelReader.readInt(parcel, tagData);
					break;
				case 3:
					elapsed = ParcelReader.readLong(parcel, tagData);
					break;
				default:
					ParcelReader.skipField(parcel, tagData);
			}
		}
		ParcelReader.ensureAtEnd(parcel, parcelLength);
		return new ServiceInfo(uid, revision, elapsed);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ServiceInfo[size];
	}
}
