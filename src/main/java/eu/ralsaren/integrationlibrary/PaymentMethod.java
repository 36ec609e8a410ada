package eu.ralsaren.integrationlibrary;

/**
 * Payment kind a calling app asks for in a PantheonRequests; the register maps each to its own
 * payment method (FinishInvoiceViewModel.addPayment).
 */
public enum PaymentMethod {
    CASH, CARD, CHECK, ACCOUNT, OTHER
}
