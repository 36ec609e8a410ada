/*
 * Groups a posprinting Printer with its interface, printer type, address and port, plus a
 * connection flag that the constructor leaves false. Every field is public and mutable, so callers
 * read and update them directly.
 */
package eu.ralsaren.pantheonra.print;

import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.posprinting.Printer;

/**
 * Anything connected to a given printer
 */
@SuppressWarnings("unused")
public class PrinterDecorator {
    public Printer printer;
    public PrinterInterface printerInterface;
    public PrinterType printerType;
    /**
     * Not set by the constructor, so it starts false until a caller sets it.
     */
    public boolean connectionWasEstablished;
    public String address;
    public Long port;

    public PrinterDecorator(
            Printer printer,
            PrinterInterface printerInterface,
            PrinterType printerType,
            String address,
            Long port
    ) {
        this.printer = printer;
        this.printerInterface = printerInterface;
        this.printerType = printerType;
        this.address = address;
        this.port = port;
    }
}
