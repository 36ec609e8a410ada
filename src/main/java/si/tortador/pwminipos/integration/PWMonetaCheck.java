/*
 * Holds the request for a Moneta check, a nested credentials object plus a reference ID, which
 * PWMiniPosIntegration.CheckMoneta sends under the MonetaCheck key.
 */
package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

public class PWMonetaCheck implements Parcelable {
    private PWPaymentCredentials Credentials;
    private String MonetaReferenceID;
    

    public PWPaymentCredentials getCredentials() {
        return Credentials;
    }

    public void setCredentials(PWPaymentCredentials Credentials) {
        this.Credentials = Credentials;
    }

    public String getMonetaReferenceID() {
        return MonetaReferenceID;
    }

    public void setMonetaReferenceID(String MonetaReferenceID) {
        this.MonetaReferenceID = MonetaReferenceID;
    }

    
    public static final Creator<PWMonetaCheck> CREATOR = new Creator<PWMonetaCheck>() {
        @Override
        public PWMonetaCheck createFromParcel(Parcel in) {
            return new PWMonetaCheck(in);
        }

        @Override
        public PWMonetaCheck[] newArray(int size) {
            return new PWMonetaCheck[size];
        }
    };

    public PWMonetaCheck() {
        
    }

    protected PWMonetaCheck(Parcel in) {
        // The class loader lets the nested PWPaymentCredentials be found by name. A null
        // Credentials written by writeParcelable reads back as null.
        Credentials = in.readParcelable(PWPaymentCredentials.class.getClassLoader());
        MonetaReferenceID = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(Credentials, flags);
        dest.writeString(MonetaReferenceID);
    }
}
