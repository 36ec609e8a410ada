package paywiser;

import app.config.AppSettings;

import si.tortador.pwminipos.integration.PWPaymentCredentials;
import si.tortador.pwminipos.integration.PWPaymentRequest;

/**
 * One payment request for the PayWiser mini POS app, built into the app's own
 * {@link PWPaymentRequest} (si.tortador.pwminipos.integration). Amount is in cents.
 */
public class PaywiserRequest {
    private String requestId;
    private int operation;
    private int amount;
    private String currency;
    private String description;
    private PWPaymentRequest built;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
        built = null;
    }

    public String getRequestId() {
        return requestId;
    }

    /** PayWiser payment type: 1 = card, 0 = any other method. */
    public void setOperation(int operation) {
        this.operation = operation;
        built = null;
    }

    public int getOperation() {
        return operation;
    }

    public void setAmount(int amount) {
        this.amount = amount;
        built = null;
    }

    public int getAmount() {
        return amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
        built = null;
    }

    public String getCurrency() {
        return currency;
    }

    public void setDescription(String description) {
        this.description = description;
        built = null;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds the PayWiser request (credentials attached only when API key, username and password are
     * all set) and returns its reference id, which identifies the payment afterwards.
     */
    public String build() {
        PWPaymentRequest request = new PWPaymentRequest();
        request.setReferenceID(requestId);
        request.setPaymentType(operation);
        request.setAmount(amount);
        request.setCurrency(currency);
        request.setDescription(description == null ? "" : description);
        if (AppSettings.getPayWiserApiKey() != null && AppSettings.getPayWiserUserName() != null
                && AppSettings.getPayWiserPassword() != null) {
            PWPaymentCredentials credentials = new PWPaymentCredentials();
            credentials.setApiKey(AppSettings.getPayWiserApiKey());
            credentials.setUsername(AppSettings.getPayWiserUserName());
            credentials.setPassword(AppSettings.getPayWiserPassword());
            request.setCredentials(credentials);
        }
        built = request;
        return requestId;
    }

    PWPaymentRequest toPaymentRequest() {
        if (built == null) {
            build();
        }
        return built;
    }
}
