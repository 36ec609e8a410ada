/*
 * Holder carrying a single PrintJobInfo.
 */
package app.printer4;

public class PrintResult {
    public PrintJobInfo info;
}
