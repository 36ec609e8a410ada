/*
 * Rebuilds an AvailabilityResult from a field-tagged parcel. It reads the object's end position,
 * then loops over field headers, choosing on field id: id, status code, resolution PendingIntent
 * and message.
 */
package app.availability;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelReader;

public final class StatusCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int parcelLength = ParcelReader.readObjectEnd(parcel);
		int id = 0;
		int statusCode = 0;
		PendingIntent userResolutionIntent = null;
		String statusMessage = null;
		// Fields may come in any order, and any field the parcel lacks keeps its default of 0 or
		// null.
		while (parcel.dataPosition() < parcelLength) {
			int tagData = ParcelReader.readHeader(parcel);
			switch (ParcelReader.getFieldId(tagData)) {
				case 1:
					id = ParcelReader.readInt(parcel, tagData);
					break;
				case 2:
					statusCode = ParcelReader.readInt(parcel, tagData);
					break;
				case 3:
					userResolutionIntent = ParcelReader.readParcelable(parcel, tagData, PendingIntent.CREATOR);
					break;
				case 4:
					statusMessage = ParcelReader.readString(parcel, tagData);
					break;
				default:
					// Ids other than 1 to 4 go to skipField, so they never reach a result field.
					ParcelReader.skipField(parcel, tagData);
			}
		}
		ParcelReader.ensureAtEnd(parcel, parcelLength);
		return new AvailabilityResult(id, statusCode, userResolutionIntent, statusMessage);
	}

	@Override
	public final Object[] newArray(int size) {
		return new AvailabilityResult[size];
	}
}
