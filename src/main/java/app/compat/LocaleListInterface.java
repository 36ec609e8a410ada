/*
 * Indexed locale access plus the underlying platform list object.
 */
package app.compat;

import java.util.Locale;

interface LocaleListInterface {
    Object unwrap();

    Locale get(int index);
}
