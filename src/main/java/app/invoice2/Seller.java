/*
 * Builds an invoice's seller block from a name, tax number and address, and throws
 * BillingException when required data is missing. A Montenegro seller keeps the TIN id type and
 * leaves street, town and country unset. Any other country switches to the TAX type and must
 * supply a street, a town and the countryCode2 of the CountryEntity found by the country's label.
 */
package app.invoice2;

import app.entity.CountryEntity;
import app.enums.Country;
import app.fiscal4.DateFormats;
import app.money.BillingException;
import eu.ralsaren.pantheonra.R;

public class Seller {
  public String name;
  public String tin;
  public BuyerIdType sellerType = BuyerIdType.TIN;
  public String town;
  public String street;
  public String country;

  public Seller(String name, String tin, String addressStreet, String addressTown,
                Country addressCountry) throws BillingException {
    this.name = name;
    this.tin = tin;
    // Checked before the lookup because the label is read from addressCountry.
    if (addressCountry == null) {
      throw new BillingException(R.string.error_missing_seller_country_info);
    }
    CountryEntity countryEntity =
        CountryEntity.findByCountryLike(addressCountry.getLabel());

    if (addressCountry != Country.MONTENEGRO) {
      sellerType = BuyerIdType.TAX;

      if (DateFormats.isBlank(addressStreet)) {
        throw new BillingException(R.string.error_missing_seller_address_info);
      }
      street = addressStreet;

      if (DateFormats.isBlank(addressTown)) {
        throw new BillingException(R.string.error_missing_seller_town_info);
      }
      town = addressTown;

      if (DateFormats.isBlank(countryEntity.countryCode2)) {
        throw new BillingException(R.string.error_missing_seller_country_info);
      }
      country = countryEntity.countryCode2;
    }
  }
}
