package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

import java.util.Set;

/**
 * Validates that a value is contained in a set of valid values.
 * 
 *
 */
public class ValueSetValidator implements Validator {
	
	private final Set<String> valueSet;

	/**
	 * Constructor that receives a set containing the possible values, valueSet must be non null, and contain at least 1 value
	 * 
	 * @param valueSet
	 */
	public ValueSetValidator(Set<String> valueSet) {
		if (valueSet == null || valueSet.isEmpty()) {
			throw new IllegalArgumentException("Value set must be specified and non empty");
		}

		// The set is kept by reference, so later changes made by the caller change which values
		// are accepted.
		this.valueSet = valueSet;
	}


	/**
	 * Validates the value by matching it with one of
	 * the values specified in the constructor. If there is no match, ValidationException
	 * is thrown in order to signal that the validation has failed.
	 * @param invoker invoker of the validator
	 * @param value value to be validated
	 * @throws IllegalArgumentException if value is null
	 * @throws ValidationException if the value is not in the set of acceptable values
	 */
	@Override
	public void validate(Object invoker, String value) throws ValidationException {

		if (value == null) {
			throw new IllegalArgumentException("Null value specified");
		}
		
			// Membership follows the set's own equality, which for String sets is exact and case
			// sensitive.
			if (!valueSet.contains(value)) {
                String message = String.format("Value not present in the set of acceptable values (%s, %s)",
                        invoker == null ? "null" : invoker.toString(), value);
				throw new ValidationException(message);
			}
	}
}
