/*
 * Static entry points that forward the suspended marker, coroutine creation and interception to
 * CoroutinesBase and Address, adding no logic or checks of their own.
 */
package app.coroutines;

import app.continuation.ReportPrinter;
import app.core.BusinessPremises;

import app.functional.BinaryFunction;

public final class CoroutinesKt extends CoroutinesBase {
    public static Object getCoroutineSuspended() {
        return CoroutinesBase.getCoroutineSuspended();
    }

    /**
     * Returns whatever Address.createCoroutine builds from the function, receiver and printer,
     * without changing it.
     */
    public static <R, T> ReportPrinter<BusinessPremises> createCoroutine(BinaryFunction<? super R, ? super ReportPrinter<? super T>, ? extends Object> binaryFunction, R receiver, ReportPrinter<? super T> reportPrinter) {
        return Address.createCoroutine(binaryFunction, receiver, reportPrinter);
    }

    public static <T> ReportPrinter<T> intercept(ReportPrinter<? super T> reportPrinter) {
        return Address.intercept(reportPrinter);
    }
}
