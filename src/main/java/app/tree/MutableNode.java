package app.tree;

/**
 * A node that is also a child node.
 */
public interface MutableNode extends Node2, ChildNode {
}
