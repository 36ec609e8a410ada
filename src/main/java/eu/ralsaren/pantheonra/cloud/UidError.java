/*
 * PantheonError subtype whose constructors each pass a message or string resource id, an optional
 * cause and optional format arguments straight to the parent, so callers can catch it apart from
 * other PantheonErrors.
 */
package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonError;

public class UidError extends PantheonError {

	public UidError(String errorMessage) {
		super(errorMessage);
	}

	public UidError(int resouceId) {
		super(resouceId);
	}

	public UidError(int resouceId, Object... args) {
		super(resouceId, args);
	}

	public UidError(String errorMessage, Throwable throwable) {
		super(errorMessage, throwable);
	}

	public UidError(int resouceId, Throwable throwable) {
		super(resouceId, throwable);
	}

	public UidError(int resouceId, Throwable throwable, Object... args) {
		super(resouceId, throwable, args);
	}
}
