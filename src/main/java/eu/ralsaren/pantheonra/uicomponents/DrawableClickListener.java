/*
 * Callback that reports a click together with which of four drawable positions was its target.
 */
package eu.ralsaren.pantheonra.uicomponents;

public interface DrawableClickListener {
    public static enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT };
    public void onClick(DrawablePosition target);
}
