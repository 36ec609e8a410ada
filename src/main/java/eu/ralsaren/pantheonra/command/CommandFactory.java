/*
 * Lazily created singleton that builds a new command object for each request by reflectively
 * instantiating the class that Router maps to the given type.
 */
package eu.ralsaren.pantheonra.command;

public class CommandFactory {
    private static CommandFactory _instance;

    private CommandFactory() {
    }

    protected static CommandFactory getInstance() {
        if (_instance == null) {
            _instance = new CommandFactory();
        }

        return _instance;
    }

    protected Icommand getCommand(CommandType type) throws InstantiationException, IllegalAccessException {
        return (Icommand)Router.m.get(type).newInstance();
    }
}
