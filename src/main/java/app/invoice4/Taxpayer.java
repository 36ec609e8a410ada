/*
 * Builds a buyer's identification from a Partner, and throws BillingException with a string
 * resource as soon as a check fails. The checks run in order: a VAT partner's tax number under the
 * current country's validator, then a country id, then a street with its number, then a town, then
 * a two-letter country code. A successful construction always leaves idType set to TAX.
 */
package app.invoice4;

import app.config.AppSettings;
import app.model.Country;
import app.model.Partner;
import app.money.BillingException;

import fiscal2.FiscalFormat;

import eu.ralsaren.pantheonra.util.validation.TaxValidator;
import eu.ralsaren.pantheonra.R;

public class Taxpayer {
    public IdentificationType idType = IdentificationType.TIN;
    public String idNumber;
    public String businessName;
    public String ownerName;
    public String address;
    public String town;

    public Taxpayer(Partner partner) throws BillingException {
        final TaxValidator validator = new TaxValidator(AppSettings.getCountry());
        // Only VAT partners are rejected for an invalid tax number here; the check uses the app's
        // configured country.
        if (partner.isVat && !validator.validate(partner.oib)){
            throw new BillingException(R.string.error_buyer_invalid_tax_number);
        }
        if(!partner.isVat && !validator.validate(partner.oib)){
            idNumber = "00000000";
        } else {
            idNumber = partner.oib;
        }
        businessName = partner.name;
        // The country id is checked before the country lookup, which would otherwise run with a
        // null id.
        if (partner.countryId == null){
            throw new BillingException(R.string.error_buyer_missing_country);
        }
        Country country = Country.findById(partner.countryId);
        idType = IdentificationType.TAX;
        if (FiscalFormat.isBlank(partner.street) || FiscalFormat.isBlank(partner.streetNum)){
            // Invalid address
            throw new BillingException(R.string.error_buyer_invalid_address);
        }
        if (FiscalFormat.isBlank(partner.town)){
            // Invalid town
            throw new BillingException(R.string.error_buyer_invalid_town);
        }
        if (FiscalFormat.isBlank(country.countryCode2)){
            // Invalid country
            throw new BillingException(R.string.error_buyer_missing_country);
        }

        // The fields are filled as they stand: ownerName gets street and number (for example "Main
        // 5"), address gets the town, and town gets the country's two-letter code.
        ownerName = partner.street + " " + partner.streetNum;
        address = partner.town;
        town = country.countryCode2;
        idNumber = partner.oib;
    }
}
