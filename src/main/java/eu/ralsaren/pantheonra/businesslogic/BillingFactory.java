/*
 * Picks billing behaviour at runtime from application settings: one method maps the decimal
 * setting to a decimal configuration, the other maps the mathematics type to a billing
 * calculations implementation built with the company VAT flag. The decimal configurations share
 * one base that fixes precision, calculation precision, rounding and the database divisor, and the
 * subclasses change only the item precision. Each call builds a new object, and every BDecimal
 * constructor calls getBDecimalConfig, so each new BDecimal reads the decimal setting again.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.businesslogic.pantheon.BillingPantheon;
import eu.ralsaren.pantheonra.businesslogic.pantheon.BillingPantheonB2B;
import eu.ralsaren.pantheonra.businesslogic.pantheon.BillingPantheonME;
import eu.ralsaren.pantheonra.businesslogic.pantheon.BillingPantheonRS;
import eu.ralsaren.pantheonra.businesslogic.slsolucije.BillingSlsolucije;
import eu.ralsaren.pantheonra.businesslogic.standard.BillingStandard;
import app.config.AppSettings;

import java.math.BigDecimal;

/**
 * Returns billing configuration
 */
public class BillingFactory {

    /**
     * Create IBDecimalConfig from configuration
     *
     * @return IBDecimalConfig
     */
    public static IBDecimalConfig getBDecimalConfig() {
        // Setting 4 and any unmatched value both end at the default configuration; for example a
        // setting of 7 gives items precision 4.
        switch (AppSettings.getDecimalSetting()) {
            case 2:
                return new TwoPointBDecimalConfig();
            case 3:
                return new ThreePointBDecimalConfig();
            case 4:
                return new DefaultBDecimalConfig();
            case 5:
                return new FivePointBDecimalConfig();
        }

        return new DefaultBDecimalConfig();
    }

    /**
     * Create IBillingCalculations from configuration
     *
     * @return IBillingCalculations
     */
    public static IBillingCalculations getBillingCalculations() {
        // The VAT flag is read once, before the switch, and handed to whichever implementation is
        // chosen.
        boolean isCompanyVat = AppSettings.isCompanyVat();
        switch (AppSettings.getMathematicsType()) {
            case STANDARD:
                return new BillingStandard(isCompanyVat);
            case SLSOLUCIJE:
                return new BillingSlsolucije(isCompanyVat);
            case PANTHEON:
                return new BillingPantheon(isCompanyVat);
            case PANTHEON_RS:
                return new BillingPantheonRS(isCompanyVat);
            case PANTHEON_B2B:
                return new BillingPantheonB2B(isCompanyVat);
            case PANTHEON_ME:
                return new BillingPantheonME(isCompanyVat);
        }

        // Any mathematics type without a case falls back to the standard calculations.
        return new BillingStandard(isCompanyVat);
    }

    /**
     * Specific bdecimal configuration with two decimal places for items
     */
    private static class TwoPointBDecimalConfig extends DefaultBDecimalConfig {

        @Override
        public int getItemsPrecision() {
            return 2;
        }

    }

    /**
     * Specific bdecimal configuration with three decimal places for items
     */
    private static class ThreePointBDecimalConfig extends DefaultBDecimalConfig {

        @Override
        public int getItemsPrecision() {
            return 3;
        }

    }

    /**
     * Specific bdecimal configuration with five decimal places for items
     */
    private static class FivePointBDecimalConfig extends DefaultBDecimalConfig {

        @Override
        public int getItemsPrecision() {
            return 5;
        }

    }

    /**
     * Default bdecimal configuration
     */
    private static class DefaultBDecimalConfig implements IBDecimalConfig {

        /**
         * Used by divP and roundP; with the 1,000,000 database divisor, convertFromDB turns
         * 1234567 into 1.234567 at exactly six places.
         */
        private final int precision = 6;
        /**
         * Scale for divC and roundC, kept well above the result precision so intermediate
         * quotients lose little before final rounding.
         */
        private final int calculusPrecision = 15;
        /**
         * Read only through getItemsPrecision, which the subclasses override; they leave this
         * field unchanged.
         */
        private final int itemPrecision = 4;

        @Override
        public BDecimal getDivisor() {
            return BDecimal.DATABASE_DIVISOR;
        }

        @Override
        public int getPrecision() {
            return precision;
        }

        @Override
        public int getCalculusPrecision() {
            return calculusPrecision;
        }

        @Override
        public int getDefaultRoundingMode() {
            // For example round2 turns 2.345 into 2.35 and -2.345 into -2.35.
            return BigDecimal.ROUND_HALF_UP;
        }

        @Override
        public int getItemsPrecision() {
            return itemPrecision;
        }

    }

}
