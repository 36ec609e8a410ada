/*
 * Languages from which downloadProduct picks the item name it reads from the printer.
 */
package eu.ralsaren.datecsprinter;

public enum Language {
    EN,
    AL,
    SR
}
