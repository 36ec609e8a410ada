/*
 * Tree node contract for a parent setter, parent link, child list and name.
 */
package app.tree;

public interface Node2 {
    void setParent(Node2 parent);
    ChildNode getParentLink();

    void setChildren(NodeList2 children);
    NodeList2 getChildren();

    String getName();
}
