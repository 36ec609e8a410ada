/*
 * Empty class in the chain that only extends AbstractTextBase.
 */
package util.text;

class TextLevelA extends AbstractTextBase {

}
