/*
 * Picks the fiscal service implementation for the configured country and passes the certificate
 * provider to it.
 */
package app.fiscal4;

import app.enums.Country;
import app.settings.AppSettings;

public class FiscalServiceFactory {

    public static FiscalService create(CertificateProvider certificateProvider) {
        if (AppSettings.getCountry() == Country.CROATIA)
            return new SoapFiscalService(certificateProvider);
        else if (AppSettings.getCountry() == Country.MONTENEGRO)
            return new app.invoice2.SoapFiscalService(certificateProvider);
        else if (AppSettings.getCountry() == Country.SERBIA)
            return new fiscal.FiskalService(certificateProvider);
        else
            return new SoapFiscalService(certificateProvider);
    }
}
