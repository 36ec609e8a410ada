package resources;

import eu.ralsaren.pantheonra.R;

/**
 * Helper class to retrieve the string resources managed by the Android build tools.
 * Resource ID numbers can be changed between builds, do not store the ID as persistent variable.
 */
public final class StringResourceIds
{
    public static final int titleResourceId = R.string.my_title_str;
}
