/*
 * Plain holder of a code and its description, constructible only inside this package.
 */
package app.invoice2;

public class CodePair {
	public String code;
	public String description;

	CodePair(String code, String description) {
		this.code = code;
		this.description = description;
	}
}
