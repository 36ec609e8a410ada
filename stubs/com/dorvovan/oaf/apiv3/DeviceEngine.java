/*
 * Stand-in for the Dorvovan POS terminal SDK com.dorvovan.oaf.apiv3 (vendor SDK, not served by any registry):
 * DeviceEngine, gives access to the built-in printer and scanner (here: none attached).
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;

public class DeviceEngine {
    private final Printer printer = new Printer();
    private final Scanner scanner = new Scanner();

    DeviceEngine() {
    }

    public Printer getPrinter() {
        return printer;
    }

    public Scanner getScanner() {
        return scanner;
    }
}
