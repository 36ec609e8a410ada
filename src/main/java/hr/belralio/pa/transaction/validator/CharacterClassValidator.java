package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

/**
 * Validates the value by comparing it to the specified regular expression.
 * Regular expression in the form [class]{min_length,max_length}
 * 
 *
 */
public class CharacterClassValidator implements Validator {
	
	private final String regex;
	
	/**
	 * Construct the validator with the specified minimum and maximum expected value length, and the
	 * specified character class in the regular expression
	 * 
	 * @param minLength
	 * @param maxLength
	 * @param characterClass class of accepted characters in the regular expression
	 */
	public CharacterClassValidator(int minLength, int maxLength, String characterClass) {
		// A maximum of zero is refused, so the pattern always allows at least one character. A
		// minimum of zero lets the empty string pass.
		if (minLength < 0 || maxLength <= 0 || minLength > maxLength) {
			throw new IllegalArgumentException("Invalid values for minimum and maximum length");
		}

		// The class must be a single regex item, because the quantifier binds only to the last
		// item. For example, "\\d" with 2 and 4 gives ^\d{2,4}$, which matches "12" through
		// "1234".
		regex = String.format("^%s{%d,%d}$", characterClass, minLength, maxLength);
	}


	/**
	 * Validates the value by matching it against the regular expression.
	 * 
	 * @param invoker invoker of validation
	 * @param value value to be validated, must be non null
	 * @throws ValidationException value does not match the regular expression
	 * @throws IllegalArgumentException if value is null
	 */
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
