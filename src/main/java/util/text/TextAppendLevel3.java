/*
 * Empty class in the append chain that only extends TextAppendLevel2.
 */
package util.text;

class TextAppendLevel3 extends TextAppendLevel2 {

}
