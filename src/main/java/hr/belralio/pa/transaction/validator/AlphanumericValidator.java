package hr.belralio.pa.transaction.validator;

/**
 * Validates Alphanumeric fields, accepting any non control character. Check class {@link CharacterClassValidator} for details.
 * 
 *
 */
public class AlphanumericValidator extends CharacterClassValidator {
	/**
	 * Uses the same character class as AlphanumericExtendedValidator, so both accept identical
	 * values.
	 */
	public AlphanumericValidator(int minLength, int maxLength) {
		super(minLength, maxLength, "[^\\p{Cntrl}]");
	}
}
