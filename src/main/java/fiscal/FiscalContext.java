/*
 * Holds the result field that Gson fills when a response is parsed into this type.
 */
package fiscal;

public class FiscalContext {
	public FiscalResult result;
}
