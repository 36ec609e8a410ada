/*
 * Outcome codes the validators return; OK means every check passed.
 */
package eu.ralsaren.pantheonra.util.validation;

public enum ValidationResult
{
    OK,
    PASSWORD_TOO_SHORT,
    PASSWORD_MISMATCH,
    PASSWORD_REQUIRED,
    TEXT_REQUIRED,
    TEXT_TOO_SHORT,
    NUMBER_REQUIRED,
}
