/*
 * Business-rule failure, built from a string resource id with optional format arguments and cause,
 * or from a plain message, and passed on to PantheonError.
 */
package eu.ralsaren.pantheonra.businesslogic;

import eu.ralsaren.pantheonra.PantheonError;

public class BusinessError extends PantheonError {

	private static final long serialVersionUID = 3660235037021033362L;

	public BusinessError(int id) {

		super(id);
	}

	public BusinessError(String message) {

		super(message);
	}

	public BusinessError(int id, Object... arguments) {

		super(id, arguments);
	}

	public BusinessError(int id, Throwable throwable, Object... arguments) {

		super(id, throwable, arguments);
	}

	public BusinessError(int id, Throwable throwable) {

		super(id, throwable);
	}
}
