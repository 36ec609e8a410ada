/*
 * Carries a set of printer statuses and the raw response bytes, and toString renders both as two
 * lines of readable text.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import eu.ralsaren.hcpprinterp2ds.printer.PrinterStatus;

import java.util.HashSet;

public class HcpResponse {

    public HashSet<PrinterStatus> statusList;
    public byte rawResponse[];

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Printer Status: ");
        if (statusList != null) {
            // HashSet iteration order is unspecified, so the status names may print in any order.
            for (PrinterStatus status : statusList) {
                sb.append(status.name()).append(" ");
            }
        } else {
            sb.append("no status");
        }
        sb.append("\n");
        sb.append("Response: ");
        if (rawResponse != null) {
            // Arrays.toString prints signed byte values, so a byte of 0xFF shows as -1.
            sb.append(java.util.Arrays.toString(rawResponse));
        } else {
            sb.append("null");
        }
        return sb.toString();
    }

}
