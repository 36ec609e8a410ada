/*
 * Application exception whose message is either given directly or looked up as an Android string
 * resource through the application context, optionally formatted with arguments. Constructors
 * taking a resource id also keep that id as the error code, while the string-message ones leave it
 * at 0.
 */
package error;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import app.enums.OperatorSettings;

public class AppException extends Exception {

    protected int errorCode = 0;

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // For one operator setting the standard Throwable form is kept. Otherwise the class name
        // is replaced by a fixed prefix, and the bare prefix is returned when there is no message.
        if (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_SLOVENIA) {
            return super.toString();
        }
        String message = getLocalizedMessage();
        return (message != null) ? "com.example.app: " + message : "com.example.app";
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(int errorMessageCode) {
        // A resource id that does not exist makes getString throw Resources.NotFoundException
        // before this exception is even constructed.
        super(PantheonRAApplication.getContext().getResources().getString(errorMessageCode));
        this.errorCode = errorMessageCode;
    }

    public AppException(int errorMessageCode, Object... args) {
        super(PantheonRAApplication.getContext().getResources().getString(errorMessageCode, args));
        this.errorCode = errorMessageCode;
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(int errorMessageCode, Throwable cause) {
        super(PantheonRAApplication.getContext().getResources().getString(errorMessageCode), cause);
        this.errorCode = errorMessageCode;
    }

    public AppException(int errorMessageCode, Throwable cause, Object... args) {
        super(PantheonRAApplication.getContext().getResources().getString(errorMessageCode, args), cause);
        this.errorCode = errorMessageCode;
    }
}
