/*
 * Response that adds the FCDC code parsed from a cash deposit reply.
 */
package app.invoice2;

public class CashDepositResponse extends Response {
	public String fcdcCode;

	@Override
	public String toString() {
		return "CashDeposit odgovor(FCDC code=" + fcdcCode + ", " + super.toString() + ")";
	}
}
