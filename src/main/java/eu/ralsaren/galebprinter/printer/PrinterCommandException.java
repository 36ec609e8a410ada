/*
 * A PrinterException subtype whose four constructors pass message and cause unchanged to the
 * superclass.
 */
package eu.ralsaren.galebprinter.printer;

public class PrinterCommandException extends PrinterException {
	private static final long serialVersionUID = 908692770668972914L;

	public PrinterCommandException() {
		super();
	}

	public PrinterCommandException(String message) {
		super(message);
	}

	public PrinterCommandException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public PrinterCommandException(Throwable throwable) {
		super(throwable);
	}

}
