/*
 * Pairs a set of printer status errors with a raw response string. toString gives two lines:
 * status names separated by spaces in set iteration order (or "no status" for a null set), then
 * the response or "null".
 */
package app.printer4;

import java.util.HashSet;

import app.printer5.StatusError;

public class PrinterResponse {
    public HashSet<StatusError> statuses;
    public String response;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Printer Status: ");
        if (statuses != null) {
            for (StatusError status : statuses) {
                sb.append(status.name()).append(" ");
            }
        } else {
            sb.append("no status");
        }
        sb.append("\n");
        sb.append("Response: ");
        if (response != null) {
            sb.append(response);
        } else {
            sb.append("null");
        }
        return sb.toString();
    }
}
