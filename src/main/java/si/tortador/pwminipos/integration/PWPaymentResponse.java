package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The PWPaymentResponse class describes the result of a payment returned by the PW Minipos application.<br>
 */
public class PWPaymentResponse implements Parcelable {

    // private variables
    private int PaymentType ;
    /**
     * Like PaymentType, these int fields default to 0. A PaymentType of 0 equals
     * PWPaymentType.ANY, so a zero does not show that a field was filled.
     */
    private int Amount ;
    private int AdditionalAmount ;
    private String Currency ;
    /**
     * Defaults to 0, which is PWPaymentStatusCode.OK. A response built with the no-argument
     * constructor and never set therefore reads as OK.
     */
    private int StatusCode ;
    private String StatusDescription ;
    private String ReferenceID ;
    private String PWReferenceID ;
    private String BankReferenceID ;
    private String MonetaReferenceID ;
    private String MonetaToken;
    /**
     * Card fields are stored and parceled exactly as given, and this class never alters them.
     */
    private String CardNumber ;
    private String CardExpDate ;
    private String CardType ;
    private String CardCountryCode ;
    private String CardRegion ;
    /**
     * Held as text, and this class does no parsing or format check on it.
     */
    private String TransactionDateTime ;
    /**
     * Parceled as a single byte, 1 for true and 0 for false.
     */
    private boolean IsRecurring;
    private String PaymentDescription;
    private String CardAID;
    private String CardScheme;

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Payment type used for transaction.<br>
     *
     * @return paymentType
     */
    public int getPaymentType() {
        return PaymentType;
    }

    /**
     * Setter for Payment Type<br>
     *
     * @param paymentType Payment Type {@link PWPaymentType}
     */
    public void setPaymentType(int paymentType) {
        PaymentType = paymentType;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Payment amount.<br>
     *
     * @return Amount
     */
    public int getAmount() {
        return Amount;
    }

    /**
     * Setter for Amount<br>
     *
     * @param amount Amount
     */
    public void setAmount(int amount) {
        Amount = amount;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Additional amount.<br>
     *
     * @return Additional Amount
     */
    public int getAdditionalAmount() {
        return AdditionalAmount;
    }

    /**
     * Setter<br>
     * Additional amount.<br>
     *
     * @param additionalAmount AdditionalAmount
     */
    public void setAdditionalAmount(int additionalAmount) {
        AdditionalAmount = additionalAmount;
    }
    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Valuta
     *
     * @return Currency
     */
    public String getCurrency() {
        return Currency;
    }

    /**
     * Setter for Currency<br>
     *
     * @param currency Currency code
     */
    public void setCurrency(String currency) {
        Currency = currency;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Koda stanja pove, ali je bilo plačilo uspešno ali ne.<br>
     * Možne vrednosti so naštete v {@link PWPaymentStatusCode}.<br>
     *
     * @return Status code
     */
    public int getStatusCode() {
        return StatusCode;
    }

    /**
     * Setter<br>
     * Status code
     *
     * @param statusCode Status code {@link PWPaymentStatusCode}
     */
    public void setStatusCode(int statusCode) {
        StatusCode = statusCode;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Opis stanja, povezan s kodo stanja.
     *
     * @return Status description
     */
    public String getStatusDescription() {
        return StatusDescription;
    }

    /**
     * Setter<br>
     * Status description
     *
     * @param statusDescription Status description
     */
    public void setStatusDescription(String statusDescription) {
        StatusDescription = statusDescription;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * ID plačila, ki ga dodeli PW Minipos.<br>
     *
     * @return PW Reference ID
     */
    public String getPWReferenceID() {
        return PWReferenceID;
    }

    /**
     * Setter<br>
     * PW Reference ID
     *
     * @param PWReferenceID PW Reference ID
     */
    public void setPWReferenceID(String PWReferenceID) {
        this.PWReferenceID = PWReferenceID;
    }
    /**
     * Getter<br>
     * <b>PARAMETER</b>
     *
     * @return Reference ID of payment
     */
    public String getReferenceID() {
        return ReferenceID;
    }

    /**
     * Setter<br>
     * Reference ID<br>
     *
     * @param referenceID Reference ID
     */
    public void setReferenceID(String referenceID) {
        ReferenceID = referenceID;
    }


    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * ID transakcije pri banki.
     *
     * @return BankReferenceID
     */
    public String getBankReferenceID() {
        return BankReferenceID;
    }

    /**
     * Setter<br>
     * Reference ID of card payment recognized by bank<br>
     *
     * @param bankReferenceID BankReferenceID
     */
    public void setBankReferenceID(String bankReferenceID) {
        BankReferenceID = bankReferenceID;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Moneta referenčni ID plačila.
     *
     * @return Moneta Reference ID
     */
    public String getMonetaReferenceID() {
        return MonetaReferenceID;
    }

    /**
     * Setter<br>
     * Moneta Reference ID
     *
     * @param monetaReferenceID Moneta Reference ID
     */
    public void setMonetaReferenceID(String monetaReferenceID) {
        MonetaReferenceID = monetaReferenceID;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Moneta žeton.
     *
     * @return MonetaToken
     */
    public String getMonetaToken() {
        return MonetaToken;
    }

    /**
     * Setter<br>
     * Moneta Token
     *
     * @param monetaToken Moneta Token
     */
    public void setMonetaToken(String monetaToken) {
        MonetaToken = monetaToken;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Datum in čas transakcije.<br>
     *
     * @return Transaction Date Time
     */
    public String getTransactionDateTime() {
        return TransactionDateTime;
    }

    /**
     * Setter<br>
     * Transaction Date Time
     *
     * @param transactionDateTime Transaction Date Time
     */
    public void setTransactionDateTime(String transactionDateTime) {
        TransactionDateTime = transactionDateTime;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * This is payment card number used for payment.
     *
     * @return card number
     */
    public String getCardNumber() {
        return CardNumber;
    }

    /**
     * Setter<br>
     * Payment Card number
     *
     * @param CardNumber Payment Card Number
     */
    public void setCardNumber(String CardNumber) {
        this.CardNumber = CardNumber;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Date on the payment card.
     *
     * @return Card exp date
     */
    public String getCardExpDate() {
        return CardExpDate;
    }

    /**
     * Setter<br>
     * Card Exp Date
     *
     * @param CardExpDate Date on the payment card
     */
    public void setCardExpDate(String CardExpDate) {
        this.CardExpDate = CardExpDate;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     * Card type.<br>
     *
     * @return Card Type
     */
    public String getCardType() {
        return CardType;
    }

    /**
     * Setter<br>
     * Card Type
     *
     * @param cardType Card type
     */
    public void setCardType(String cardType) {
        CardType = cardType;
    }



    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     *
     * @return Card Country Code
     */
    public String getCardCountryCode() {
        return CardCountryCode;
    }

    /**
     * Setter<br>
     * <b>PARAMETER</b><br>
     *
     * @param CardCountryCode Country code of plastic card
     */
    public void setCardCountryCode(String CardCountryCode) {
        this.CardCountryCode = CardCountryCode;
    }

    /**
     * Getter<br>
     * <b>PARAMETER</b><br>
     *
     * @return CardRegion
     */
    public String getCardRegion() {
        return CardRegion;
    }

    /**
     * Setter<br>
     * <b>PARAMETER</b><br>
     *
     * @param CardRegion Region of card
     */
    public void setCardRegion(String CardRegion) {
        this.CardRegion = CardRegion;
    }

    /**
     * The getter for IsRecurring follows the boolean is-prefix and is named isRecurring, not
     * getIsRecurring.
     */
    public boolean isRecurring() {
        return IsRecurring;
    }

    public void setRecurring(boolean recurring) {
        IsRecurring = recurring;
    }

    public String getPaymentDescription() {
        return PaymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        PaymentDescription = paymentDescription;
    }

    public String getCardAID() {
        return CardAID;
    }

    public void setCardAID(String cardAID) {
        CardAID = cardAID;
    }

    public String getCardScheme() {
        return CardScheme;
    }

    public void setCardScheme(String cardScheme) {
        CardScheme = cardScheme;
    }

    /**
     * Constructor method for PWPaymentResponse
     */
    public PWPaymentResponse() {
    }

    /**
     * Reads in the same order writeToParcel writes. Sender and receiver must agree on this layout,
     * and appending a field at the end of both methods leaves every earlier read in place.
     */
    protected PWPaymentResponse(Parcel in) {
        PaymentType = in.readInt();
        Amount = in.readInt();
        AdditionalAmount = in.readInt();
        Currency = in.readString();
        StatusCode = in.readInt();
        StatusDescription = in.readString();
        ReferenceID = in.readString();
        PWReferenceID = in.readString();
        BankReferenceID = in.readString();
        MonetaReferenceID = in.readString();
        MonetaToken = in.readString();
        CardNumber = in.readString();
        CardExpDate = in.readString();
        CardType = in.readString();
        CardCountryCode = in.readString();
        CardRegion = in.readString();
        TransactionDateTime = in.readString();
        // Any nonzero byte reads as true.
        IsRecurring = in.readByte() != 0;
        PaymentDescription = in.readString();
        CardAID = in.readString();
        CardScheme = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into this parcel.
        return 0;
    }

    /**
     * Mirrors the Parcel constructor field for field, so keep the two in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PaymentType);
        dest.writeInt(Amount);
        dest.writeInt(AdditionalAmount);
        dest.writeString(Currency);
        dest.writeInt(StatusCode);
        dest.writeString(StatusDescription);
        dest.writeString(ReferenceID);
        dest.writeString(PWReferenceID);
        dest.writeString(BankReferenceID);
        dest.writeString(MonetaReferenceID);
        dest.writeString(MonetaToken);
        dest.writeString(CardNumber);
        dest.writeString(CardExpDate);
        dest.writeString(CardType);
        dest.writeString(CardCountryCode);
        dest.writeString(CardRegion);
        dest.writeString(TransactionDateTime);
        dest.writeByte((byte) (IsRecurring ? 1 : 0));
        dest.writeString(PaymentDescription);
        dest.writeString(CardAID);
        dest.writeString(CardScheme);

    }

    /**
     * Android looks up this field by the name CREATOR when unparceling.
     */
    public static final Creator<PWPaymentResponse> CREATOR = new Creator<PWPaymentResponse>() {
        @Override
        public PWPaymentResponse createFromParcel(Parcel in) {
            return new PWPaymentResponse(in);
        }

        @Override
        public PWPaymentResponse[] newArray(int size) {
            return new PWPaymentResponse[size];
        }
    };
}
