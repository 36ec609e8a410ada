/*
 * Keeps one process-wide fiscal printer in a static volatile field that other code sets and reads
 * through the static accessors; the service binds nothing and only acts when destroyed, when it
 * calls reset on the held printer but leaves the field set.
 */
package eu.ralsaren.pantheonra.print;

import app.fiscal.FiscalPrinter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FiscalizationPrinterContainerService extends Service {
    private static volatile FiscalPrinter printer;

    public static FiscalPrinter getPrinter() {
        return printer;
    }

    public static void setPrinter(FiscalPrinter newPrinter) {
        printer = newPrinter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if(printer!=null) {
            printer.reset();
        }
        super.onDestroy();
    }
}
