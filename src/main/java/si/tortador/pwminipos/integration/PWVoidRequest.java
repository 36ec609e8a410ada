package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel layout is Credentials, PWReferenceID, PaymentType. The Parcel constructor and
 * writeToParcel must keep that order.
 */
public class PWVoidRequest implements Parcelable {
    /*
    Klasa PWVoidRequest opisuje parametre, ki so potrebni za razveljavitev (Void) prodaje.
     */
    // private variables
    private PWPaymentCredentials Credentials;
    private String PWReferenceID;
    /**
     * Boxed, so null until set. writeToParcel unboxes it, and a null value throws
     * NullPointerException while parceling.
     */
    private Integer PaymentType;

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Poverilnice trgovca.<br>
     *
     * @return {@link PWPaymentCredentials}
     */
    public PWPaymentCredentials getCredentials() {
        return Credentials;
    }

    /**
     * Setter for Merchant Credentials<br>
     *
     * @param credentials {@link PWPaymentCredentials}
     */
    public void setCredentials(PWPaymentCredentials credentials) {
        Credentials = credentials;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Vrednost PWReferenceID za razveljavitev <br>
     *
     * @return String PWReferenceID
     */
    public String getPWReferenceID() {
        return PWReferenceID;
    }

    /**
     * Setter for Reference ID<br>
     * <i>Unique ID for payment</i>
     *
     * @param PWReferenceID Reference ID
     */
    public void setPWReferenceID(String PWReferenceID) {
        this.PWReferenceID = PWReferenceID;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Payment type of the sale to void.<br>
     *
     * @return paymentType
     */
    public Integer getPaymentType() {
        return PaymentType;
    }

    /**
     * Setter for Payment Type<br>
     *
     * @param paymentType {@link PWPaymentType}
     */
    public void setPaymentType(Integer paymentType) {
        PaymentType = paymentType;
    }

    public PWVoidRequest() {
    }

    protected PWVoidRequest(Parcel in) {
        // The class loader lets the nested Parcelable class be resolved. A null Credentials comes
        // back as null.
        Credentials = in.readParcelable(PWPaymentCredentials.class.getClassLoader());
        PWReferenceID = in.readString();
        // Read back with readInt, so PaymentType is never null after unparceling.
        PaymentType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(Credentials, flags);
        dest.writeString(PWReferenceID);
        dest.writeInt(PaymentType);
    }

    /**
     * Android looks up this field by the name CREATOR when unparceling.
     */
    public static final Creator<PWVoidRequest> CREATOR = new Creator<PWVoidRequest>() {
        @Override
        public PWVoidRequest createFromParcel(Parcel in) {
            return new PWVoidRequest(in);
        }

        @Override
        public PWVoidRequest[] newArray(int size) {
            return new PWVoidRequest[size];
        }
    };
}
