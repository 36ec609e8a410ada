package app.printer8;

/**
 * A printer settings structure that must be set up for expected printing to work
 * with plain (raw text) commands.
 *
 */
public class TextFormat
{
    /**
     * With wrapWithCommands set, initialize emits startCommand then endCommand; otherwise it emits
     * startCommand alone.
     */
    public boolean wrapWithCommands;
    public String startCommand;
    public String endCommand;

    public TextFormat()
    {
        this.wrapWithCommands = true;
        this.startCommand = "";
        this.endCommand = "";
    }
}
