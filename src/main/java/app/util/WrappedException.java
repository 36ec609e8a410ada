package app.util;

/**
 * Exception that wraps another throwable.
 */
public class WrappedException extends Exception {

	/**
	 * The message and cause are both taken from the wrapped throwable.
	 */
	public WrappedException(Throwable throwable)
	{
		super(throwable);
	}
}
