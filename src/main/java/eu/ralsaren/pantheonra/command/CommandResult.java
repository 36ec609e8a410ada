/*
 * Immutable result handed to an IcommandResponder: the command type, whether it succeeded, and an
 * untyped data payload that the receiver must cast.
 */
package eu.ralsaren.pantheonra.command;

public class CommandResult {
    private boolean success;
    private Object data;
    private CommandType type;

    public CommandResult(CommandType type, boolean success, Object data) {
        this.success = success;
        this.data = data;
        this.type = type;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public Object getData() {
        return this.data;
    }

    public CommandType getType() {
        return this.type;
    }
}
