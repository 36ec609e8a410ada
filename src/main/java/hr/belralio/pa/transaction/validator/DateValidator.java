package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Validates that the value is a date in the format given to the constructor.
 * 
 * 
 */
public class DateValidator implements Validator {

	/**
	 * Creates the validator for the specified date pattern.
	 * 
	 * @param pattern
	 *            The pattern to be used for parsing.
	 */
	public DateValidator(String pattern) {
		this.format = new SimpleDateFormat(pattern);
		this.format.setLenient(false);
	}

	protected SimpleDateFormat format;

	/**
	 * Validates the value by parsing it with the {@link SimpleDateFormat} object
	 * created in the constructor. A null value is accepted.
	 * 
	 * @param invoker
	 *            invoker of validation
	 * @param value
	 *            value to be validated
	 * @throws ValidationException
	 *            if the value can not be parsed
	 */
	@Override
	public void validate(Object invoker, String value) throws ValidationException {
		// Null passes here, while the other validators throw IllegalArgumentException for it.
		if (value != null) {
			try {
				// parse need not consume the whole text, so characters after a valid date are not
				// rejected by this call.
				synchronized (format) {
					format.parse(value);
				}
			} catch (ParseException cause) {
				String message = String.format("Value is not a valid date (%s, %s)",
						invoker == null ? "null" : invoker.toString(), value);
				throw new ValidationException(message);
			}
		}
	}
}
