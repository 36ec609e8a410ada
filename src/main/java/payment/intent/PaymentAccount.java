/*
 * Parcelable account result with an approval flag, code, reference id and message. The parcel
 * constructor reads the four fields in exactly the order writeToParcel writes them, and approved
 * travels as one byte, 1 or 0.
 */
package payment.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentAccount implements Parcelable {
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(referenceId);
		dest.writeString(message);
		dest.writeByte((byte) (approved ? 1 : 0));
	}
	
	public static final Creator<PaymentAccount> CREATOR = new Creator<PaymentAccount>() {

		@Override
		public PaymentAccount createFromParcel(Parcel source) {
			return new PaymentAccount(source);
		}
		
		@Override
		public PaymentAccount[] newArray(int size) {
			return new PaymentAccount[size];
		}
	};

	/**
	 * Field order must match writeToParcel, or the strings and the flag would be read into the
	 * wrong fields.
	 */
	protected PaymentAccount(Parcel in) {
		code			= in.readString();
		referenceId		= in.readString();
		message			= in.readString();
		approved		= in.readByte() != 0;
	}
	
	public PaymentAccount() {
	}

	private boolean		approved;
	private String		code;
	private String		referenceId;
	private String		message;
}
