/*
 * Generic holder pairing a call's result or exception with a tag and method name.
 */
package eu.ralsaren.webservice.moneta;

public class OperationResult<T> {
	public Exception Exception;
	public Object Tag;
	public T Result;
	public String MethodName;
}
