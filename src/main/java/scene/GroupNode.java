/*
 * Scene node that owns an ordered list of child nodes and renders itself first, then each child in
 * list order. addChild detaches a node from its previous parent through that parent's removeChild
 * before setting itself as parent.
 */
package scene;

import java.util.ArrayList;

import render.RenderContext;

public class GroupNode extends SceneNode {

    public ArrayList<SceneNode> children = new ArrayList<SceneNode>();
    
    
    public void refreshChildren() {
        if (children == null) return;

        // This only recurses into child groups; it changes no node along the way.
        int capacity = children.size();
        for (int i = 0; i < capacity; i++) {
            SceneNode sceneNode = children.get(i);
            if (sceneNode instanceof GroupNode) {
                GroupNode scGroupNode = ((GroupNode) sceneNode);
                scGroupNode.refreshChildren();
            }
        }
    }


    public void removeChild(SceneNode child) {
        children.remove(child);
        // Only the first equal entry is removed. The parent is cleared even when the child was not
        // in the list.
        child.setParent(null);
    }

    public void clearChildren() {
        // Unlike removeChild, this does not call setParent on the removed nodes.
        children.clear();
    }

    @Override
    public void reset() {
        children.clear();
        super.reset();
    }

    @Override
    public void render(RenderContext context) {
        super.render(context);

        int capacity = children.size();
        for (int i = 0; i < capacity; i++) {
            SceneNode sceneNode = children.get(i);
            sceneNode.render(context);
        }

    }

    public void addChild(SceneNode child) {
        // Adding before detaching matters when the old parent is this group: removeChild drops the
        // first, older entry, so re-adding a node moves it to the end. A parent that is not a
        // GroupNode makes the cast throw ClassCastException.
        children.add(child);

        if (child.getParent() != null) {
            GroupNode groupNode = (GroupNode) child.getParent();
            groupNode.removeChild(child);
        }

        child.setParent(this);
    }
}
