package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances cross app boundaries as a Parcel. The write order in writeToParcel and the read order
 * in the Parcel constructor form the data layout, so both must change together.
 */
public class PWPaymentRequest implements Parcelable {
    /*
    Klasa PWPaymentRequest opisuje parametre plačilne zahteve, ki jo vaša aplikacija pošlje
    PW Minipos aplikaciji.
     */

    // private variables
    private PWPaymentCredentials Credentials ;
    private String ReferenceID ;
    /**
     * Boxed, so this stays null until set. writeToParcel unboxes it together with Amount.
     */
    private Integer PaymentType ;
    private Integer Amount ;
    private String Currency ;
    private String Description ;
    /**
     * The three boolean flags default to false and are each parceled as one byte.
     */
    private boolean MonetaJustReturnToken;
    private boolean CardStartReader;
    private String MonetaDOPhoneNumber;
    private String MonetaDOCustomerFullName;
    private PWCardHolder CardHolder;
    private boolean PWPGRequest;

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Poverilnice trgovca za plačilo.<br>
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
     * ID plačila, ki ga dodeli vaša aplikacija (npr. ID naročila).<br>
     *
     * @return Reference ID
     */
    public String getReferenceID() {
        return ReferenceID;
    }

    /**
     * Setter Reference ID<br>
     * <i>Unique ID for payment</i>
     *
     * @param referenceID refID
     */
    public void setReferenceID(String referenceID) {
        ReferenceID = referenceID;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Vrsta plačila. Možne vrednosti najdete v {@link PWPaymentType}.<br>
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


    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Znesek plačila.<br>
     *
     * @return amount
     */
    public Integer getAmount() {
        return Amount;
    }

    /**
     * Setter for Amount<br>
     * <i>Amount that will be collected.</i>
     *
     * @param amount payment amount for collection
     */
    public void setAmount(Integer amount) {
        Amount = amount;
    }


    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Valuta plačilnega zneska.<br>
     *
     * @return Currency
     */
    public String getCurrency() {
        return Currency;
    }

    /**
     * Setter for Currency<br>
     *
     * @param currency currency code
     */
    public void setCurrency(String currency) {
        Currency = currency;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Opis plačila.<br>
     *
     * @return Description
     */
    public String getDescription() {
        return Description;
    }

    /**
     * Setter for Description (Optional)
     *
     * @param description Sale description
     */
    public void setDescription(String description) {
        Description = description;
    }


    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Ali naj Moneta vrne samo žeton.<br>
     *
     * @return MonetaJustReturnToken
     */
    public boolean getMonetaJustReturnToken() {
        return MonetaJustReturnToken;
    }

    /**
     * Setter if Moneta Just Return Token (Optional)
     *
     * @param monetaJustReturnToken Flag
     */
    public void setMonetaJustReturnToken(boolean monetaJustReturnToken) {
        MonetaJustReturnToken = monetaJustReturnToken;
    }


    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This parameter is optional.<br>
     * Ali naj se zažene čitalnik kartic.<br>
     *
     * @return CardStartReader
     */
    public boolean getCardStartReader() {
        return CardStartReader;
    }

    /**
     * Setter if Card Start Reader (Optional)
     *
     * @param cardStart Flag
     */
    public void setCardStartReader(boolean cardStart) {
        CardStartReader = cardStart;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This parameter is optional.<br>
     * Telefonska številka Moneta kupca.<br>
     *
     * @return MonetaDOPhoneNumber
     */
    public String getMonetaDOPhoneNumber() {
        return MonetaDOPhoneNumber;
    }

    /**
     * Setter<br>
     *
     * @param phoneNumber Phone number
     */
    public void setMonetaDOPhoneNumber(String phoneNumber) {
        MonetaDOPhoneNumber = phoneNumber;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This parameter is optional.<br>
     * Ime in priimek Moneta kupca.<br>
     *
     * @return MonetaDOCustomerFullName
     */
    public String getMonetaDOCustomerFullName() {
        return MonetaDOCustomerFullName;
    }

    /**
     * Setter<br>
     *
     * @param customerFullName Moneta customer first name and last name
     */
    public void setMonetaDOCustomerFullName(String customerFullName) {
        MonetaDOCustomerFullName = customerFullName;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This parameter is optional.<br>
     * Podatki o imetniku kartice.<br>
     *
     * @return CardHolder
     */
    public PWCardHolder getCardHolder() {
        return CardHolder;
    }

    /**
     * Setter<br>
     *
     * @param cardHolder     {@link PWCardHolder}
     */
    public void setCardHolder(PWCardHolder cardHolder) {
        CardHolder = cardHolder;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This parameter is optional.<br>
     * Uporabite ga kot zahtevek do pwPG.<br>
     *
     * @return PWPGRequest
     */
    public boolean isPWPGRequest() {
        return PWPGRequest;
    }

    /**
     * Setter<br>
     *
     * @param PWPGRequest Uporabite ga kot zahtevek do pwPG.<br>
     */
    public void setPWPGRequest(boolean PWPGRequest) {
        this.PWPGRequest = PWPGRequest;
    }


    /**
     * Every field starts as null or false, and callers fill the request through the setters.
     */
    public PWPaymentRequest() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read onto the wrong value.
     */
    protected PWPaymentRequest(Parcel in) {
        // The class loader lets the nested Parcelable class be resolved while unparceling. A null
        // Credentials written by writeParcelable comes back as null.
        Credentials = in.readParcelable(PWPaymentCredentials.class.getClassLoader());
        ReferenceID = in.readString();
        // After a round trip, PaymentType and Amount are never null, because readInt always yields
        // a number.
        PaymentType = in.readInt();
        Amount = in.readInt();
        Currency = in.readString();
        Description = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written in writeToParcel.
        MonetaJustReturnToken = in.readByte() != 0;
        CardStartReader = in.readByte() != 0;
        MonetaDOPhoneNumber = in.readString();
        MonetaDOCustomerFullName = in.readString();
        CardHolder = in.readParcelable(PWCardHolder.class.getClassLoader());
        PWPGRequest = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Must mirror the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(Credentials, flags);
        dest.writeString(ReferenceID);
        // Unboxes PaymentType, and the next line unboxes Amount. Either one still null throws
        // NullPointerException here.
        dest.writeInt(PaymentType);
        dest.writeInt(Amount);
        dest.writeString(Currency);
        dest.writeString(Description);
        dest.writeByte((byte) (MonetaJustReturnToken ? 1 : 0));
        dest.writeByte((byte) (CardStartReader ? 1 : 0));
        dest.writeString(MonetaDOPhoneNumber);
        dest.writeString(MonetaDOCustomerFullName);
        dest.writeParcelable(CardHolder,flags);
        dest.writeByte((byte) (PWPGRequest ? 1 : 0));
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild the object, so renaming or
     * removing it breaks unparceling.
     */
    public static final Creator<PWPaymentRequest> CREATOR = new Creator<PWPaymentRequest>() {
        @Override
        public PWPaymentRequest createFromParcel(Parcel in) {
            return new PWPaymentRequest(in);
        }

        @Override
        public PWPaymentRequest[] newArray(int size) {
            return new PWPaymentRequest[size];
        }
    };

}
