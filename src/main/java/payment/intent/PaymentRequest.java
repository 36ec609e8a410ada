/*
 * Parcelable payment request passed to the payment activity. Setters cover only some fields;
 * account, card, the entry flags and the receipt texts go through the parcel with whatever values
 * they hold. The parcel constructor reads the fields in the same order writeToParcel writes them,
 * so any change to one must be mirrored in the other.
 */
package payment.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentRequest implements Parcelable {

	public PaymentRequest () {
		
	}

	public String getReference () {
		return reference;
	}

	public void setInstallments (Integer n) {
		this.installments = n;
	}

	public void setCurrency (String currency) {
		this.currency = currency;
	}

	public void setDescription (String description) {
		this.description = description;
	}

	public void setPrintReceipt (boolean printReceipt) {
		this.printReceipt = printReceipt;
	}

	public void setAmount (Integer amount) {
		this.amount = amount;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(account, flags);
		dest.writeString(reference);
		// writeInt unboxes amount and installments, so both must be set before parceling or a
		// NullPointerException is thrown.
		dest.writeInt(amount);
		dest.writeInt(installments);
		dest.writeString(currency);
		dest.writeString(description);
		// Each boolean travels as one byte, 1 or 0, and is read back as true for any nonzero byte.
		dest.writeByte((byte) (cardEntry ? 1 : 0));
		dest.writeByte((byte) (manualEntry ? 1 : 0));
		dest.writeString(receiptHeader);
		dest.writeString(receiptFooter);
		dest.writeParcelable(card, flags);
		dest.writeByte((byte) (printReceipt ? 1 : 0));
	}

	public static final Creator<PaymentRequest> CREATOR = new Creator<PaymentRequest>() {

		@Override
		public PaymentRequest createFromParcel(Parcel source) {
			return new PaymentRequest(source);
		}
		
		@Override
		public PaymentRequest[] newArray(int size) {
			return new PaymentRequest[size];
		}
	};

	protected PaymentRequest(Parcel in) {
		// Each nested Parcelable is read with its own class's loader so it can be recreated.
		account 		= in.readParcelable(PaymentAccount.class.getClassLoader());
		reference 		= in.readString();
		amount			= in.readInt();
		installments	= in.readInt();
		currency		= in.readString();
		description		= in.readString();
		cardEntry		= in.readByte() != 0;
		manualEntry		= in.readByte() != 0;
		receiptHeader	= in.readString();
		receiptFooter	= in.readString();
		card			= in.readParcelable(Card.class.getClassLoader());
		printReceipt	= in.readByte() != 0;
	}
	
	private PaymentAccount	account;
	private String			reference;
	private Integer			amount;
	private Integer 		installments;
	private String			currency;
	private String			description;
	private boolean			cardEntry;
	private boolean			manualEntry;
	private String			receiptHeader;
	private String			receiptFooter;
	private Card			card;
	private boolean			printReceipt;
}
