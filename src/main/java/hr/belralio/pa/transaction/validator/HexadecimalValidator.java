package hr.belralio.pa.transaction.validator;

/**
 *
 * Validates Hexadecimal fields.
 * Check class {@link CharacterClassValidator} for details.
 * 
 *
 */
public class HexadecimalValidator extends CharacterClassValidator {
	public HexadecimalValidator(int minLength, int maxLength) {
		// Both letter cases pass; for example, "0aF9" is accepted with lengths 4 and 4.
		super(minLength, maxLength, "[a-fA-F0-9]");
	}
}
