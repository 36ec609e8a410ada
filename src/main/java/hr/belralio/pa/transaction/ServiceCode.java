/*
 * Parses a three- or four-digit service code into three digits and answers questions about them.
 * The constructor checks the text with NumericValidator (3 to 4 characters), skips the first
 * character of a four-character value, and stores the three remaining digits that the predicates
 * test.
 */
package hr.belralio.pa.transaction;

import hr.belralio.pa.transaction.exception.ValidationException;
import hr.belralio.pa.transaction.validator.NumericValidator;

public class ServiceCode {

	private int firstDigit;
	private int secondDigit;
	private int thirdDigit;
	
	public ServiceCode(String serviceCode) throws ValidationException {
		if (serviceCode == null) {
			throw new IllegalArgumentException("Service code not specified.");
		}
		NumericValidator serviceCodeValidator = new NumericValidator(3, 4);
		serviceCodeValidator.validate(this, serviceCode);
	
		// A four-character value drops its first character, so 0201 yields the digits 2, 0 and 1.
		int offset = (serviceCode.length() == 4) ? 1 : 0;
		
		// Subtracting '0' turns a digit character into its value, so '7' gives 7.
		firstDigit = serviceCode.charAt(offset + 0) - '0';
		secondDigit = serviceCode.charAt(offset + 1) - '0';
		thirdDigit = serviceCode.charAt(offset + 2) - '0';
		
	}
	
	public boolean isValid() {
		return true;
	}
	
	public boolean isContactCard() {
		return firstDigit == 2 || firstDigit == 6;
	}
	
	public boolean isOnlineAuthorizationRequired() {
		return secondDigit != 0;
	}
	
	public boolean isAtmOnly() {
		return thirdDigit == 3;
	}
	
	/**
	 * A third digit of 0, 1 or 6 allows any transaction type; 2, 5 or 7 allows everything except
	 * CASH_ADVANCE; 4 allows only CASH_ADVANCE; 3 or any other digit allows none.
	 */
	public boolean isAllowed(TransactionType transactionType) {
		if (thirdDigit == 0) {
			return true;
		} else if (thirdDigit == 1) {
			return true;
		} else if (thirdDigit == 2) {
			return transactionType != TransactionType.CASH_ADVANCE;
		} else if (thirdDigit == 3) {
			return false;
		} else if (thirdDigit == 4) {
			return transactionType == TransactionType.CASH_ADVANCE;
		} else if (thirdDigit == 5) {
			return transactionType != TransactionType.CASH_ADVANCE;
		} else if (thirdDigit == 6) {
			return true;
		} else if (thirdDigit == 7) {
			return transactionType != TransactionType.CASH_ADVANCE;
		}
		return false;
	}

	public boolean isPinRequired(TransactionType transactionType) {
		return false;
	}
	
}
