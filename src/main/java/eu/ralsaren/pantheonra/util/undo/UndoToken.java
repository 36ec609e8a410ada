/*
 * Holds a snapshot of an entity in a Bundle with saved, canceled and new flags, and can travel
 * through a Parcel. The public constructor fills the Bundle through the entity's putToBundle with
 * ids included, and captureId can add a long under a given key afterwards.
 */
package eu.ralsaren.pantheonra.util.undo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.model.Entity;

public class UndoToken implements Parcelable
{
    public boolean isSaved = false;
    public boolean isCanceled = false;
    public boolean isNew = true;

    public Bundle values;

    public UndoToken(Entity e, boolean isSaved, boolean isCanceled)
    {
        this.isSaved = isSaved;
        this.isCanceled = isCanceled;
        this.isNew = true;

        // A null entity, or one without a rowId, counts as new.
        if(e != null && e.rowId != null)
        {
            this.isNew = false;
        }

        values = new Bundle();

        if (e != null)
        {
            boolean cloneIds = true;
            e.putToBundle(values, cloneIds);
        }
    }

    private UndoToken(Parcel in)
    {
        // Reads in the order writeToParcel writes: three ints as booleans, then the Bundle; both
        // orders must change together.
        isSaved = in.readInt() != 0;
        isCanceled = in.readInt() != 0;
        isNew = in.readInt() != 0;

        values = in.readParcelable(Bundle.class.getClassLoader());
    }

    public static final Parcelable.Creator<UndoToken> CREATOR = new Parcelable.Creator<UndoToken>()
    {
        @Override
        public UndoToken createFromParcel(Parcel in)
        {
            return new UndoToken(in);
        }

        @Override
        public UndoToken[] newArray(int size)
        {
            return new UndoToken[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(isSaved? 1 : 0);
        dest.writeInt(isCanceled? 1 : 0);
        dest.writeInt(isNew? 1 : 0);

        dest.writeParcelable(values, flags);
    }

    public void captureId(String ID, Long id){
        // id is unboxed, so a null id throws NullPointerException.
        values.putLong(ID, id);
    }

}
