package fiscal2;

import java.util.Date;

import app.fiscal2.FiscalTarget;
import app.fiscal2.FiscalTypes;
import app.invoice4.CashDepositRequest;
import app.invoice4.CashDepositResponse;
import app.invoice4.EnuRequest;
import app.invoice4.EnuResponse;
import invoice.InvoiceRequest2;
import app.invoice4.InvoiceResponse;

/**
 * Operations against the fiscalization service; most of them declare FiscalException for failures.
 */
public interface FiscalService {
    FiscalTarget getKeyStore() throws FiscalException;

    boolean isOnline();

    boolean isOibValid(String oib) throws FiscalException;

    /**
     * Unlike isOibValid, this method declares no FiscalException.
     */
    boolean isOibRegistered(String oib);

    InvoiceResponse sendRequest(InvoiceRequest2 req) throws FiscalException;

    /**
     * Generates a protective code based on the invoice details.
     * @param operatorOib The operator OIB.
     * @param issueDate Issue date.
     * @param zkiInput ZKI input object instance.
     * @param amount Amount related to the invoice.
     * @return The generated protective code.
     */
    String computeProtectiveCode(String operatorOib, Date issueDate, ZkiInput zkiInput, double amount) throws FiscalException;

    FiscalTypes.SignedData getSignedData(FiscalTypes.SigningRequest req) throws FiscalException;

    /**
     * sendInvoice, changeInvoiceData and changePaymentMethod all return ReceiptResponse.
     */
    ReceiptResponse sendInvoice(ReceiptRequest receiptRequest) throws FiscalException;

    ReceiptResponse changeInvoiceData(ChangeReceiptRequest changeInvoiceDataRequest) throws FiscalException;

    ReceiptResponse changePaymentMethod(ChangePaymentRequest changePaymentMethodRequest) throws FiscalException;

    CashDepositResponse queryStatus(CashDepositRequest queryStatusRequest) throws FiscalException;

    /**
     * sendBusinessPremises and registerBusinessPremises take different request types and return
     * different response types.
     */
    PremisesResponse sendBusinessPremises(PremisesRequest businessPremisesRequest) throws FiscalException;

    EnuResponse registerBusinessPremises(EnuRequest enuRequest) throws FiscalException;
}
