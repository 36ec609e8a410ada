/*
 * Final JsonRuntimeException subclass; each constructor forwards its message and/or cause to the
 * matching super constructor.
 */
package app.json;

public final class ParseException2 extends JsonRuntimeException {

	public ParseException2(String message) {
		super(message);
	}

	public ParseException2(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseException2(Throwable cause) {
		super(cause);
	}	
}
