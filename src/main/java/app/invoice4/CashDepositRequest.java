/*
 * Holds the data for a cash deposit request; the no-argument constructor leaves deposit null.
 */
package app.invoice4;

import app.model.CashDeposit;

public class CashDepositRequest
extends RequestBase {
    public CashDeposit deposit;

    public CashDepositRequest() {
    }

    public CashDepositRequest(CashDeposit deposit) {
        this.deposit = deposit;
    }
}
