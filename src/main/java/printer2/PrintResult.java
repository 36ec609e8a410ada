/*
 * Plain holder pairing a printer status with a print record, both unset until assigned.
 */
package printer2;

public class PrintResult {
    public PrinterStatus status;
    public PrintRecord record;
}
