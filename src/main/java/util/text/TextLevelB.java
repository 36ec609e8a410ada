/*
 * Empty class that only extends TextLevelA; CharSeqUtils extends it.
 */
package util.text;

class TextLevelB extends TextLevelA {

}
