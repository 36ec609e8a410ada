/*
 * Chooses and caches the fiscal printer for the configured country, keeping the shared instance in
 * FiscalizationPrinterContainerService. getFiscalizationPrinterInstance reuses the cached printer
 * for Serbia and Kosovo and builds one from the saved model id when none is cached. For any other
 * country it clears the cache. getAvailablePrinterTypes lists the models offered per country, and
 * resetPrinterCache makes the next lookup build a new printer.
 */
package eu.ralsaren.pantheonra.fiscalization;

import app.config.AppSettings;
import app.enums.Country;
import eu.ralsaren.pantheonra.print.FiscalizationPrinterContainerService;

import java.util.ArrayList;

public class FiscalizationPrinterFactory {

	/**
	 * Read once when the factory is created, so a later country change needs a new factory.
	 */
	Country country = AppSettings.getCountry();

	public IFiscalizationPrinter getFiscalizationPrinterInstance() {

		IFiscalizationPrinter printer = FiscalizationPrinterContainerService.getPrinter();

		switch (country) {
			case CROATIA:
			case SLOVENIA:
				printer = null;
				break;
			case SERBIA:
				if (printer == null) {
					printer = constructNewFiscalPrinter(FiscalizationPrinterType.galeb);
				}

				break;
			case KOSOVO:
				if (printer == null) {
					printer = constructNewFiscalPrinter(FiscalizationPrinterType.mirivo);
				}
				break;
			default:
				printer = null;
		}

		// Runs on every branch, so Croatia, Slovenia and other countries also wipe any cached
		// printer.
		FiscalizationPrinterContainerService.setPrinter(printer);
		return printer;
	}

	private IFiscalizationPrinter constructNewFiscalPrinter(FiscalizationPrinterType defaultType) {
		// An unknown model id falls back to the country default, galeb for Serbia and mirivo for
		// Kosovo.
		FiscalizationPrinterType type = FiscalizationPrinterType.GetFromId(AppSettings.getFiscalPrinterModelId());
		if (type == null) {
			type = defaultType;
		}

		if (FiscalizationPrinterType.galeb.equals(type)) {
			return new RSFiscalizationPrinter(AppSettings.isCompanyVat());
		} else if (FiscalizationPrinterType.hcp.equals(type)) {
			return new RSHCPFiscalizationPrinter(AppSettings.isCompanyVat());
		} else if (FiscalizationPrinterType.mirivo.equals(type)) {
			return new RKSFiscalizationPrinter(AppSettings.isCompanyVat());
		}else {
			return new RSFiscalizationPrinter(AppSettings.isCompanyVat());
		}
	}

	/**
	 * Croatia and Slovenia yield an empty list, but a country outside the four yields null, so
	 * callers must handle both.
	 */
	public ArrayList<FiscalizationPrinterType> getAvailablePrinterTypes() {
		ArrayList<FiscalizationPrinterType> result = new ArrayList<>();
		switch (country) {
			case CROATIA:
				break;
			case SLOVENIA:
				break;
			case SERBIA:
				result.add(FiscalizationPrinterType.galeb);
				result.add(FiscalizationPrinterType.hcp);
				break;
			case KOSOVO:
				result.add(FiscalizationPrinterType.mirivo);
				break;
			default:
				return null;
		}
		return result;
	}

	/**
	 * The next Serbia or Kosovo lookup then builds a new printer, picking up a changed model id or
	 * VAT setting.
	 */
	public void resetPrinterCache() {
		FiscalizationPrinterContainerService.setPrinter(null);

	}
}
