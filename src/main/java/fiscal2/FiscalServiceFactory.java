/*
 * Chooses the FiscalService implementation from the country in AppSettings. Croatia, Montenegro
 * and Serbia each get their own class, and the config is passed through unchanged.
 */
package fiscal2;

import app.config.AppSettings;
import app.enums.Country;
import montenegro.FiscalServiceImpl;
import app.fiscal2.FiscalServiceRsClient;

public class FiscalServiceFactory {
    public static FiscalService create(FiscalConfig config){
        // Any other country, including an unset one, falls back to the Croatian service.
        if (AppSettings.getCountry() == Country.CROATIA) {
            return  new CroatiaFiscalService(config);
        } else if ((AppSettings.getCountry() == Country.MONTENEGRO)) {
            return new FiscalServiceImpl(config);
        }
        else if ((AppSettings.getCountry() == Country.SERBIA)) {
            return new FiscalServiceRsClient(config);
        }
        else{
            return  new CroatiaFiscalService(config);
        }


    }
}
