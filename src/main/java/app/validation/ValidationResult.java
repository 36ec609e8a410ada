/*
 * Outcomes shared by the validators: OK for passing input, and each other value names the rule
 * that failed.
 */
package app.validation;

public enum ValidationResult {
    OK,
    PASSWORD_TOO_SHORT,
    PASSWORD_MISMATCH,
    PASSWORD_REQUIRED,
    TEXT_REQUIRED,
    TEXT_TOO_SHORT,
    NUMBER_REQUIRED
}
