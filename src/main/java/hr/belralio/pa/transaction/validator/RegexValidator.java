package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

/**
 * Validates the value by comparing it to the specified regular expression.
 * 
 *
 */
class RegexValidator implements Validator {
	
	protected final String regex;
	
	/**
	 * The pattern needs no anchors, since String.matches requires the whole value to match.
	 */
	public RegexValidator(String regex){
		this.regex = regex;
	}


	/**
	 * Validates the value by matching it against the regular expression.
	 * @param invoker invoker of the validator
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
