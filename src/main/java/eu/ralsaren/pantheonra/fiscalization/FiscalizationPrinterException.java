/*
 * Error type that most IFiscalizationPrinter methods declare in their throws clauses. Each
 * constructor forwards a detail message or error code, optional format arguments and an optional
 * cause unchanged to PantheonError.
 */
package eu.ralsaren.pantheonra.fiscalization;

import eu.ralsaren.pantheonra.PantheonError;

public class FiscalizationPrinterException extends PantheonError {

	private static final long serialVersionUID = 3415161435285481735L;

	public FiscalizationPrinterException(String detailMessage) {
		super(detailMessage);
	}

	public FiscalizationPrinterException(int errorCode) {
		super(errorCode);
	}

	public FiscalizationPrinterException(int errorCode, Object... args) {
		super(errorCode, args);
	}

	public FiscalizationPrinterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FiscalizationPrinterException(int errorCode, Throwable throwable) {
		super(errorCode, throwable);
	}

	public FiscalizationPrinterException(int errorCode, Throwable throwable, Object... args) {
		super(errorCode, throwable, args);
	}

}
