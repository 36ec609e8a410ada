/*
 * Compares two chars, either exactly or ignoring case; in the second case they match if their
 * upper-case forms are equal or the lower-case forms of those are equal.
 */
package util.text;

class CaseInsensitiveChars extends RadixChecks {
    public static final boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        if (upperFirst != upperSecond && Character.toLowerCase(upperFirst) != Character.toLowerCase(upperSecond)) {

        } else {
            return true;
        }

        return false;
    }
}
