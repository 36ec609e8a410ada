/*
 * Bundles an API key, user name, password and a re-login flag into a Parcelable that travels
 * nested inside PWMonetaCheck. Fields are written and read in one shared positional order.
 */
package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

public class PWPaymentCredentials implements Parcelable {
    private String ApiKey;
    private String Username;
    private String Password;
    /**
     * Defaults to false when never set.
     */
    private boolean IsReLoginRequested;

    public String getApiKey() {
        return ApiKey;
    }

    public void setApiKey(String ApiKey) {
        this.ApiKey = ApiKey;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String Username) {
        this.Username = Username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public boolean isReLoginRequested() {
        return IsReLoginRequested;
    }

    public void setReLoginRequested(boolean reLoginRequested) {
        IsReLoginRequested = reLoginRequested;
    }

    public static final Creator<PWPaymentCredentials> CREATOR = new Creator<PWPaymentCredentials>() {
        @Override
        public PWPaymentCredentials createFromParcel(Parcel in) {
            return new PWPaymentCredentials(in);
        }

        @Override
        public PWPaymentCredentials[] newArray(int size) {
            return new PWPaymentCredentials[size];
        }
    };

    public PWPaymentCredentials() {
        
    }

    protected PWPaymentCredentials(Parcel in) {
        ApiKey = in.readString();
        Username = in.readString();
        Password = in.readString();
        // Any nonzero byte counts as true, so the 1 written by writeToParcel restores true and the
        // 0 restores false.
        IsReLoginRequested = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ApiKey);
        dest.writeString(Username);
        dest.writeString(Password);
        dest.writeByte((byte) (IsReLoginRequested ? 1 : 0));
    }
}
