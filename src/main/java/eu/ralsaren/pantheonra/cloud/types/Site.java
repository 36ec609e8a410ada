/*
 * Describes a company site received from the server and copies its company data into the app
 * settings.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.enums.R1R2Option;
import app.config.AppSettings;


public class Site {

    public String identifier;
    public String site_uid;
    public String company_name;
    public String company_address;
    public String company_mb;
    public boolean company_vat;
    public String company_r1r2;
    public String company_email;
    public String company_town;
    public String company_country;
    public String site_ref;

    /**
     * Writes each company field to AppSettings with false as the second argument. identifier is
     * stored as the company OIB, company_r1r2 is converted through R1R2Option.fromCode, and
     * site_uid and site_ref are not stored.
     */
    public void saveAsConfig() {
        AppSettings.setCompanyOib(this.identifier, false);
        AppSettings.setCompanyName(this.company_name, false);
        AppSettings.setCompanyAddress(this.company_address, false);
        AppSettings.setCompanyMb(this.company_mb, false);
        AppSettings.setCompanyVat(this.company_vat, false);
        AppSettings.setCompanyR1r2(R1R2Option.fromCode(this.company_r1r2), false);
        AppSettings.setCompanyEmail(this.company_email, false);
        AppSettings.setCompanyTown(this.company_town, false);
        // When the server sends no country, the app's configured country code is stored instead.
        if(this.company_country == null){
            AppSettings.setCompanyCountry(AppSettings.getCountry().getCode(), false);
        }else {
            AppSettings.setCompanyCountry(this.company_country, false);
        }
    }
}
