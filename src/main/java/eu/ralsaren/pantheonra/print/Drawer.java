package eu.ralsaren.pantheonra.print;

/**
 * The usage of drawer command during printing the receipt
 *
 *         SKIP: skip the drawer command because we have it in text already
 *         OPEN: send open drawer only command
 *         NO_TEXT_ONLY_DRAWER: send receipt parts with everything apart from main tranman text, and send open drawer within
 */
public enum Drawer {
    OPEN,
    SKIP,
    NO_TEXT_ONLY_DRAWER,
}
