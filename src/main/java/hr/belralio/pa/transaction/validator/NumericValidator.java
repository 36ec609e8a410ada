package hr.belralio.pa.transaction.validator;

/**
 * 
 *
 * Validates Numeric fields. Check
 * class {@link CharacterClassValidator} for details.
 *
 */
public class NumericValidator extends CharacterClassValidator {
	public NumericValidator(int minLength, int maxLength) {
		// In Java \d means ASCII digits only by default, so signs, spaces and separators fail.
		super(minLength, maxLength, "\\d"); // matches decimal numbers only
	}
}
