/*
 * Wraps a TransactionContext so it can be passed through an Android Parcel as one string.
 * writeToParcel stores the result of toTlvList, and the Parcel constructor, reached through
 * CREATOR, rebuilds the context from that string. Writing and reading must stay symmetric, with
 * exactly one string each way.
 */
package hr.belralio.pa.transaction;

import android.os.Parcel;
import android.os.Parcelable;
import android.renderscript.RSInvalidStateException;

import hr.belralio.pa.transaction.exception.ValidationException;

public class TransactionContextParcelableAdapter implements Parcelable {
	private final TransactionContext context;

	public TransactionContext getContext() {
		return context;
	}

	public TransactionContextParcelableAdapter(TransactionContext context) {
		this.context = context;
	}

	protected TransactionContextParcelableAdapter(Parcel in) {
		try {
			context = new TransactionContext(in.readString());
		} catch (ValidationException e) {
			throw new RSInvalidStateException("Invalid transaction context TLV list.");
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(context.toTlvList());
	}

	public static final Creator<TransactionContextParcelableAdapter> CREATOR = new Creator<TransactionContextParcelableAdapter>() {
		@Override
		public TransactionContextParcelableAdapter createFromParcel(Parcel in) {
            return new TransactionContextParcelableAdapter(in);
		}

		@Override
		public TransactionContextParcelableAdapter[] newArray(int size) {
            return new TransactionContextParcelableAdapter[size];
		}
	};
}
