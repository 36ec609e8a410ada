/*
 * Builds the buyer block of an invoice from a PartnerEntity. It checks the partner's oib with a
 * VatNumberValidator for the configured country and loads the partner's CountryEntity, failing
 * when countryId is null. The constructor either fills the fields or throws BillingException with
 * a message resource. Address fields are filled only when the country's countryCode2 is not "MNE".
 */
package app.invoice2;

import eu.ralsaren.pantheonra.R;

import app.entity.CountryEntity;
import app.entity.PartnerEntity;
import app.fiscal4.DateFormats;
import app.money.BillingException;
import app.settings.AppSettings;
import app.validation.VatNumberValidator;

public class BuyerInfo {
	public BuyerIdType idType = BuyerIdType.TIN;
	public String buyerId;
	public String buyerName;
	/** ADDRESS INFO */
	public String buyerAddress;
	public String buyerTown;
	public String buyerCountry;

	public BuyerInfo(PartnerEntity buyer) throws BillingException {
		VatNumberValidator validator = new VatNumberValidator(AppSettings.getCountry());
		// A VAT-registered partner must have a valid number. A non-VAT partner with an invalid one
		// gets a fixed string of zeros as its ID instead of failing.
		if (buyer.isVat && !validator.isValidVatNumber(buyer.oib)) {
			throw new BillingException(R.string.error_missing_buyer_oib);
		} else if (!buyer.isVat && !validator.isValidVatNumber(buyer.oib)) {
			buyerId = "00000000";
		} else {
			buyerId = buyer.oib;
		}
		buyerName = buyer.name;

		Long countryId = buyer.countryId;
		if (countryId == null) {
			throw new BillingException(R.string.error_missing_buyer_country_info);
		}
		CountryEntity country = CountryEntity.findById(countryId);
		if (!country.countryCode2.equals("MNE")) {
			idType = BuyerIdType.TAX;
			if (DateFormats.isBlank(buyer.street) || DateFormats.isBlank(buyer.streetNum)) {
				throw new BillingException(R.string.error_missing_buyer_address_info);
			}
			if (DateFormats.isBlank(buyer.town)) {
				throw new BillingException(R.string.error_missing_buyer_town_info);
			}
			if (DateFormats.isBlank(country.countryCode2)) {
				throw new BillingException(R.string.error_missing_buyer_country_info);
			}
			buyerAddress = buyer.street + " " + buyer.streetNum;
			buyerTown = buyer.town;
			buyerCountry = country.countryCode2;
			// Overwrites the ID chosen above with the raw oib, whatever the validator said.
			buyerId = buyer.oib;
		}
	}
}
