/*
 * Parcelable snapshot of a form: enabled, visible and isNew flags plus an extras Bundle that the
 * constructor fills from the entity. isNew is true only for a non-null entity without an entityId.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.entity.Entity;

public class FormState implements Parcelable {

	public Bundle extras;

	public boolean enabled;

	public boolean visible;

	public boolean isNew;


	/**
	 * Writes into extras, which both constructors set.
	 */
	public void putLong(String key, Long value){
		extras.putLong(key,value);		
		
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int param) {
		// Booleans are written as 1 or 0; this order must match the private Parcel constructor,
		// which reads them back in the same sequence.
		dest.writeInt(this.enabled ? 1 : 0);
		dest.writeInt(this.visible ? 1 : 0);
		dest.writeInt(this.isNew ? 1 : 0);
		dest.writeParcelable(this.extras, param);
	}

	public FormState(Entity entity, boolean enabled, boolean visible) {
		this.enabled = enabled;
		this.visible = visible;
		this.isNew = (entity != null && entity.entityId == null);
		this.extras = new Bundle();
		if (entity != null){
			entity.putToBundle(this.extras, true);
		}
	}

	private FormState(Parcel in) {
		this.enabled = in.readInt() != 0;
		this.visible = in.readInt() != 0;
		this.isNew = in.readInt() != 0;
		this.extras = in.readParcelable(Bundle.class.getClassLoader());
	}

	public static final Creator<FormState> CREATOR = new Creator<FormState>() {
		@Override
		public FormState createFromParcel(Parcel in) {
			return new FormState(in);
		}

		@Override
		public FormState[] newArray(int size) {
			return new FormState[size];
		}
	};


	



}
