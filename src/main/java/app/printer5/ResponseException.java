/*
 * A PrintError subtype that Response.parse uses for unusable response bytes.
 */
package app.printer5;

public class ResponseException extends PrintError {

    public ResponseException(String msg) {
        super(msg);
    }

}
