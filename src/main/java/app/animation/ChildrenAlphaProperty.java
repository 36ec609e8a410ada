/*
 * Lets an animator fade all children of a ViewGroup as one value. The value is stored in a view
 * tag, so get returns what set last wrote, and set copies it onto the alpha of each child present
 * at that moment.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import app.ids.ViewIds2;

/**
 * Group alpha property. Allows to animate alpha on a ViewGroup.
 */
public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {

    /** Animation property shorthand. */
    public static final Property<ViewGroup, Float> alphaProperty = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public Float get(ViewGroup object) {
        // No tag means set has never run on this group, so full opacity (1) is reported.
        Float tag = (Float) object.getTag(ViewIds2.childrenAlphaTag);
        if (tag != null) {
            return tag;
        } else {
            return 1f;
        }
    }

    @Override
    public void set(ViewGroup object, Float value) {
        float alpha = value;
        object.setTag(ViewIds2.childrenAlphaTag, Float.valueOf(alpha));
        int childCount = object.getChildCount();
        // Children added later keep their own alpha until the next set.
        for (int i = 0; i < childCount; ++i) {
            object.getChildAt(i).setAlpha(alpha);
        }
    }
}
