/*
 * Parses strings into Integer or Long in a given radix, returning null instead of throwing for
 * empty, sign-only, invalid or out-of-range input. Both parsers build the value as a negative
 * number, so that MIN_VALUE, whose magnitude exceeds MAX_VALUE, still fits. They negate the result
 * at the end for non-negative input. The single-argument forms use radix 10.
 */
package z7;

class k_2 extends j_2 {
    public static Integer toIntOrNull(String $this$toIntOrNull) {
        s7.f_2.d($this$toIntOrNull, "$this$toIntOrNull");
        return toIntOrNull($this$toIntOrNull, 10);
    }

    public static final Integer toIntOrNull(String $this$toIntOrNull, int radix) {
        boolean isNegative;
        s7.f_2.d($this$toIntOrNull, "$this$toIntOrNull");
        a_2.a(radix);
        int length = $this$toIntOrNull.length();
        if (length == 0) {
            return null;
        }
        // Starting at 1 skips a leading sign. The first branch resets it to 0 so that the first
        // character is read as a digit.
        int i = 1;
        // Non-negative input may reach only -MAX_VALUE, so the final negation cannot overflow; a
        // minus sign widens the limit to MIN_VALUE.
        int limit = -Integer.MAX_VALUE;
        char firstChar = $this$toIntOrNull.charAt(0);
        if (s7.f_2.f(firstChar, 48) >= 0) {
            i = 0;
            isNegative = false;
        } else if (length == 1) {
            return null;
        } else {
            if (firstChar == '-') {
                isNegative = true;
                limit = Integer.MIN_VALUE;
            } else if (firstChar != '+') {
                return null;
            } else {
                isNegative = false;
            }
        }
        // Integer.MIN_VALUE / 36; narrowed to limit / radix when first exceeded
        int limitBeforeMul = -59652323;
        int result = 0;
        for (int i2 = i; i2 < length; i2++) {
            int digit = a_2.b($this$toIntOrNull.charAt(i2), radix);
            if (digit < 0) {
                return null;
            }
            // Guards the multiplication. On the first crossing the bound narrows to limit / radix,
            // which is -214748364 for radix 10 without a sign. Crossing again means result * radix
            // would pass the limit.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -59652323) {
                    return null;
                }
                limitBeforeMul = limit / radix;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            int next = result * radix;
            // This is written as next < limit + digit so that the subtraction cannot underflow.
            // For "2147483648", next is -2147483640 and limit + digit is -2147483639, so the parse
            // returns null.
            if (next < limit + digit) {
                return null;
            }
            result = next - digit;
        }
        // result is already negative, so a minus sign returns it as is. For example, digit values
        // 1 and 2 after '-' give 0, -1, -12.
        if (isNegative) {
            return Integer.valueOf(result);
        }
        return Integer.valueOf(-result);
    }

    public static Long toLongOrNull(String $this$toLongOrNull) {
        s7.f_2.d($this$toLongOrNull, "$this$toLongOrNull");
        return toLongOrNull($this$toLongOrNull, 10);
    }

    public static final Long toLongOrNull(String $this$toLongOrNull, int radix) {
        boolean isNegative;
        s7.f_2.d($this$toLongOrNull, "$this$toLongOrNull");
        a_2.a(radix);
        int length = $this$toLongOrNull.length();
        if (length == 0) {
            return null;
        }
        // Unlike the Integer parser, the index starts at 0 and moves to 1 only when a sign
        // character is present.
        int i = 0;
        long limit = -Long.MAX_VALUE;
        char firstChar = $this$toLongOrNull.charAt(0);
        if (s7.f_2.f(firstChar, 48) >= 0) {
            isNegative = false;
        } else if (length == 1) {
            return null;
        } else {
            if (firstChar == '-') {
                isNegative = true;
                i = 1;
                limit = Long.MIN_VALUE;
            } else if (firstChar != '+') {
                return null;
            } else {
                isNegative = false;
                i = 1;
            }
        }
        // Long.MIN_VALUE / 36; narrowed to limit / radix when first exceeded
        long limitBeforeMul = -256204778801521550L;
        long result = 0L;
        for (int i2 = i; i2 < length; i2++) {
            int digit = a_2.b($this$toLongOrNull.charAt(i2), radix);
            if (digit < 0) {
                return null;
            }
            // Same two-stage overflow guard as the Integer parser, using the long limit.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -256204778801521550L) {
                    return null;
                }
                limitBeforeMul = limit / radix;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            long next = result * radix;
            long j = digit;
            // The digit is widened to long so that limit + j is computed in long arithmetic.
            if (next < limit + j) {
                return null;
            }
            result = next - j;
        }
        if (isNegative) {
            return Long.valueOf(result);
        }
        return Long.valueOf(-result);
    }
}
