package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

/**
 * Validates value field that contains digits, optionally preceded by a single '+' or '-' sign. Here are some examples
 * of the accepted values: "+0", "-123", "456".
 *
 */
public class SignedNumericValidator extends RegexValidator{
	
	public SignedNumericValidator(int minLength, int maxLength) {
		// The limits count digits only, not the sign. With 1 and 3, both "123" and "-123" pass,
		// but "1234" does not.
		super(String.format("^[+-]?\\d{%d,%d}$", minLength, maxLength));

		// Unlike CharacterClassValidator, a minimum of zero is refused, so an empty or sign-only
		// value never passes.
		if (minLength < 1 || maxLength < 1 || minLength > maxLength) {
			throw new IllegalArgumentException("Invalid values for minimum and maximum length");
		}
	}
	
	@Override
	public void validate(Object invoker, String value) throws ValidationException {
		if (value == null) {
			throw new IllegalArgumentException("Null value specified");
		}
			

		if (!value.matches(regex)) {
            String message = String.format("Value format is not valid (%s, %s)",
                    invoker == null ? "null" : invoker.toString(), value);
			throw new ValidationException(message);
		}
	}
}
