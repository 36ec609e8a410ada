/*
 * Holds one printer reply as a set of status flags plus the unparsed text, and renders both as
 * text through toString.
 */
package eu.ralsaren.galebprinter.model;

import eu.ralsaren.galebprinter.printer.PrinterStatus;

import java.util.HashSet;

public class GalebResponse {

    /**
     * Flagi reprezentujace stan drukarki
     */
    public HashSet<PrinterStatus> statusList;

    /**
     * Niesparsowana odpowiedz drukarki
     */
    public String rawResponse;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Printer Status: ");
        // Each null field prints a placeholder instead of throwing; HashSet iteration makes the
        // flag order unspecified.
        if (statusList != null) {
            for (PrinterStatus status : statusList) {
                sb.append(status.name()).append(" ");
            }
        } else {
            sb.append("no status");
        }
        sb.append("\n").append("Response: ");

        if (rawResponse != null) {
            sb.append(rawResponse);
        } else {
            sb.append("null");
        }
        return sb.toString();
    }


}
