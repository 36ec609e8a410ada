/*
 * Binds the cash-register settings form to AppSettings: bind fills every control from the stored
 * settings, and save writes every control back. bind also remembers the activity and root view, so
 * it must run before save. Maths type and decimal places are locked while a cash register is open,
 * and the negative-quantity option is locked while the open register has unpaid non-B invoices.
 * The composed-barcode fields are stored as one JSON string, written by saveConfig and read back
 * by populateForm through CompositeBarcodeInfo. Language spinner positions map to locale codes in
 * both directions, and save recreates the activity only when the chosen locale differs from the
 * current one.
 */
package app.ui.cashregister;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.mode.LicenseType;

import app.enums.BarcodeType;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.Thumbnails;

import app.model.CashRegister;
import app.config.AppSettings;
import app.util.CompositeBarcodeInfo;
import app.util.ViewHelper;

import error.AppException;
import eu.ralsaren.pantheonra.LanguageUtil;

import app.mode.LicenseManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class CashRegisterConfigBinder {

	private Fragment fragment;
	private Activity activity;
	private View rootView;

	/**
	 * Stores the composed barcode fields as one JSON string. populateForm reads the same fields
	 * back through CompositeBarcodeInfo.
	 */
	private void saveConfig(View rootView) {
		CompositeBarcodeInfo composite = new CompositeBarcodeInfo();
		composite.codeType = ViewHelper.getSelectedEnum(rootView, R.id.spinner_type_of_code, BarcodeType.class);
		composite.prefix = ViewHelper.readText(rootView, R.id.prefix_code);
		composite.itemLength = ViewHelper.readText(rootView, R.id.item_length);
		Spinner mySpinner = (Spinner) rootView.findViewById(R.id.qty_or_price_in_embedded_code);
		// The selected item is one of the strings from the supported_qty_or_price array that
		// populateForm loads, and it is stored as given.
		String valType = (String) mySpinner.getSelectedItem();
		composite.quantityOrPrice = valType;
		composite.embeddedLength = ViewHelper.readText(rootView, R.id.length_of_embedded_code);
		composite.decimalPlaces = ViewHelper.readText(rootView, R.id.decimal_places);
		String compositeRaw = composite.toJson().toString();
		AppSettings.setComposedBarCodeSettings(compositeRaw, true);
	}

	private void populateForm(View rootView) {
		Activity activity = this.activity;

		ViewHelper.fillEnumSpinnerInView(rootView, R.id.product_thumbnails, activity,
				Thumbnails.class, AppSettings.getThumbnails());

		ViewHelper.fillEnumSpinnerInView(rootView, R.id.spinnerMathematics, activity, BillingConfigurationType.class,
				AppSettings.getMathematicsType());

		// Offers 2 to 5 decimal places, with the stored setting preselected.
		Integer[] decimals = { 2, 3, 4, 5 };
		ViewHelper.fillSpinnerFromArray(rootView, R.id.spinnerDecimal, activity,
				decimals, AppSettings.getDecimalSetting());

		// While a register is open, changing maths or decimals is blocked and a warning is shown;
		// otherwise both spinners are enabled and the warnings are hidden.
		if (CashRegister.findOpen() != null) {
			ViewHelper.setVisibilityById(rootView, R.id.textMathematicsWarning, View.VISIBLE);
			ViewHelper.setVisibilityById(rootView, R.id.textDecimalWarning, View.VISIBLE);
			ViewHelper.setEnabledById(rootView, R.id.spinnerMathematics, false);
			ViewHelper.setEnabledById(rootView, R.id.spinnerDecimal, false);
		} else {
			ViewHelper.setVisibilityById(rootView, R.id.textMathematicsWarning, View.GONE);
			ViewHelper.setVisibilityById(rootView, R.id.textDecimalWarning, View.GONE);
			ViewHelper.setEnabledById(rootView, R.id.spinnerMathematics, true);
			ViewHelper.setEnabledById(rootView, R.id.spinnerDecimal, true);
		}
		String[] languages = activity.getResources().getStringArray(R.array.supported_languages);

		String language = null;

		Locale locale = LanguageUtil.getLocale(activity);
	
		// Positions 0 to 6 stand for en, sl, hr, de, sr, sq and sr_ME, the same order that save's
		// switch maps back; Serbian with country ME picks 6 and any other Serbian picks 4. A
		// locale not listed here leaves language null.
		if (locale != null) {
			if (locale.getLanguage().equals("en")) {
				language = languages[0];
			} else if (locale.getLanguage().equals("sl")) {
				language = languages[1];
			} else if (locale.getLanguage().equals("hr")) {
				language = languages[2];
			} else if (locale.getLanguage().equals("de")) {
				language = languages[3];
			} else if (locale.getLanguage().equals("sr") && !locale.getCountry().equals("ME")) {
				language = languages[4];
			} else if (locale.getLanguage().equals("sq")) {
				language = languages[5];
			} else if (locale.getLanguage().equals("sr") && locale.getCountry().equals("ME")) {
				language = languages[6];
			}
		}
		ViewHelper.fillSpinnerFromArray(rootView, R.id.spinnerLanguage, activity, languages, language);
		
		try {
			// Without a stored barcode configuration, only the code-type spinner is filled, with
			// no value passed.
			if(AppSettings.getComposedBarCodeSettings()!=null) {
				CompositeBarcodeInfo compositeReadFromJson=new CompositeBarcodeInfo(new JSONObject(AppSettings.getComposedBarCodeSettings()));

				ViewHelper.fillEnumSpinnerInView(rootView, R.id.spinner_type_of_code, activity,
						BarcodeType.class, compositeReadFromJson.codeType);		
				ViewHelper.setTextById(rootView, R.id.prefix_code, compositeReadFromJson.prefix);		
				ViewHelper.setTextById(rootView, R.id.item_length, compositeReadFromJson.itemLength);		

				String[] qtyOrPrice = activity.getResources().getStringArray(R.array.supported_qty_or_price);

				ViewHelper.fillSpinnerFromArray(rootView, R.id.qty_or_price_in_embedded_code, activity,qtyOrPrice, compositeReadFromJson.quantityOrPrice);	
				ViewHelper.setTextById(rootView, R.id.length_of_embedded_code, compositeReadFromJson.embeddedLength);		
				ViewHelper.setTextById(rootView, R.id.decimal_places, compositeReadFromJson.decimalPlaces);	
			}else {
				ViewHelper.fillEnumSpinnerInView(rootView, R.id.spinner_type_of_code, activity,
						BarcodeType.class, null);		
			}
		} catch (AppException e) {
			// the form keeps what was filled so far
		} catch (JSONException e) {
			// the form keeps what was filled so far
		}

	}

	/**
	 * Bind member fields and populate composite pop-up.
	 */
	public void bind(Fragment fragment, View rootView) {
		this.rootView = rootView;
		this.fragment = fragment;
		activity = fragment.getActivity();

		populateForm(rootView);

		CashRegister journal = CashRegister.findOpen();
		// A nonzero count of unpaid non-B invoices on the open register disables the
		// negative-quantity checkbox and shows its info text.
		boolean unpaidInvoices = journal != null && CashRegister.findOpen().countUnpaidNonBInvoices() != 0;
		ViewHelper.setCheckedInView(rootView, R.id.cbNegativeStock, AppSettings.isWarehouseBlockNegative());
		ViewHelper.setCheckedInView(rootView, R.id.cbIndicateNegativeStock, AppSettings.isWarehouseIndicateLow());
		ViewHelper.setCheckedInView(rootView, R.id.cbConsolidatePositions, AppSettings.isConsolidatePosition());
		ViewHelper.setCheckedInView(rootView, R.id.cbNegativeQtyAllowed, AppSettings.isAllowNegativeQty());
		ViewHelper.setCheckedInView(rootView, R.id.allow_price_be_zero, AppSettings.isAllowZeroPrice());
		ViewHelper.setCheckedInView(rootView, R.id.cbShowMostFrequent, AppSettings.isShowMostFrequent());
		ViewHelper.setCheckedInView(rootView, R.id.isVkrEntry, AppSettings.isVkrVisible());
		ViewHelper.setCheckedInView(rootView, R.id.isParagonEntry, AppSettings.isParagonVisible());
		ViewHelper.setEnabledById(rootView, R.id.cbNegativeQtyAllowed, !unpaidInvoices);
		ViewHelper.setVisibilityBool(rootView, R.id.infoNegativeQtyAllowed, unpaidInvoices);
		// The VKR row is shown only for Slovenia and the paragon row only for Croatia or
		// Montenegro, but save writes both checkboxes whatever their visibility.
		ViewHelper.setVisibilityBool(rootView, R.id.layoutVKREntry, AppSettings.getCountry() == Country.SLOVENIA);
		ViewHelper.setVisibilityBool(rootView, R.id.layoutParagonEntry, AppSettings.getCountry() == Country.CROATIA
				|| AppSettings.getCountry() == Country.MONTENEGRO);
		ViewHelper.setCheckedInView(rootView, R.id.input_price_without_tax, AppSettings.isInputPriceWithoutTax());
		ViewHelper.setCheckedInView(rootView, R.id.cbSoftwareBarcode, AppSettings.isSoftwareBarcodeScan());
		ViewHelper.setCheckedInView(rootView, R.id.cbComposedBarcode, AppSettings.isComposedBarcodeScan());

		// The maths layout is always hidden here, yet populateForm still fills its spinner and
		// save still writes its value.
		ViewHelper.setVisibilityById(rootView, R.id.layoutMathematics, View.GONE);

		// The internal-document section appears only with an RC license.
		ViewHelper.setVisibilityById(rootView, R.id.layoutInternalDocument,
				LicenseManager.getLicenseType() == LicenseType.RC ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves pop-up selections to local AppSettings.
	 */
	public void save() {
		AppSettings.setThumbnails(ViewHelper.getSelectedEnum(rootView, R.id.product_thumbnails, Thumbnails.class), true);
		AppSettings.setWarehouseBlockNegative(ViewHelper.isCheckedInView(rootView, R.id.cbNegativeStock), true);
		AppSettings.setWarehouseIndicateLow(ViewHelper.isCheckedInView(rootView, R.id.cbIndicateNegativeStock), true);
		AppSettings.setConsolidatePosition(ViewHelper.isCheckedInView(rootView, R.id.cbConsolidatePositions), true);
		AppSettings.setAllowNegativeQty(ViewHelper.isCheckedInView(rootView, R.id.cbNegativeQtyAllowed), true);
		AppSettings.setAllowZeroPrice(ViewHelper.isCheckedInView(rootView, R.id.allow_price_be_zero), true);
		AppSettings.setShowMostFrequent(ViewHelper.isCheckedInView(rootView, R.id.cbShowMostFrequent), true);
		AppSettings.setVkrVisible(ViewHelper.isCheckedInView(rootView, R.id.isVkrEntry), true);
		AppSettings.setParagonVisible(ViewHelper.isCheckedInView(rootView, R.id.isParagonEntry), true);
		AppSettings.setInputPriceWithoutTax(ViewHelper.isCheckedInView(rootView, R.id.input_price_without_tax), true);
		AppSettings.setSoftwareBarcodeScan(ViewHelper.isCheckedInView(rootView, R.id.cbSoftwareBarcode), true);
		AppSettings.setComposedBarCodeScan(ViewHelper.isCheckedInView(rootView, R.id.cbComposedBarcode), true);
		
		View view=rootView;
		
		if (view != null) {
			AppSettings.setMathematicsType(
					ViewHelper.getSelectedEnum(view, R.id.spinnerMathematics, BillingConfigurationType.class), 
					true);
			Integer decimalValue = ViewHelper.getSelectedItem(view, R.id.spinnerDecimal, Integer.class);
			// With no decimal selection, 0 is stored.
			AppSettings.setDecimalSetting(decimalValue == null ? 0 : decimalValue, true);
		}
		saveConfig(rootView);
		String language = null;
		// Maps spinner positions back to codes in the order populateForm uses; an unknown position
		// falls back to "en".
		switch (((Spinner) rootView.findViewById(R.id.spinnerLanguage)).getSelectedItemPosition()) {
		case 0:
			language = "en";
			break;
		case 1:
			language = "sl";
			break;
		case 2:
			language = "hr";
			break;
		case 3:
			language = "de";
			break;
		case 4:
			language = "sr";
			break;
		case 5:
			language = "sq";
			break;
		case 6:
			language = "sr_ME";
			break;
		default:
			language = "en";
			break;
		}
		Locale currentLocale = LanguageUtil.getLocale(activity);
			// Compares both the language and whether the country is ME; for example, current sr
			// with country RS against a choice of "sr_ME" matches on language but differs on ME,
			// so the locale is changed, while en against "en" changes nothing.
			if (currentLocale == null || !currentLocale.getLanguage().equals(language.split("_")[0])
					|| currentLocale.getCountry().equals("ME") != language.endsWith("_ME")) {
			PantheonRAApplication context = (PantheonRAApplication) PantheonRAApplication.getContext();

			// Only "sr_ME" splits into two parts and yields a language and country locale; every
			// other code sets the language alone.
			String lang_country[] = language.split("_");
			if (lang_country.length > 1) {
				LanguageUtil.setLocale(activity, new Locale(lang_country[0], lang_country[1].toUpperCase()));

			} else
				LanguageUtil.setLocale(activity, new Locale(language));
			LanguageUtil.updateConfig(context, context.getBaseContext().getResources().getConfiguration());

			// Recreating the activity reloads its screens under the new locale.
			activity.recreate();
		}

	}

}
