/*
 * Three plain constants with no codes, names or lookup map.
 */
package eu.ralsaren.pantheonra.enums;

public enum StornoType {
	NEW_DOCUMENT,
	SAME_DOCUMENT,
	COMBINATION
	;
}
