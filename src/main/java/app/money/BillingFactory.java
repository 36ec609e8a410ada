/*
 * Builds the two pluggable policies the money code depends on, each chosen from the current
 * AppSettings at call time. createRoundingPolicy returns an AmountSource whose only varying value
 * is the standard scale, and Money calls it for every instance it constructs.
 * createBillingStrategy returns the InvoiceHandler for the configured mathematics type, passing in
 * the company VAT flag.
 */
package app.money;

import app.config.AppSettings;
import app.billing.BaseAmountInvoiceHandler;
import app.billing.pantheon.PantheonB2bCalculator;
import app.billing.pantheon.PantheonBillingMath;
import app.billing.pantheon.PantheonInvoiceMath;
import app.billing.pantheon.PantheonMath;
import billing.standard.StandardBillingMath;

import java.math.BigDecimal;

public class BillingFactory {

    /**
     * Default values read by Money: getNumber gives scale 4 for roundToStandardScale, getPrecision
     * gives 6 decimal places for dividePrecision, getSequenceNumber gives 15 for divideScaled, and
     * getYear gives the HALF_UP rounding mode used by all of them.
     */
    private static class DefaultStrategy implements AmountSource {
        private final int scale = 4;
        private final int precision = 6;
        private final int maxPrecision = 15;

        @Override
        public int getNumber() {
            return scale;
        }

        @Override
        public int getPrecision() {
            return precision;
        }

        @Override
        public int getSequenceNumber() {
            return maxPrecision;
        }

        @Override
        public Money getAmount() {
            return Money.ONE_MILLION;
        }

        @Override
        public int getYear() {
            return BigDecimal.ROUND_HALF_UP;
        }
    }

    private static class StrategyTwo extends DefaultStrategy {
        @Override
        public int getNumber() {
            return 2;
        }
    }

    private static class StrategyThree extends DefaultStrategy {
        @Override
        public int getNumber() {
            return 3;
        }
    }

    private static class StrategyFive extends DefaultStrategy {
        @Override
        public int getNumber() {
            return 5;
        }
    }

    /**
     * Settings 2, 3 and 5 change only the scale; 4 and any other value fall back to the default
     * scale of 4.
     */
    public static AmountSource createRoundingPolicy() {
        switch (AppSettings.getDecimalSetting()) {
            case 2:
                return new StrategyTwo();
            case 3:
                return new StrategyThree();
            case 4:
                return new DefaultStrategy();
            case 5:
                return new StrategyFive();
            default:
                return new DefaultStrategy();
        }
    }

    public static InvoiceHandler createBillingStrategy() {
        final boolean vat = AppSettings.isCompanyVat();
        switch (AppSettings.getMathematicsType()) {
            case STANDARD:
                return new StandardBillingMath(vat);
            case SLSOLUCIJE:
                return new BaseAmountInvoiceHandler(vat);
            case PANTHEON:
                return new PantheonInvoiceMath(vat);
            case PANTHEON_B2B:
                return new PantheonB2bCalculator(vat);
            case PANTHEON_RS:
                return new PantheonBillingMath(vat);
            case PANTHEON_ME:
                return new PantheonMath(vat);
            // Unlisted mathematics types use StandardBillingMath, the same as STANDARD.
            default:
                return new StandardBillingMath(vat);
        }
    }
}
