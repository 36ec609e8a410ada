/*
 * Groups the data types for fiscal invoice JSON. It holds enums whose SerializedName values set
 * the text Gson writes and reads, and plain classes for request fields, the response header and
 * the send result. mapPaymentType converts the app's payment methods into these payment types.
 */
package fiscal;

import eu.ralsaren.pantheonra.enums.PaymentMethod;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class InvoiceData {

    /**
     * CASH and OTHER_CASH map to Cash, BUSINESSCARD and CARD to Card, and ACCOUNT and
     * COMPANY_PAYMENT both map to WireTransfer. Any unlisted method falls to Other, and
     * MobileMoney is never returned here. A null argument throws NullPointerException at the
     * switch.
     */
    public static PaymentType mapPaymentType(PaymentMethod paymentMethod) {

        switch(paymentMethod) {
            case CASH:
            case OTHER_CASH:
                return PaymentType.CASH;
            case BUSINESSCARD:
            case CARD:
                return PaymentType.CARD;
            case CHECK:
                return PaymentType.CHECK;
            case ACCOUNT: return PaymentType.WIRE_TRANSFER;
            case SVOUCHER: return PaymentType.VOUCHER;
            case COMPANY_PAYMENT: return PaymentType.WIRE_TRANSFER;
            default:
                return PaymentType.OTHER;
        }
    }

	/**
	 * The SerializedName and the label are the same word, so the JSON text and toString agree; for
	 * example, REFUND gives Refund.
	 */
	public static enum MoveType {
	    @SerializedName("Sale")
		SALE("Sale"),
        @SerializedName("Refund")
		REFUND("Refund");

		public String label;

		private MoveType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * The label returned by toString equals the JSON name; for example, PROFORMA gives ProForma in
	 * both.
	 */
	public static enum InvoiceType {
        @SerializedName("Normal")
		NORMAL("Normal"),
        @SerializedName("ProForma")
		PROFORMA("ProForma"),
        @SerializedName("Copy")
		COPY("Copy"),
		@SerializedName("Training")
		TRAINING("Training"),
        @SerializedName("Advance")
		ADVANCE("Advance");

		public String label;

		private InvoiceType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	public static class Party {
	}

    public static class Payer
    {
    }

	public static class Tag {

	}

    public static class ItemList
    {
        public Tag[] items;

        public String[] toNames(InvoiceRequest2 request)
        {
            ArrayList<String> result = new ArrayList<String>();
            // items must not be null; an empty array gives an empty result.
            if(this.items.length > 0)
            {
                Tag item = this.items[0];
                throw new NullPointerException();
            }
            return result.toArray(new String[0]);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // ZAGLAVLJE FISKALNOG RESPONSA
    //------------------------------------------------------------------------------------------------------------------

    public static class InvoiceHeader {
        /**
         * Gson fills these fields from the response object, parsing date with the
         * yyyy-MM-dd'T'HH:mm:ss format. Keys missing from the JSON leave their fields null.
         */
        public String number;
        public Date date;
        public String operator;
        public String address;
        public String city;
        public String postalCode;
        public String country;
        public String note;
        public String reference;
	}
    /**
     * FiskalService passes the sent request JSON as uid and the raw response text as signature.
     */
    public static class InvoiceResult
    {
        public String uid;
        public InvoiceHeader header;
        public String signature;

        public InvoiceResult(String uid, InvoiceHeader header, String signature)
        {
            this.uid = uid;
            this.header = header;
            this.signature = signature;
        }
    }

	//------------------------------------------------------------------------------------------------------------------
	// VRSTA PLACANJA
	//------------------------------------------------------------------------------------------------------------------

	public static enum PaymentType {
        /**
         * mapPaymentType chooses among these values, and each label equals its JSON name.
         */
        @SerializedName("Other")
		OTHER("Other"),
        @SerializedName("Cash")
		CASH("Cash"),
        @SerializedName("Card")
		CARD("Card"),
        @SerializedName("Check")
		CHECK("Check"),
        @SerializedName("WireTransfer")
		WIRE_TRANSFER("WireTransfer"),
        @SerializedName("Voucher")
		VOUCHER("Voucher"),
        @SerializedName("MobileMoney")
		MOBILEMONEY("MobileMoney");

		public String label;

		private PaymentType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

    public static class LineItem
    {
        public String name;
        public String[] values;
    }


    /**
     * FiscalClient.toJson serializes this with the yyyy-MM-dd'T'HH:mm:ss date pattern. Null
     * fields, including json, are omitted from the output.
     */
    public static class InvoiceRequest2
    {
        public Party buyer; //kupac

        public LineItem[] lines;

        public Date timestamp;
        public String json;

    }
}
