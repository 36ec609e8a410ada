/*
 * Keys that Router maps to the command classes it instantiates.
 */
package eu.ralsaren.pantheonra.command;

public enum CommandType {
    MAKE_INVOICE,
    REVERT_INVOICE,
}
