/*
 * Read-only contract exposing a document amount together with its year, numbering values and
 * precision.
 */
package app.money;

public interface AmountSource {

	public int getYear();
	public Money getAmount();
	public int getNumber();
	public int getSequenceNumber();
	public int getPrecision();
	
}
