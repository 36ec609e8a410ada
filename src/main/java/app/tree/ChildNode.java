package app.tree;

/**
 * An object that keeps a link to its parent node.
 */
public interface ChildNode {
    /**
     * Updates the link to the parent node (back-link)
     *
     * @param parentLink    A reference of the parent node.
     */
    void setParent(Node2 parentLink);
    /**
     * Retrieves the link to the parent node (back-link)
     *
     * @return  A reference of the parent node.
     */
    Node2 getParent();
}
