/*
 * Parses a whole string as a long and returns null, never an exception, for empty text, a lone
 * sign, a bad digit or a value outside the long range.
 */
package util.text;

import D3.i_2;

class NumberParser extends TextAppendLevel5 {

    /**
     * Same as parseLongOrNullRadix with radix 10.
     */
    public static Long parseLongOrNull(String text) {
        i_2.e(text, "<this>");
        return NumberParser.parseLongOrNullRadix(text, 10);
    }

    public static final Long parseLongOrNullRadix(String text, int radix) {
        i_2.e(text, "<this>");
        RadixChecks.checkRadix(radix);
        int length = text.length();
        if (length == 0) {
            return null;
        }

        int index = 0;
        char first = text.charAt(0);
        // Negated Long.MAX_VALUE, the lowest accumulated value allowed for a positive result; a
        // leading '-' lowers it to Long.MIN_VALUE.
        long limit = -9223372036854775807L;
        boolean isNegative;
        // A first character that passes the i_2.g check is read as a digit; otherwise it must be
        // '-' or '+' and must be followed by at least one more character.
        if (i_2.g(first, 48) >= 0) {
            isNegative = false;
        } else {

            if (length == 1) {
                return null;
            }

            if (first == '-') {
                isNegative = true;
                limit = Long.MIN_VALUE;
                index = 1;
            } else {
                if (first == '+') {
                    isNegative = false;
                    index = 1;
                } else {
                    return null;
                }
            }

        }

        // The value is accumulated as a negative number so that Long.MIN_VALUE can be represented
        long result = 0L;
        // When result falls below this starting bound, it is replaced once by limit / radix; if
        // result is still below that, multiplying would overflow, so null is returned.
        long limitBeforeMul = -256204778801521550L;
        while (index < length) {
            int digit = RadixChecks.digitOf(text.charAt(index), radix);
            if (digit < 0) {
                return null;
            }

            if (result < limitBeforeMul) {
                if (limitBeforeMul == -256204778801521550L) {
                    limitBeforeMul = limit / radix;
                    if (result < limitBeforeMul) {
                        return null;
                    }
                } else {
                    return null;
                }

            }

            long multiplied = result * radix;
            // Ensures multiplied - digit stays at or above limit. Example: "9223372036854775808"
            // reaches multiplied = -9223372036854775800 against limit + 8 = -9223372036854775799,
            // so it returns null.
            if (multiplied < limit + digit) {
                return null;
            }

            result = multiplied - digit;
            index++;
        }

        // Because result holds the negated value, a negative input is returned as it is and a
        // positive one is negated back.
        if (isNegative) {
            return Long.valueOf(result);
        } else {
            return Long.valueOf(-result);
        }
    }
}
