/*
 * Builds the printer's 9-slot tax-rate table from the stored taxes and uploads it as a Runnable,
 * posting itself on the default EventBus for progress and for the final success or exception.
 * Slots follow the fixed order A, G, D, DZ, E, ZZ, I, J, K. Any slot with no matching tax is sent
 * as 0.
 */
package eu.ralsaren.pantheonra.view.config.rsprinter;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.fiscalization.FiscalizationPrinterException;
import eu.ralsaren.pantheonra.fiscalization.IFiscalizationPrinter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UploadTaxes implements Runnable {
    IFiscalizationPrinter printer;
    public boolean success;
    public Exception exception;
    public String message;

    public UploadTaxes(IFiscalizationPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void run() {
        try {
            EventBus e = EventBus.getDefault();
            message = "Getting taxes";
            e.post(this);

            // Every slot starts at 0, so the printer always receives 9 values. Sharing one
            // BigDecimal instance is harmless because BigDecimal is immutable.
            BigDecimal[] rsTaxes = new BigDecimal[9];
            Arrays.fill(rsTaxes, new BigDecimal(0));
            List<Tax> taxes = Tax.query();
            for (Tax tax : taxes) {
                // Taxes without an RS type are left out of the table.
                if (tax.getRSTaxType() == null) continue;
                // Maps each type to its slot. Example: a tax typed E goes to index 4, and with
                // only A and E taxes defined, indexes 1–3 and 5–8 stay 0. If two taxes share a
                // type, the one later in Tax.query() order wins.
                switch (tax.getRSTaxType()) {
                    case A:
                        rsTaxes[0] = tax.factor;
                        break;
                    case G:
                        rsTaxes[1] = tax.factor;
                        break;
                    case D:
                        rsTaxes[2] = tax.factor;
                        break;
                    case DZ:
                        rsTaxes[3] = tax.factor;
                        break;
                    case E:
                        rsTaxes[4] = tax.factor;
                        break;
                    case ZZ:
                        rsTaxes[5] = tax.factor;
                        break;
                    case I:
                        rsTaxes[6] = tax.factor;
                        break;
                    case J:
                        rsTaxes[7] = tax.factor;
                        break;
                    case K:
                        rsTaxes[8] = tax.factor;
                        break;
                }
            }
            try {
                message = "Uploading taxes to printer";
                e.post(this);

                printer.uploadTaxes(rsTaxes);

                message = null;
                success = true;
                e.post(this);
            } catch (FiscalizationPrinterException e1) {
                // Rethrows the upload failure wrapped with a "Error uploading taxes to printer"
                // prefix.
                throw new FiscalizationPrinterException("Error uploading taxes to printer: ", e1);

            }
        } catch (PantheonError ex) {
            // No printer or printer error
            postException(ex);
        }
    }

    private void postException(Exception e) {
        success = false;
        message = null;
        exception = e;
        EventBus.getDefault().post(this);
    }

    private String getString(int resourceId) {
        return PantheonRAApplication.getContext().getString(resourceId);
    }
}
