/*
 * A checked exception that holds only a message and a cause. Each constructor passes both
 * unchanged to Exception, and callers must declare or catch it.
 */
package eu.ralsaren.assecopos.exceptions;

public class PosParseException extends Exception {
	private static final long serialVersionUID = -1551166280447022772L;
	
	public PosParseException() {
		super();
	}
	
	public PosParseException(String detailMessage) {
		super(detailMessage);
	}
	
	public PosParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public PosParseException(Throwable throwable) {
		super(throwable);
	}
}
