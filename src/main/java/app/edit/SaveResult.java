package app.edit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.model.Entity;

/**
 * Outcome of DetailFragment.saveIfValid / saveEntity, also the undo record of a save.
 * saved: something was written; blocking: the editor holds unsaved or invalid input (or the user
 * may not save) and the host must not leave it; created: the entity had no row before the save
 * (undo deletes it); state: the entity's values before the save (undo restores them), with the
 * row id added by putId after the save.
 */
public class SaveResult implements Parcelable {

    public boolean saved;
    public boolean blocking;
    public boolean created;

    public Bundle state;

    public SaveResult(Entity entity, boolean saved, boolean blocking) {
        this.saved = saved;
        this.blocking = blocking;
        this.created = entity == null || entity.rowId == null;
        this.state = new Bundle();
        if (entity != null) {
            entity.putToBundle(state, true);
        }
    }

    private SaveResult(Parcel in) {
        saved = in.readInt() != 0;
        blocking = in.readInt() != 0;
        created = in.readInt() != 0;
        state = in.readBundle(SaveResult.class.getClassLoader());
    }

    /** Records the entity's row id under the key the host reads back on undo. */
    public void putId(String key, Long id) {
        if (id != null) {
            state.putLong(key, id);
        }
    }

    public static final Parcelable.Creator<SaveResult> CREATOR = new Parcelable.Creator<SaveResult>() {
        @Override
        public SaveResult createFromParcel(Parcel in) {
            return new SaveResult(in);
        }

        @Override
        public SaveResult[] newArray(int size) {
            return new SaveResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(saved ? 1 : 0);
        dest.writeInt(blocking ? 1 : 0);
        dest.writeInt(created ? 1 : 0);
        dest.writeBundle(state);
    }
}
