/*
 * Holds the result of a transaction status query, which is the amount, currency, status code with
 * its description, and card details. It can be passed between Android components as a Parcelable.
 * The parcel constructor must read the fields in the same order that writeToParcel writes them.
 */
package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

public class PWPaymentTransactionStatusResponse implements Parcelable {
    /*
    Klasa PWPaymentTransactionStatusResponse opisuje parametre odgovora o stanju transakcije.
     */
    // private variables
    private int Amount;
    private String Currency;
    private int StatusCode;
    private String StatusDescription;
    private String CardAID;
    private String CardScheme;
    private String CardType;

    public int getAmount() {
        return Amount;
    }

    /**
     * The Integer argument is unboxed into an int field, so it must not be null. If it is never
     * set, Amount stays 0.
     */
    public void setAmount(Integer amount) {
        Amount = amount;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        Currency = currency;
    }

    public int getStatusCode() {
        return StatusCode;
    }

    /**
     * Unboxed like setAmount, so the argument must not be null. If it is never set, StatusCode
     * stays 0, which is the value of PWPaymentStatusCode.OK.
     */
    public void setStatusCode(Integer statusCode) {
        StatusCode = statusCode;
    }

    public String getStatusDescription() {
        return StatusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        StatusDescription = statusDescription;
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

    public String getCardType() {
        return CardType;
    }

    public void setCardType(String cardType) {
        CardType = cardType;
    }

    public PWPaymentTransactionStatusResponse() {
    }

    /**
     * A Parcel carries no field names, so the reads must mirror writeToParcel exactly. Swapping
     * two string reads would quietly put, say, the scheme into CardAID.
     */
    protected PWPaymentTransactionStatusResponse(Parcel in) {
        Amount = in.readInt();
        Currency = in.readString();
        StatusCode = in.readInt();
        StatusDescription = in.readString();
        CardAID = in.readString();
        CardScheme = in.readString();
        CardType =  in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because writeToParcel writes only ints and strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Amount);
        dest.writeString(Currency);
        dest.writeInt(StatusCode);
        dest.writeString(StatusDescription);
        dest.writeString(CardAID);
        dest.writeString(CardScheme);
        dest.writeString(CardType);
    }


    /**
     * The Parcelable mechanism looks up this static field to rebuild instances through the parcel
     * constructor.
     */
    public static final Creator<PWPaymentTransactionStatusResponse> CREATOR = new Creator<PWPaymentTransactionStatusResponse>() {
        @Override
        public PWPaymentTransactionStatusResponse createFromParcel(Parcel in) {
            return new PWPaymentTransactionStatusResponse(in);
        }

        @Override
        public PWPaymentTransactionStatusResponse[] newArray(int size) {
            return new PWPaymentTransactionStatusResponse[size];
        }
    };
}
