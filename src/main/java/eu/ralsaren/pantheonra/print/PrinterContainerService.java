/*
 * Keeps one process-wide PrinterDecorator in a static volatile field that other code sets and
 * reads through the static accessors; when this unbound service is destroyed it closes the wrapped
 * printer's connection and clears the field, so getPrinter returns null until setPrinter runs
 * again.
 */
package eu.ralsaren.pantheonra.print;


import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PrinterContainerService extends Service {
    private static volatile PrinterDecorator printer;

    public static PrinterDecorator getPrinter() {
        return printer;
    }

    public static void setPrinter(PrinterDecorator newPrinter) {
        printer = newPrinter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(printer!=null) {
            printer.printer.closeConnection();
            printer = null;
        }
    }
}
