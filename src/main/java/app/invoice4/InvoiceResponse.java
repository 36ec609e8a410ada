/*
 * Response carrying a jir string; toString appends the inherited header and entries.
 */
package app.invoice4;

public class InvoiceResponse extends ResponseBase {

    public String jir;

    public String toString() {
        return "Invoice Response(" + "jir=" + jir + ", " + super.toString() + ")";
    }
}
