/*
 * Holds one MIME header as a name and a value, fixed at construction and only read afterward.
 */
package app.soap;

public class MimeHeader {
	public MimeHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
	private String name;
	private String value;
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
}
