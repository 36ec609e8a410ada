/*
 * Draws output order numbers from NumberCounter's order counter for the device and a business
 * year, labelled with the ORDER document type. Each instance wraps one drawn counter and formats
 * it as a two-digit year, the label and the sequence. For example, year 2025 and value 3 give
 * "25-", the label, then "-3".
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import app.config.AppSettings;
import app.model.DocType;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Broj narudzbe:
 * [GODINA]-[VRSTA DOKUMENTA]-[REDNI BROJ]
 */
public class OrderNumber {
    private NumberCounter counter;
    private SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.US);

    public OrderNumber(long companyId, long deviceId, long value, String prefix, int deviceCode, int year, String counterName) {
        // Builds a number from the given parts without reading or advancing the stored counter.
        counter = new NumberCounter(companyId, deviceId, value, prefix, deviceCode, year, counterName);
    }

    public static OrderNumber getCurrentOrderNumber() throws BillingException {
        int year = AppSettings.getBusinessYear();
        return forYear(year);
    }

    public static OrderNumber forYear(int year) throws BillingException {
        DocType doctype = DocType.findByType(DocTypeType.ORDER);
        // Each call advances the stored order counter, so two calls consume two numbers.
        return new OrderNumber(NumberCounter.nextCounter(year, NumberCounter.COUNTER_ORDER_OUTPUT, doctype.docType));
    }

    public long getCompanyId() {
        return counter.companyId;
    }

    public long getDeviceId() {
        return counter.deviceId;
    }

    public long getValue() {
        return counter.value;
    }

    @Override
    public String toString() {
        return String.valueOf(counter.year % 100) + "-" + counter.counterName + "-" + counter.value;
    }

    private OrderNumber(NumberCounter counter) {
        this.counter = counter;
    }
}
