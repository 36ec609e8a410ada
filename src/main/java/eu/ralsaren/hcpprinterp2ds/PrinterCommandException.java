package eu.ralsaren.hcpprinterp2ds;

/**
 * Defines class that is thrown in case of unsuccessful command execution on
 * printer.
 */
public class PrinterCommandException extends PrinterException {
	
	
	/**
	 * Fixed serialization id; changing it stops reading instances serialized under the old value.
	 */
	private static final long serialVersionUID = 908692770668972914L;

	public PrinterCommandException() {
		super();
	}
	
	public PrinterCommandException(String msg) {
		super(msg);
	}
	
	public PrinterCommandException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
	
	public PrinterCommandException(Throwable throwable) {
		super(throwable);
	}

}
