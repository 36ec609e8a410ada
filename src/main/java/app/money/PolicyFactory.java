/*
 * Selects implementations from application settings. createPolicy maps the decimal setting to a
 * NumberInfo whose getType returns that setting for 2, 3, 4 or 5, and 4 for any other value.
 * createCalculator maps the mathematics type to a StornoOperations implementation built with the
 * company VAT flag, and falls back to the standard one. Every NumberInfo variant inherits
 * DefaultVariant's fixed values and overrides only getType.
 */
package app.money;

import app.billing.pantheon.PantheonB2bCalculator;
import app.billing.pantheon.PantheonCalculator;
import app.billing.pantheon.PantheonMeCalculator;
import app.billing.pantheon.PantheonRsCalculator;
import app.billing.standard.BillingStandard;
import app.settings.AppSettings;
import billing.SlSolucijeMath;

public class PolicyFactory {

    public static NumberInfo createPolicy() {
        switch(AppSettings.getDecimalSetting()) {
        case 2:
            return new PolicyFactory.VariantTwo();
        case 3:
            return new PolicyFactory.VariantThree();
        case 4:
            // Setting 4 and any unlisted setting both yield DefaultVariant; for example, a setting
            // of 7 gives type 4.
            return new PolicyFactory.DefaultVariant();
        case 5:
            return new PolicyFactory.VariantFive();
        default:
            return new PolicyFactory.DefaultVariant();
        }
    }

    public static StornoOperations createCalculator() {
        // The VAT flag is read once here and passed to whichever calculator the switch picks.
        boolean companyVat = AppSettings.isCompanyVat();
        switch(AppSettings.getMathematicsType()) {
        case STANDARD:
            return new BillingStandard(companyVat);
        case SLSOLUCIJE:
            return new SlSolucijeMath(companyVat);
        case PANTHEON:
            return new PantheonCalculator(companyVat);
        case PANTHEON_RS:
            return new PantheonRsCalculator(companyVat);
        case PANTHEON_B2B:
            return new PantheonB2bCalculator(companyVat);
        case PANTHEON_ME:
            return new PantheonMeCalculator(companyVat);
        default:
            return new BillingStandard(companyVat);
        }
    }

    private static class VariantFive extends PolicyFactory.DefaultVariant {

        private VariantFive() {
            super();
        }

        @Override
        public int getType() {
            return 5;
        }
    }

    private static class VariantThree extends PolicyFactory.DefaultVariant {

        private VariantThree() {
            super();
        }

        @Override
        public int getType() {
            return 3;
        }
    }

    private static class VariantTwo extends PolicyFactory.DefaultVariant {

        private VariantTwo() {
            super();
        }

        @Override
        public int getType() {
            return 2;
        }
    }

    /**
     * Holds the values every variant shares: Money.ONE_MILLION as total, and 6, 4, 4 and 15 for
     * year, uid, type and position. Subclasses change only the type.
     */
    private static class DefaultVariant implements NumberInfo {

        @Override
        public Money getTotal() {
            return Money.ONE_MILLION;
        }

        @Override
        public int getYear() {
            return 6;
        }

        @Override
        public int getUid() {
            return 4;
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public int getPosition() {
            return 15;
        }
    }
}
