package eu.ralsaren.pantheonra.cloud;

import eu.ralsaren.pantheonra.PantheonError;

/** Indicates that an exception was caused in the cloud system, but this doesn't prevent the whole cloud sync to continue. */
public class NonFatalCloudException extends PantheonError {
	/**
	 * Fixed so the serialised form stays compatible across builds.
	 */
	private static final long serialVersionUID = 489684086693590948L;

	public NonFatalCloudException(String friendlyText) {
		super(friendlyText);
	}

	public NonFatalCloudException(int friendlyResId) {
		super(friendlyResId);
	}

	/**
	 * Every constructor passes its arguments to PantheonError unchanged; only the type marks the
	 * error as non-fatal.
	 */
	public NonFatalCloudException(int friendlyResId, Object... args) {
		super(friendlyResId, args);
	}

	public NonFatalCloudException(String friendlyText, Throwable cause) {
		super(friendlyText, cause);
	}

	public NonFatalCloudException(int friendlyResId, Throwable cause) {
		super(friendlyResId, cause);
	}

	public NonFatalCloudException(int friendlyResId, Throwable cause, Object... args) {
		super(friendlyResId, cause, args);
	}

}
