/*
 * Declares the fiscal operations an implementation must offer, where each request type (cash
 * deposit, receipt, invoice, invoice data, business premises, enu) maps to a call returning its
 * matching response type. Nine of the eleven methods report failures as FiscalException.
 * isKnownCode and isReady declare no checked exception and return a plain boolean.
 */
package app.fiscal4;

import app.invoice2.CashDepositRequest;
import app.invoice2.CashDepositResponse;
import app.invoice2.EnuRequest;
import app.invoice2.EnuResponse;
import app.invoice2.InvoiceRequest2;
import app.invoice2.InvoiceResponse;
import fiscal.FiscalContext;
import fiscal.InvoiceData;

import java.util.Date;

public interface FiscalService {
    FiscalContext getContext() throws FiscalException;

    boolean isRegistered(String operatorCode) throws FiscalException;

    CashDepositResponse cashDeposit(CashDepositRequest request) throws FiscalException;

    boolean isKnownCode(String operator);

    ReceiptResponse receipt(ReceiptRequest data) throws FiscalException;

    InvoiceResponse invoice(InvoiceRequest2 data) throws FiscalException;

    InvoiceData.InvoiceResult invoiceData(InvoiceData.Request data) throws FiscalException;

    BusinessPremisesResponse businessPremises(BusinessPremisesRequest data) throws FiscalException;

    EnuResponse enu(EnuRequest request) throws FiscalException;

    String generateJir(String tin, Date registrationDate, ReceiptData _receipt, double amount) throws FiscalException;

    boolean isReady();
}
