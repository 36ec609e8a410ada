/*
 * Empty class that only inherits the append helper from CharSequenceAppender.
 */
package util.text;

class TextAppendBase extends CharSequenceAppender {
}
