package eu.ralsaren.pantheonra;

import app.enums.OperatorSettings;
import error.AppException;


/**
 * Exception carrying an optional string-resource id. The id is 0 when the error is built from a
 * plain message. It extends the canonical AppException, so code that handles AppException also
 * handles the eu line's errors.
 */
public class PantheonError extends AppException {
	private static final long serialVersionUID = -3562188718695010238L;

	protected int id;

	public PantheonError(String message) {
		super(message);
		this.id = 0;
	}

	/**
	 * The resource-id constructors resolve the text through the application context at
	 * construction time, so that context must already exist.
	 */
	public PantheonError(int id) {
		super(PantheonRAApplication.getContext().getResources().getString(id));
		this.id = id;
	}

	public PantheonError(int id, Object... arguments) {
		super(PantheonRAApplication.getContext().getResources().getString(id, arguments));
		this.id = id;
	}

	public PantheonError(String message, Throwable throwable) {
		super(message, throwable);
		this.id = 0;
	}

	public PantheonError(int id, Throwable throwable) {
		super(PantheonRAApplication.getContext().getResources().getString(id), throwable);
		this.id = id;
	}

	public PantheonError(int id, Throwable throwable, Object... arguments) {
		super(PantheonRAApplication.getContext().getResources().getString(id, arguments), throwable);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public int getErrorCode() {
		return id;
	}

	@Override
	public String toString() {
		// The Telekom Slovenija variant keeps the default Throwable format. Other variants use the
		// application id as the prefix instead of the class name.
		if (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_SLOVENIA) {
			return super.toString();
		}
		String TEXT = BuildConfig.APPLICATION_ID;
		String message = getLocalizedMessage();
		return (message != null) ?
				TEXT + ": " + message :
				TEXT;
	}
}
