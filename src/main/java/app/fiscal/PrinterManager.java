/*
 * Picks the fiscal printer models and driver for the configured country. getSupportedModels lists
 * the models for each country. getPrinter reuses the printer held by
 * FiscalizationPrinterContainerService or builds one with resolvePrinter, then stores the result
 * back; releasePrinter clears it.
 */
package app.fiscal;

import eu.ralsaren.pantheonra.print.FiscalizationPrinterContainerService;

import java.util.ArrayList;

import app.config.AppSettings;
import app.enums.Country;

public class PrinterManager {
    /**
     * Read once when the manager is created, so a later country change is not seen by this
     * instance.
     */
    Country country = AppSettings.getCountry();

    public ArrayList<PrinterModel> getSupportedModels() {
        ArrayList<PrinterModel> models = new ArrayList<>();

        // Croatia and Slovenia give an empty list, but a country with no case gives null.
        switch (country) {
            case CROATIA:
            case SLOVENIA:
                break;
            case SERBIA:
                models.add(PrinterModel.GALEB);
                models.add(PrinterModel.HCP);
                break;
            case KOSOVO:
                models.add(PrinterModel.MIRIVO);
                break;
            default:
                return null;
        }

        return models;
    }

    public FiscalPrinter getPrinter() {
        FiscalPrinter printer = FiscalizationPrinterContainerService.getPrinter();

        switch (country) {
            case SERBIA: {
                if (printer == null) {
                    printer = resolvePrinter(PrinterModel.GALEB);
                }
                break;
            }
            case KOSOVO: {
                if (printer == null) {
                    printer = resolvePrinter(PrinterModel.MIRIVO);
                }
                break;
            }
            default: {
                // Any other country drops a held printer, and null is then stored.
                printer = null;
                break;
            }
        }

        FiscalizationPrinterContainerService.setPrinter(printer);

        return printer;
    }

    public void releasePrinter() {
        FiscalizationPrinterContainerService.setPrinter(null);
    }

    private FiscalPrinter resolvePrinter(PrinterModel defaultModel) {
        PrinterModel configuredModel = PrinterModel.fromCode(
                AppSettings.getFiscalPrinterModelId());
        // fromCode returns null for ids other than 1 to 3; such ids fall back to the country
        // default, for example GALEB in Serbia.
        PrinterModel model = configuredModel != null ? configuredModel : defaultModel;

        if (PrinterModel.GALEB.equals(model)) {
            return new RsLegacyPrinter(AppSettings.isCompanyVat());
        }
        if (PrinterModel.HCP.equals(model)) {
            return new RsPrinter(AppSettings.isCompanyVat());
        }
        if (PrinterModel.MIRIVO.equals(model)) {
            return new RksPrinter(AppSettings.isCompanyVat());
        }
        return new RsLegacyPrinter(AppSettings.isCompanyVat());
    }
}
