package hr.belralio.pa.transaction.validator;

import hr.belralio.pa.transaction.exception.ValidationException;

/**
 * Validates value which represents compressed numerics: pairs of decimal digits,
 * optionally followed by a single digit or 'F' and any number of trailing 'F' padding characters.
 * The length of the value must be within the specified minimum and maximum.
 */
public class CompressedNumericValidator extends RegexValidator{
	
	protected int minLength;
	protected int maxLength;
	
	public CompressedNumericValidator(int minLength, int maxLength) {
		// Digit pairs, then at most one digit or F followed by F padding. For example, "1234",
		// "123F" and "12FF" pass, while "F1" and "1F2" do not.
		super("(?:\\d\\d)*(?:[\\dF]F*)?");

		if (minLength < 0 || maxLength < 1 || minLength > maxLength) {
			throw new IllegalArgumentException("Invalid values for minimum and maximum length");
		}
		
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	@Override
	public void validate(Object invoker, String value) throws ValidationException {
		if (value == null) {
			throw new IllegalArgumentException("Null value specified");
		}
		
		// Length is checked before format, so a value that is both too long and malformed reports
		// the length message.
		if (value.length() < minLength || value.length() >  maxLength) {
            String message = String.format("Value length is not valid (%s, %s)",
                    invoker != null ? invoker.toString() : "null", value);
			throw new ValidationException(message);			
		}

		if (!value.matches(regex)) {
            String message = String.format("Value format is not valid (%s, %s)",
                    invoker != null ? invoker.toString() : "null", value);
			throw new ValidationException(message);
		}		
	}
}
