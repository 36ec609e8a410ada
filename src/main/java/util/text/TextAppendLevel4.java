/*
 * Empty class in the append chain that only extends TextAppendLevel3.
 */
package util.text;

class TextAppendLevel4 extends TextAppendLevel3 {

}
