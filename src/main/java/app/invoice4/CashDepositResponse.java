/*
 * Response to a cash deposit call; FiscalService fills fcdcCode from the FCDC element of the
 * reply.
 */
package app.invoice4;

public class CashDepositResponse
extends ResponseBase {
    public String fcdcCode;

    @Override
    public String toString() {
        return "CashDeposit odgovor(FCDC code=" + this.fcdcCode + ", " + super.toString() + ")";
    }
}
