/*
 * Builds the seller's identification and rejects incomplete data with a BillingException that
 * carries a string resource. A null country always fails. For Montenegro only the name and TIN are
 * kept, under the TIN type. Any other country switches to the TAX type and requires a VAT id, a
 * tax office and the country model's countryCode2, checked in that order.
 */
package app.invoice4;

import eu.ralsaren.pantheonra.R;
import app.enums.Country;
import app.money.BillingException;
import fiscal2.FiscalFormat;

public class Taxpayer2 {

    public String residenceCode;

    public String name;

    public String tin;

    public IdentificationType taxType = IdentificationType.TIN;

    public String vatId;

    public String taxOffice;

    public Taxpayer2(String name, String tin, String vatId, String taxOffice, Country country) throws BillingException {
        this.name = name;
        this.tin = tin;

        if (country == null) {
            throw new BillingException(R.string.ino_country_undefined);
        }

        // The lookup runs before the Montenegro check, although only the non-Montenegro branch
        // reads its result.
        app.model.Country countryModel = app.model.Country.findByName(country.getName());
        if (country != Country.MONTENEGRO) {
            this.taxType = IdentificationType.TAX;

            if (FiscalFormat.isBlank(vatId)) {
                throw new BillingException(R.string.ino_vat_id_undefined);
            }

            this.vatId = vatId;

            if (FiscalFormat.isBlank(taxOffice)) {
                throw new BillingException(R.string.ino_invalid_tax_office);
            }

            this.taxOffice = taxOffice;

            if (FiscalFormat.isBlank(countryModel.countryCode2)) {
                throw new BillingException(R.string.ino_country_undefined);
            }

            this.residenceCode = countryModel.countryCode2;
        }
    }
}
