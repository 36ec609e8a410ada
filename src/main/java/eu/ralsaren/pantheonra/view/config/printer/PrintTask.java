/*
 * Prints a report on a background thread and shows the outcome in a status TextView on the main
 * thread. execute flushes the printer and prints with the drawer open option. It then posts a UI
 * update that sets text, colour and icon for success or failure, followed by the optional
 * completion callback. Context and view are held weakly, so if either is gone by then, both the
 * update and the callback are skipped.
 */
package eu.ralsaren.pantheonra.view.config.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.ReportBuilder;
import error.AppException;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintTask {

    /**
     * A single thread, so repeated execute calls on one task print one after another in submission
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final WeakReference<Context> contextRef;
    private final WeakReference<TextView> statusViewRef;
    private final ReportBuilder reportBuilder;
    private final PrintController printController;
    private final Runnable onComplete;

    public PrintTask(Context context, TextView statusView, ReportBuilder reportBuilder, PrintController printController, Runnable onComplete) {
        this.contextRef = new WeakReference<>(context);
        this.statusViewRef = new WeakReference<>(statusView);
        this.reportBuilder = reportBuilder;
        this.printController = printController;
        this.onComplete = onComplete;
    }

    public void execute() {
        executor.execute(() -> {
            // Only PrinterException turns into a failure message; other exceptions are not caught
            // here, so no UI update is posted for them.
            AppException err = null;
            try {
                printController.flushPrinter();
                printController.printReport(reportBuilder, DrawerOpenOption.OPEN);
            } catch (PrinterException printerError) {
                err = printerError;
            }
            // Copied into an effectively final variable so the main-thread lambda can capture it.
            AppException finalErr = err;
            mainHandler.post(() -> {
                Context ctx = contextRef.get();
                TextView statusView = statusViewRef.get();
                // Returning here also skips onComplete, not just the view update.
                if (ctx == null || statusView == null) return;

                if (finalErr == null) {
                    statusView.setTextColor(ContextCompat.getColor(ctx, R.color.black));
                    statusView.setText(R.string.label_print_successful);
                    statusView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                } else {
                    statusView.setTextColor(ContextCompat.getColor(ctx, R.color.red));
                    // The error's localized message is formatted into the prefix string resource.
                    statusView.setText(ctx.getString(R.string.label_print_unsuccessful_prefix, finalErr.getLocalizedMessage()));
                    statusView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
                }

                if (onComplete != null) onComplete.run();
            });
        });
    }

    public void shutdown() {
        // shutdownNow interrupts the worker thread and drops queued jobs; execute calls after this
        // are rejected by the executor.
        executor.shutdownNow();
    }
}
