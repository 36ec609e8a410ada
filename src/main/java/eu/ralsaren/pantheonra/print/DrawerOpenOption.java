/*
 * Three drawer options, OPEN, SKIP and NO_TEXT_ONLY_DRAWER, with no attached data.
 */
package eu.ralsaren.pantheonra.print;

public enum DrawerOpenOption {
    OPEN, SKIP, NO_TEXT_ONLY_DRAWER

}
