package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

/**
 * Interface for specialized validators. Implementing classes must be thread safe, as they shall be
 * used in a multithreaded environment.
 *
 */
public interface Validator {

	/**
	 * Performs specific validation
	 *
	 * @param invoker invoker of the validator
	 * @param value value to be validated
	 * @throws ValidationException if the validation has failed
	 */
	void validate(Object invoker, String value) throws ValidationException;
}
