/*
 * A PrintError subtype whose constructor passes its message upward.
 */
package app.printer5;

public class CommandException extends PrintError {

    public CommandException(String msg) {
        super(msg);
    }

}
