/*
 * Holds a set of status flags and the raw response text and renders both as two labelled lines.
 */
package printer2;

import java.util.HashSet;

import printing.PrinterStatusFlag;

public class PrinterStatus {
    public HashSet<PrinterStatusFlag> statuses;
    public String response;

    @Override
    public String toString() {
        // Flags appear in HashSet iteration order, which is unspecified, each followed by a space;
        // an empty set prints nothing after the label, a null set prints no status.
        StringBuilder b = new StringBuilder("Printer Status: ");

        if (statuses != null) {
            for (PrinterStatusFlag flag : statuses) {
                b.append(flag.name());
                b.append(" ");
            }
        } else {
            b.append("no status");
        }

        b.append("\n");

        b.append("Response: ");
        if (response != null) {
            b.append(response);
        } else {
            b.append("null");
        }

        return b.toString();
    }
}
