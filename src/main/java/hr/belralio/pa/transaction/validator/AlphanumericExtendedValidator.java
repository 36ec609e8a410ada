package hr.belralio.pa.transaction.validator;

/**
 * Validates AlphanumericExtended fields, accepting any non control character. Check class {@link CharacterClassValidator} for details.
 * 
 *
 */
public class AlphanumericExtendedValidator extends CharacterClassValidator {
	/**
	 * Any character outside the Cntrl class counts, so spaces and accented letters pass.
	 */
	public AlphanumericExtendedValidator(int minLength, int maxLength) {
		super(minLength, maxLength, "[^\\p{Cntrl}]");
	}
}
