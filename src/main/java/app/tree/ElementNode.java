package app.tree;

import java.util.List;

/**
 * A child node that holds a list of nodes.
 */
public interface ElementNode extends ChildNode {
    /**
     * Retrieves the associated prefix string.
     *
     * @return  The prefix string.
     */
    String getPrefix();

    /**
     * Returns the local name.
     *
     * @return  The local name.
     */
    String getLocalName();

    /**
     * Returns the child nodes.
     *
     * @return  The list of child nodes.
     */
    List<Node2> getChildNodes();
}
