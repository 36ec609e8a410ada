/*
 * Decimal amount that keeps BigDecimal's exact arithmetic while returning Money from every
 * overridden operation and adding comparisons against Money, int and double. Each instance
 * captures a rounding policy from BillingFactory, and the division and rounding helpers take
 * scale, precision and rounding mode from it.
 */
package app.money;

import java.math.BigDecimal;

public class Money extends BigDecimal {
    public static final Money ZERO = new Money(0);
    public static final Money ONE = new Money(1);
    public static final Money ONE_HUNDRED = new Money(100);
    public static final Money ONE_MILLION = new Money(1000000);

    /**
     * Create a BigDecimal from a String
     *
     * @param string the string to parse
     */
    public Money(String string) {
        super(string);
    }

    public Money(long val) {
        super(val);
    }

    /**
     * Keeps the exact binary value of the double, so 0.1 becomes a long expansion rather than 0.1;
     * the String constructor gives exact decimals.
     */
    public Money(double val) {
        super(val);
    }

    public Money(int val) {
        super(val);
    }

    /**
     * Goes through toString so the unscaled value and scale carry over; for example, 1.50 stays
     * 1.50.
     */
    public Money(BigDecimal a) {
        super(a.toString());
    }

    public boolean greaterThan(Money b) {
        return compareTo(b) > 0;
    }

    public boolean greaterThan(double b) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so greaterThan(0.1) compares
        // against exactly 0.1.
        if (b == 0) return compareTo(ZERO) > 0;
        else return compareTo(BigDecimal.valueOf(b)) > 0;
    }

    public boolean greaterThan(int b) {
        if (b == 0) return compareTo(ZERO) > 0;
        else return compareTo(new BigDecimal(b)) > 0;
    }

    public boolean greaterThanOrEqual(Money b) {
        return compareTo(b) >= 0;
    }

    public boolean lessThan(Money b) {
        return compareTo(b) < 0;
    }

    public boolean lessThan(double b) {
        if (b == 0) return compareTo(ZERO) < 0;
        else return compareTo(BigDecimal.valueOf(b)) < 0;
    }

    public boolean lessThan(int b) {
        if (b == 0) return compareTo(ZERO) < 0;
        else return compareTo(new BigDecimal(b)) < 0;
    }

    public boolean equalTo(Money b) {
        return b != null && compareTo(b) == 0;
    }

    public boolean equalTo(int b) {
        if (b == 0) return compareTo(ZERO) == 0;
        else return compareTo(new BigDecimal(b)) == 0;
    }

    @Override
    public boolean equals(Object x) {
        // Uses numeric equality, so 1.0 equals 1.00, unlike BigDecimal.equals; only Money
        // instances can be equal.
        return (this == x) || ((x instanceof Money) && compareTo((BigDecimal) x) == 0);
    }

    // javadoc inherited
    @Override
    public int hashCode() {
        // Cached after first use. Hashing only the integer part keeps equal values such as 1.0 and
        // 1.00 on the same hash, and a hash of zero is recomputed on each call.
        if (hashCode == 0) {
            hashCode = toBigInteger().hashCode() * 17;
        }
        return hashCode;
    }

    /**
     * Initialized after the superclass constructor, once per instance, so every Money, the static
     * constants included, reads AppSettings through createRoundingPolicy.
     */
    private final AmountSource rounding = BillingFactory.createRoundingPolicy();
    private transient int hashCode = 0;

    public Money dividePrecision(BigDecimal b) {
        return new Money(super.divide(b, rounding.getPrecision(), rounding.getYear()));
    }

    public Money divideScaled(BigDecimal b) {
        return new Money(super.divide(b, rounding.getSequenceNumber(), rounding.getYear()));
    }

    @Override
    public Money add(BigDecimal b) {
        return new Money(super.add(b));
    }

    @Override
    public Money multiply(BigDecimal b) {
        return new Money(super.multiply(b));
    }

    @Override
    public Money subtract(BigDecimal b) {
        return new Money(super.subtract(b));
    }

    public Money roundToInteger() {
        return new Money(super.setScale(0, rounding.getYear()));
    }

    public Money roundToCents() {
        // With HALF_UP, 2.345 becomes 2.35 and -2.345 becomes -2.35.
        return new Money(super.setScale(2, rounding.getYear()));
    }

    public Money roundToPrecision() {
        return new Money(super.setScale(rounding.getPrecision(), rounding.getYear()));
    }

    public Money roundToStandardScale() {
        return new Money(super.setScale(rounding.getNumber(), rounding.getYear()));
    }

    @Override
    public Money abs() {
        return new Money(super.abs());
    }

    @Override
    public Money negate() {
        return new Money(super.negate());
    }

}
