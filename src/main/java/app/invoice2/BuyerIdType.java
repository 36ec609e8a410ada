package app.invoice2;

/** ID of buyer: TIN or ID or Passport or VAT number or Tax number */
public enum BuyerIdType {
	/**
	 * BuyerInfo starts with TIN and switches to TAX for buyers outside "MNE".
	 */
	TIN, ID, PASS, VAT, TAX, SOC
}
