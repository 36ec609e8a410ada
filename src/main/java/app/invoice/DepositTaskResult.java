/*
 * Carries one cash-deposit registration through DepositRegisterTask: the request, the fiscal
 * response, and whichever validation, task or print error occurred.
 */
package app.invoice;

import error.AppException;
import eu.ralsaren.fiscalization.me.FiskalME.CashDepositRequest;
import eu.ralsaren.fiscalization.me.FiskalME.CashDepositResponse;

import fiscal2.FiscalException;

public class DepositTaskResult {
    public CashDepositRequest invoice;
    /**
     * Replaced by the fiscal response only when registration succeeds.
     */
    public CashDepositResponse partner;
    public FiscalException validationError;
    public AppException printException;
    public AppException taskException;

    public DepositTaskResult(CashDepositRequest invoice, CashDepositResponse partner) {
        this.invoice = invoice;
        this.partner = partner;
    }

}
