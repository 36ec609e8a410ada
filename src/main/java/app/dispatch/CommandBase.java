package app.dispatch;

import model.Element;

import internal.ConstructorMarker;

public abstract class CommandBase extends Element {
    /**
     * Private, so subclasses can only construct through the marker-taking overload.
     */
    private CommandBase() {
        super();
    }

    // Synthetic-style constructor that delegates to the private one.
    public CommandBase(ConstructorMarker constructorMarker) {
        this();
    }
}
