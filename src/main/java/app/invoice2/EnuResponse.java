/*
 * Response holding the TCRCode value parsed from a TCR registration reply.
 */
package app.invoice2;

public class EnuResponse extends Response {
	public String enuCode;

	@Override
	public String toString() {
		return "ENU odgovor(enuCode=" + enuCode + ", " + super.toString() + ")";
	}
}
