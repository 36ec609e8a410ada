/*
 * Empty class in the append chain; NumberParser extends it.
 */
package util.text;

class TextAppendLevel5 extends TextAppendLevel4 {

}
