/*
 * Three plain choices with no codes, labels or resource lookup.
 */
package app.enums;

public enum DocumentMode {
    NEW_DOCUMENT,
    SAME_DOCUMENT,
    COMBINATION
}
