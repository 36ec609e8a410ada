package resources.ids;

import eu.ralsaren.pantheonra.R;

/**
 * Helper class to retrieve the layout resources managed by the Android build tools.
 * Resource ID numbers can be changed between builds, do not store the ID as persistent variable.
 */
public final class LayoutIds
{
    public static final int layoutId = R.layout.main;
}
