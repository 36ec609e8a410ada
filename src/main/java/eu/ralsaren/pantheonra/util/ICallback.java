/*
 * Callback that reports whether an operation succeeded, with an integer code.
 */
package eu.ralsaren.pantheonra.util;

public interface ICallback
{
	void callback(boolean success, int code);
}
