package app.invoice;

import app.invoice2.CashDepositRequest;
import app.invoice2.CashDepositResponse;
import error.AppException;
import app.fiscal4.FiscalException;

public class InvoiceTaskResult {
    /** Request sent to the fiscal service */
    public CashDepositRequest invoice;
    /** Response of the fiscal service */
    public CashDepositResponse result;
    /** Error from submitting the request */
    public AppException taskError;
    /** Fiscal error */
    public FiscalException exception;
    /** Error from printing the report */
    public AppException printError;

    public InvoiceTaskResult(CashDepositRequest invoice, CashDepositResponse result) {
        this.invoice = invoice;
        this.result = result;
    }
}
