package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card holder details that may go with a payment request (nothing in this program fills them; a
 * request without them sends null). Field set is a guess: name, e-mail and phone.
 */
public class PWCardHolder implements Parcelable {
    private String FullName;
    private String Email;
    private String PhoneNumber;

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public static final Creator<PWCardHolder> CREATOR = new Creator<PWCardHolder>() {
        @Override
        public PWCardHolder createFromParcel(Parcel in) {
            return new PWCardHolder(in);
        }

        @Override
        public PWCardHolder[] newArray(int size) {
            return new PWCardHolder[size];
        }
    };

    public PWCardHolder() {
    }

    protected PWCardHolder(Parcel in) {
        FullName = in.readString();
        Email = in.readString();
        PhoneNumber = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(FullName);
        dest.writeString(Email);
        dest.writeString(PhoneNumber);
    }
}
