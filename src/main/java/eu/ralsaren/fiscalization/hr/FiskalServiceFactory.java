package eu.ralsaren.fiscalization.hr;

import app.config.AppSettings;
import app.enums.Country;

import eu.ralsaren.fiscalization.me.FiskalServiceME;
import eu.ralsaren.fiscalization.rs.FiskalServiceRS;

/**
 * The fiscal client of the country set in the settings (Croatia when none matches).
 */
public class FiskalServiceFactory {

    private FiskalServiceFactory() {
    }

    public static IFiskalService create(FiskalParams fiskalParams) {
        Country country = AppSettings.getCountry();
        if (country == Country.MONTENEGRO) {
            return new FiskalServiceME(fiskalParams);
        }
        if (country == Country.SERBIA) {
            return new FiskalServiceRS(fiskalParams);
        }
        return new FiskalService(fiskalParams);
    }
}
