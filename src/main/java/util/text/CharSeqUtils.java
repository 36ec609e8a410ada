/*
 * Public class that only inherits from the TextLevelB chain.
 */
package util.text;

public final class CharSeqUtils extends TextLevelB {

}
