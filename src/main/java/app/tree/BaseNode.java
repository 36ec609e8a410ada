/*
 * Abstract node that adds nothing to StreamBackedNode; subclasses must still implement openStream.
 */
package app.tree;

public abstract class BaseNode extends StreamBackedNode {
    protected BaseNode() {
        super();
    }
}
