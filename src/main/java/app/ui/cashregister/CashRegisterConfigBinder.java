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
import app.util.ViewUtils;

import error.AppException;
import eu.ralsaren.pantheonra.LanguageUtil;

import app.mode.LicenseManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the cash register settings form from AppSettings and writes it back. bind() must run
 * before save(), because save() uses the root view and activity stored by bind().
 */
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
		composite.codeType = ViewUtils.getSpinnerEnum(rootView, R.id.spinner_type_of_code, BarcodeType.class);
		composite.prefix = ViewUtils.readNonEmptyTextFromView(rootView, R.id.prefix_code);
		composite.itemLength = ViewUtils.readNonEmptyTextFromView(rootView, R.id.item_length);
		Spinner mySpinner = (Spinner) rootView.findViewById(R.id.qty_or_price_in_embedded_code);
		// The selected label itself is stored, so populateForm can reselect it from the same
		// string array.
		String valType = (String) mySpinner.getSelectedItem();
		composite.quantityOrPrice = valType;
		composite.embeddedLength = ViewUtils.readNonEmptyTextFromView(rootView, R.id.length_of_embedded_code);
		composite.decimalPlaces = ViewUtils.readNonEmptyTextFromView(rootView, R.id.decimal_places);
		String compositeRaw = composite.toJson().toString();
		AppSettings.setComposedBarCodeSettings(compositeRaw, true);
	}

	private void populateForm(View rootView) {
		Activity activity = this.activity;

		ViewUtils.fillSpinnerFromEnumById(rootView, R.id.product_thumbnails, activity,
				Thumbnails.class, AppSettings.getThumbnails());

		ViewUtils.fillSpinnerFromEnumById(rootView, R.id.spinnerMathematics, activity, BillingConfigurationType.class,
				AppSettings.getMathematicsType());

		Integer[] decimals = { 2, 3, 4, 5 };
		ViewUtils.fillSpinnerFromArrayById(rootView, R.id.spinnerDecimal, activity,
				decimals, AppSettings.getDecimalSetting());

		// While a cash journal is open, mathematics and decimal places are locked, and the
		// warnings explain why.
		if (CashRegister.findOpen() != null) {
			ViewUtils.setChildVisibility(rootView, R.id.textMathematicsWarning, View.VISIBLE);
			ViewUtils.setChildVisibility(rootView, R.id.textDecimalWarning, View.VISIBLE);
			ViewUtils.setEnabledById(rootView, R.id.spinnerMathematics, false);
			ViewUtils.setEnabledById(rootView, R.id.spinnerDecimal, false);
		} else {
			ViewUtils.setChildVisibility(rootView, R.id.textMathematicsWarning, View.GONE);
			ViewUtils.setChildVisibility(rootView, R.id.textDecimalWarning, View.GONE);
			ViewUtils.setEnabledById(rootView, R.id.spinnerMathematics, true);
			ViewUtils.setEnabledById(rootView, R.id.spinnerDecimal, true);
		}
		// The indices below must follow the order of supported_languages and match the switch in
		// save().
		String[] languages = activity.getResources().getStringArray(R.array.supported_languages);

		String language = null;

		Locale locale = LanguageUtil.getLocale(activity);
	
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
		// An unrecognised or missing locale leaves language null.
		ViewUtils.fillSpinnerFromArrayById(rootView, R.id.spinnerLanguage, activity, languages, language);
		
		try {
			if(AppSettings.getComposedBarCodeSettings()!=null) {
				CompositeBarcodeInfo compositeReadFromJson=new CompositeBarcodeInfo(new JSONObject(AppSettings.getComposedBarCodeSettings()));

				ViewUtils.fillSpinnerFromEnumById(rootView, R.id.spinner_type_of_code, activity,
						BarcodeType.class, compositeReadFromJson.codeType);		
				ViewUtils.setViewText(rootView, R.id.prefix_code, compositeReadFromJson.prefix);		
				ViewUtils.setViewText(rootView, R.id.item_length, compositeReadFromJson.itemLength);		

				String[] qtyOrPrice = activity.getResources().getStringArray(R.array.supported_qty_or_price);

				ViewUtils.fillSpinnerFromArrayById(rootView, R.id.qty_or_price_in_embedded_code, activity,qtyOrPrice, compositeReadFromJson.quantityOrPrice);	
				ViewUtils.setViewText(rootView, R.id.length_of_embedded_code, compositeReadFromJson.embeddedLength);		
				ViewUtils.setViewText(rootView, R.id.decimal_places, compositeReadFromJson.decimalPlaces);	
			}else {
				// With no stored settings, only the barcode type spinner is filled, and no value
				// is selected.
				ViewUtils.fillSpinnerFromEnumById(rootView, R.id.spinner_type_of_code, activity,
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

		// The spinners and composed barcode fields are filled before the checkboxes.
		populateForm(rootView);

		CashRegister journal = CashRegister.findOpen();
		// The negative quantity option is locked while the open journal has unpaid invoices
		// counted by countUnpaidNonB. The info text is shown in that case.
		boolean unpaidInvoices = journal != null && CashRegister.findOpen().countUnpaidNonBInvoices() != 0;
		ViewUtils.setChecked2(rootView, R.id.cbNegativeStock, AppSettings.isWarehouseBlockNegative());
		ViewUtils.setChecked2(rootView, R.id.cbIndicateNegativeStock, AppSettings.isWarehouseIndicateLow());
		ViewUtils.setChecked2(rootView, R.id.cbConsolidatePositions, AppSettings.isConsolidatePosition());
		ViewUtils.setChecked2(rootView, R.id.cbNegativeQtyAllowed, AppSettings.isAllowNegativeQty());
		ViewUtils.setChecked2(rootView, R.id.allow_price_be_zero, AppSettings.isAllowZeroPrice());
		ViewUtils.setChecked2(rootView, R.id.cbShowMostFrequent, AppSettings.isShowMostFrequent());
		ViewUtils.setChecked2(rootView, R.id.isVkrEntry, AppSettings.isVkrVisible());
		ViewUtils.setChecked2(rootView, R.id.isParagonEntry, AppSettings.isParagonVisible());
		ViewUtils.setEnabledById(rootView, R.id.cbNegativeQtyAllowed, !unpaidInvoices);
		ViewUtils.setChildVisible(rootView, R.id.infoNegativeQtyAllowed, unpaidInvoices);
		// VKR entry is offered only in Slovenia. Paragon entry is offered only in Croatia and
		// Montenegro.
		ViewUtils.setChildVisible(rootView, R.id.layoutVKREntry, AppSettings.getCountry() == Country.SLOVENIA);
		ViewUtils.setChildVisible(rootView, R.id.layoutParagonEntry, AppSettings.getCountry() == Country.CROATIA
				|| AppSettings.getCountry() == Country.MONTENEGRO);
		ViewUtils.setChecked2(rootView, R.id.input_price_without_tax, AppSettings.isInputPriceWithoutTax());
		ViewUtils.setChecked2(rootView, R.id.cbSoftwareBarcode, AppSettings.isSoftwareBarcodeScan());
		ViewUtils.setChecked2(rootView, R.id.cbComposedBarcode, AppSettings.isComposedBarcodeScan());

		// The mathematics row is always hidden, but its spinner is still filled and saved.
		ViewUtils.setChildVisibility(rootView, R.id.layoutMathematics, View.GONE);

		// Internal documents are shown only for the RC license type.
		ViewUtils.setChildVisibility(rootView, R.id.layoutInternalDocument,
				LicenseManager.getLicenseType() == LicenseType.RC ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves pop-up selections to local AppSettings.
	 */
	public void save() {
		AppSettings.setThumbnails(ViewUtils.getSpinnerEnum(rootView, R.id.product_thumbnails, Thumbnails.class), true);
		AppSettings.setWarehouseBlockNegative(ViewUtils.isChecked2(rootView, R.id.cbNegativeStock), true);
		AppSettings.setWarehouseIndicateLow(ViewUtils.isChecked2(rootView, R.id.cbIndicateNegativeStock), true);
		AppSettings.setConsolidatePosition(ViewUtils.isChecked2(rootView, R.id.cbConsolidatePositions), true);
		AppSettings.setAllowNegativeQty(ViewUtils.isChecked2(rootView, R.id.cbNegativeQtyAllowed), true);
		AppSettings.setAllowZeroPrice(ViewUtils.isChecked2(rootView, R.id.allow_price_be_zero), true);
		AppSettings.setShowMostFrequent(ViewUtils.isChecked2(rootView, R.id.cbShowMostFrequent), true);
		AppSettings.setVkrVisible(ViewUtils.isChecked2(rootView, R.id.isVkrEntry), true);
		AppSettings.setParagonVisible(ViewUtils.isChecked2(rootView, R.id.isParagonEntry), true);
		AppSettings.setInputPriceWithoutTax(ViewUtils.isChecked2(rootView, R.id.input_price_without_tax), true);
		AppSettings.setSoftwareBarcodeScan(ViewUtils.isChecked2(rootView, R.id.cbSoftwareBarcode), true);
		AppSettings.setComposedBarCodeScan(ViewUtils.isChecked2(rootView, R.id.cbComposedBarcode), true);
		
		View view=rootView;
		
		if (view != null) {
			AppSettings.setMathematicsType(
					ViewUtils.getSpinnerEnum(view, R.id.spinnerMathematics, BillingConfigurationType.class), 
					true);
			Integer decimalValue = ViewUtils.getSpinnerItem(view, R.id.spinnerDecimal, Integer.class);
			// An empty decimal spinner is stored as 0.
			AppSettings.setDecimalSetting(decimalValue == null ? 0 : decimalValue, true);
		}
		saveConfig(rootView);
		// All settings are written before a possible recreate(), which rebuilds this screen.
		String language = null;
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
		case 6:
			language = "sr_ME";
			break;
		default:
			language = "en";
			break;
		}
		Locale currentLocale = LanguageUtil.getLocale(activity);
			// A locale update and recreate happen only when the chosen language differs from the
			// current one.
			if (currentLocale == null || !currentLocale.getLanguage().equals(language)) {
			PantheonRAApplication context = (PantheonRAApplication) PantheonRAApplication.getContext();

			// A value such as sr_ME becomes Locale("sr", "ME"). A plain code uses the language
			// alone.
			String lang_country[] = language.split("_");
			if (lang_country.length > 1) {
				LanguageUtil.setLocale(activity, new Locale(lang_country[0], lang_country[1].toUpperCase()));

			} else
				LanguageUtil.setLocale(activity, new Locale(language));
			// The application configuration is updated too, so contexts other than this activity
			// pick up the locale.
			LanguageUtil.updateConfig(context, context.getBaseContext().getResources().getConfiguration());

			// Recreating reloads the screen with resources in the new language.
			activity.recreate();
		}

	}

}
