/*
 * Request carrying a CashDeposit entity; the no-argument constructor leaves it null.
 */
package app.invoice2;

import app.entity.CashDeposit;

public class CashDepositRequest extends Request {
	public CashDeposit invoice;

	public CashDepositRequest() {
	}

	public CashDepositRequest(CashDeposit inv) {
		this.invoice = inv;
	}
}
