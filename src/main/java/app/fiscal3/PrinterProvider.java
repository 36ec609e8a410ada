/*
 * Chooses the fiscal printer driver for the configured country and caches it. getPrinter reuses
 * the handler held by FiscalizationPrinterContainerService, or builds one when none is held:
 * Serbia defaults to Galeb, Kosovo to Mirivo, and a valid model id from settings overrides the
 * default. Every country gets its result stored back as the handler, and countries other than
 * Serbia and Kosovo get null. resetPrinter clears the stored handler, so the next getPrinter
 * builds a new driver.
 */
package app.fiscal3;

import app.enums.Country;
import app.settings.AppSettings;

import eu.ralsaren.pantheonra.print.FiscalizationPrinterContainerService;

import java.util.ArrayList;

public class PrinterProvider {

	/**
	 * The country is read once, when the provider is built; a later settings change needs a new
	 * provider.
	 */
	Country country = AppSettings.getCountry();

	private FiscalPrinter createPrinter(PrinterType defaultPrinterType) {
		// An unknown model id makes fromCode return null, which keeps the caller's default.
		PrinterType printerType = PrinterType.fromCode(AppSettings.getFiscalPrinterModelId());

		if (printerType != null) {
			defaultPrinterType = printerType;
		}

		if (PrinterType.GALEB.equals(defaultPrinterType)) {
			return new RsFiscalPrinter(AppSettings.isCompanyVat());
		}

		if (PrinterType.HCP.equals(defaultPrinterType)) {
			return new RsFiscalPrinterV2(AppSettings.isCompanyVat());
		}

		if (PrinterType.MIRIVO.equals(defaultPrinterType)) {
			return new RksFiscalPrinter(AppSettings.isCompanyVat());
		}

		return new RsFiscalPrinter(AppSettings.isCompanyVat());
	}

	public ArrayList<PrinterType> getSupportedTypes() {
		ArrayList<PrinterType> types = new ArrayList<>();
		// Croatia and Slovenia yield an empty list, while any country not named here yields null,
		// so callers must handle both results.
		switch (country) {
		case CROATIA:
		case SLOVENIA: {
			break;
		}
		case SERBIA: {
			types.add(PrinterType.GALEB);
			types.add(PrinterType.HCP);
			break;
		}
		case KOSOVO: {
			types.add(PrinterType.MIRIVO);
			break;
		}
		default: {
			return null;
		}
		}

		return types;
	}

	public FiscalPrinter getPrinter() {
		FiscalPrinter printer = FiscalizationPrinterContainerService.getHandler();
		switch (country) {
		case SERBIA: {
			// Default printer
			if (null == printer) {
				printer = createPrinter(PrinterType.GALEB);
			}
			break;
		}
		case KOSOVO: {
			// Default printer
			if (null == printer) {
				printer = createPrinter(PrinterType.MIRIVO);
			}
			break;
		}
		default: {
			// For other countries any cached handler is replaced by null.
			printer = null;
			break;
		}
		}

		FiscalizationPrinterContainerService.setHandler(printer);
		return printer;
	}

	public void resetPrinter() {
		FiscalizationPrinterContainerService.setHandler(null);
	}

}
