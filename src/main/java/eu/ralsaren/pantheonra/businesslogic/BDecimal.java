package eu.ralsaren.pantheonra.businesslogic;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Wrapper for BigDecimal for use in billing
 */
public class BDecimal extends BigDecimal {

    /**
     * Zero
     */
    public static final BDecimal ZERO = new BDecimal(0);

    /**
     * One
     */
    public static final BDecimal ONE = new BDecimal(1);

    /**
     * Hundred
     */
    public static final BDecimal HUNDRED = new BDecimal(100);

    /**
     * Divisor for values stored in the database
     */
    static final BDecimal DATABASE_DIVISOR = new BDecimal(1_000_000);

    /**
     * Billing configuration
     */
    private final IBDecimalConfig DECIMAL_CONFIG;

    /**
     * Constructor
     *
     * @param val double value
     */
    public BDecimal(double val) {
        // new BigDecimal(double) keeps the exact binary value, so new BDecimal(0.1) holds
        // 0.1000000000000000055511151231257827021181583404541015625. Use the String constructor
        // for exact decimals.
        super(val);
        // Every constructor looks the configuration up again, so each instance keeps the decimal
        // setting in force when it was created. ZERO, ONE, HUNDRED and DATABASE_DIVISOR keep the
        // one read when the class was initialised.
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val double value
     * @param mc  MathContext
     */
    public BDecimal(double val, MathContext mc) {
        super(val, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val integer value
     */
    public BDecimal(int val) {
        super(val);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val integer value
     * @param mc  MathContext
     */
    public BDecimal(int val, MathContext mc) {
        super(val, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val long value
     */
    public BDecimal(long val) {
        super(val);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val long value
     * @param mc  MathContext
     */
    public BDecimal(long val, MathContext mc) {
        super(val, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val string value
     */
    public BDecimal(String val) {
        super(val);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val string value
     * @param mc  MathContext
     */
    public BDecimal(String val, MathContext mc) {
        super(val, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param bd BigDecimal object
     */
    public BDecimal(BigDecimal bd) {
        // The copy goes through toString, which round-trips value and scale exactly, so 1.50 stays
        // 1.50 rather than becoming 1.5.
        super(bd.toString());
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param val bigInteger value
     */
    public BDecimal(BigInteger val) {
        super(val);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor with specific scale
     *
     * @param unscaledVal unscaled value
     * @param scale       scale
     */
    public BDecimal(BigInteger unscaledVal, int scale) {
        super(unscaledVal, scale);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor with scale
     *
     * @param unscaledVal unscaled value
     * @param scale       scale
     * @param mc          MathContext
     */
    public BDecimal(BigInteger unscaledVal, int scale, MathContext mc) {
        super(unscaledVal, scale, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor with MathContext
     *
     * @param val bigInteger value
     * @param mc  MathContext
     */
    public BDecimal(BigInteger val, MathContext mc) {
        super(val, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param in char array for parsing
     */
    public BDecimal(char[] in) {
        super(in);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param in     char array for parsing
     * @param offset offset
     * @param len    length
     */
    public BDecimal(char[] in, int offset, int len) {
        super(in, offset, len);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param in     char array for parsing
     * @param offset offset
     * @param len    length
     * @param mc     MathContext
     */
    public BDecimal(char[] in, int offset, int len, MathContext mc) {
        super(in, offset, len, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Constructor
     *
     * @param in char array for parsing
     * @param mc MathContext
     */
    public BDecimal(char[] in, MathContext mc) {
        super(in, mc);
        DECIMAL_CONFIG = BillingFactory.getBDecimalConfig();
    }

    /**
     * Division with calculation precision and default rounding mode
     *
     * @param divisor divisor
     * @return new BDecimal with result
     */
    public BDecimal divC(BigDecimal divisor) {
        // The int argument is a scale (digits after the point), not a count of significant digits.
        // With the default configuration, 1 divC 3 gives 0.333333333333333 (15 places). A zero
        // divisor throws ArithmeticException.
        return new BDecimal(super.divide(divisor, DECIMAL_CONFIG.getCalculusPrecision(), DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Division with defined precision and default rounding mode
     *
     * @param divisor divisor
     * @return new BDecimal with result
     */
    public BDecimal divP(BigDecimal divisor) {
        // Works like divC but uses the output precision, so 1 divP 3 gives 0.333333 (6 places by
        // default).
        return new BDecimal(super.divide(divisor, DECIMAL_CONFIG.getPrecision(), DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to 2 decimal places
     *
     * @return rounded BDecimal
     */
    public BDecimal round2() {
        // With HALF_UP, 2.345 becomes 2.35 and -2.345 becomes -2.35. Values with fewer places are
        // padded, so 2.3 becomes 2.30.
        return new BDecimal(super.setScale(2, DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to 3 decimal places
     *
     * @return rounded BDecimal
     */
    public BDecimal round3() {
        return new BDecimal(super.setScale(3, DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to 4 decimal places
     *
     * @return rounded BDecimal
     */
    public BDecimal round4() {
        return new BDecimal(super.setScale(4, DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to 0 decimal places
     *
     * @return rounded BDecimal
     */
    public BDecimal round0() {
        return new BDecimal(super.setScale(0, DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to defined precision
     *
     * @return rounded BDecimal
     */
    public BDecimal roundP() {
        return new BDecimal(super.setScale(DECIMAL_CONFIG.getPrecision(), DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to calculation precision
     *
     * @return rounded BDecimal
     */
    public BDecimal roundC() {
        return new BDecimal(super.setScale(DECIMAL_CONFIG.getCalculusPrecision(), DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Round to items precision
     *
     * @return rounded BDecimal
     */
    public BDecimal roundI() {
        // Items precision follows the decimal setting: 2, 3, 4 or 5 places, and 4 when the setting
        // is not recognised.
        return new BDecimal(super.setScale(DECIMAL_CONFIG.getItemsPrecision(), DECIMAL_CONFIG.getDefaultRoundingMode()));
    }

    /**
     * Is this value above the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean above(int compare) {
        // compareTo ignores scale, so 2.00 is above 1 and 2.0 is not above 2.
        return compare == 0 ? super.compareTo(ZERO) > 0 : super.compareTo(new BigDecimal(compare)) > 0;
    }

    /**
     * Is this value above the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean above(double compare) {
        // A non-zero double is compared by its exact binary value. BDecimal("0.1").above(0.1) is
        // false and below(0.1) is true, because the double 0.1 is slightly larger than 0.1.
        return compare == 0 ? super.compareTo(ZERO) > 0 : super.compareTo(new BigDecimal(compare)) > 0;
    }

    /**
     * Is this value above the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean above(BDecimal compare) {
        return super.compareTo(compare) > 0;
    }

    /**
     * Is this value above or equal to the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean aboveOrEqual(BDecimal compare) {
        return super.compareTo(compare) >= 0;
    }

    /**
     * Is this value below the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean below(int compare) {
        return compare == 0 ? super.compareTo(ZERO) < 0 : super.compareTo(new BigDecimal(compare)) < 0;
    }

    /**
     * Is this value below the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean below(double compare) {
        return compare == 0 ? super.compareTo(ZERO) < 0 : super.compareTo(new BigDecimal(compare)) < 0;
    }

    /**
     * Is this value below the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean below(BDecimal compare) {
        return super.compareTo(compare) < 0;
    }

    /**
     * Is this value equal to the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean same(int compare) {
        return compare == 0 ? super.compareTo(ZERO) == 0 : super.compareTo(new BigDecimal(compare)) == 0;
    }

    /**
     * Is this value equal to the compare value
     *
     * @param compare compare value
     * @return true or false
     */
    public boolean same(BDecimal compare) {
        // Null gives false here. The other comparison methods throw NullPointerException from
        // compareTo when given null.
        return compare != null && super.compareTo(compare) == 0;
    }

    /**
     * Multiply values and return BDecimal
     *
     * @param multiplicand multiplicand
     * @return BDecimal
     */
    @Override
    public BDecimal multiply(BigDecimal multiplicand) {
        // These overrides return BDecimal so results can be chained into the rounding and division
        // methods. Methods not overridden here return plain BigDecimal. Arithmetic is exact and
        // unrounded: 1.25 × 0.15 = 0.1875 with scale 4.
        return new BDecimal(super.multiply(multiplicand));
    }

    /**
     * Add values and return BDecimal
     *
     * @param augend addend
     * @return BDecimal
     */
    @Override
    public BDecimal add(BigDecimal augend) {
        return new BDecimal(super.add(augend));
    }

    /**
     * Subtract values and return BDecimal
     *
     * @param subtrahend subtrahend
     * @return BDecimal
     */
    @Override
    public BDecimal subtract(BigDecimal subtrahend) {
        return new BDecimal(super.subtract(subtrahend));
    }

    /**
     * Abs value and return BDecimal
     *
     * @return BDecimal
     */
    @Override
    public BDecimal abs() {
        return new BDecimal(super.abs());
    }

    /**
     * Negate value and return BDecimal
     *
     * @return BDecimal
     */
    @Override
    public BDecimal negate() {
        return new BDecimal(super.negate());
    }

    /**
     * Convert value fetched from database
     *
     * @param dbInput value from database
     * @return BDecimal
     */
    public BDecimal convertFromDB(Long dbInput) {
        if (dbInput == null)
            return null;
        // Stored values are fixed-point with an implied divisor, so 1234567 becomes 1.234567 with
        // the default divisor of 1,000,000 and precision 6. Only this instance's configuration is
        // used, not its value.
        return new BDecimal(dbInput).divP(DECIMAL_CONFIG.getDivisor());
    }

    /************************ IMPLEMENT EQUALS AND HASHCODE *************************/
    private transient int hashCode = 0;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality follows compareTo rather than BigDecimal.equals, so 1.0 equals 1.00. Only other
        // BDecimal instances can be equal.
        return (obj instanceof BDecimal) && compareTo((BigDecimal) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Zero means "not yet computed", so a value whose hash is 0, such as any value with
        // integer part 0, is recomputed on every call.
        if (hashCode != 0) {
            return hashCode;
        }
        // Hashing only the integer part gives values that compare equal, such as 2.0 and 2.00, the
        // same hash. 1.2 and 1.9 collide but stay unequal.
        hashCode = (int) (17 * this.toBigInteger().hashCode());
        return hashCode;
    }

}
