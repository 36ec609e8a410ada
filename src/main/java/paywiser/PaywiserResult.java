/*
 * Holds the outcome of one PayWiser payment as PaywiserClient.parseResult builds it: status,
 * message, amount and currency are set once in the constructor and only read afterwards, and
 * isCompleted compares the status with PWPaymentStatusCode.PAYMENT_COMPLETED.
 */
package paywiser;

import si.tortador.pwminipos.integration.PWPaymentStatusCode;

/**
 * Outcome of a PayWiser payment: status is a {@link PWPaymentStatusCode} value
 * (3 = PAYMENT_COMPLETED), message the app's status description.
 */
public class PaywiserResult {
    private final int status;
    private final String message;
    private final int amount;
    private final String currency;

    public PaywiserResult(int status, String message, int amount, String currency) {
        this.status = status;
        this.message = message;
        this.amount = amount;
        this.currency = currency;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Every other status counts as not completed, including the GENERAL_ERROR that parseResult
     * gives for a missing answer.
     */
    public boolean isCompleted() {
        return status == PWPaymentStatusCode.PAYMENT_COMPLETED;
    }
}
