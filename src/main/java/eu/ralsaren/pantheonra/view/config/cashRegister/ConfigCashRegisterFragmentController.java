/*
 * Binds the cash-register settings screen to AppSettings. render fills the widgets from the stored
 * settings and locks the choices that must not change while a journal or invoices are open; save
 * reads each widget back into AppSettings. save reads through the view and activity stored by
 * render, so render has to run first. The language is held as a spinner position that both
 * directions map through the same seven-entry order, and choosing a different language sets a new
 * locale and recreates the activity. sendLog writes user and group tables to the log and then
 * forces a monitor upload.
 */
package eu.ralsaren.pantheonra.view.config.cashRegister;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.CompositeBarCodeType;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;
import app.mode.LicenseManager;
import app.mode.LicenseType;
import eu.ralsaren.pantheonra.util.CompositeBarCodeSettings;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.IfragmentController;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigCashRegisterFragmentController implements IfragmentController
{
	//region Variables //##################################################

	private Activity _a;
	/**
	 * This is the root view given to render; save and saveCompositeBarCode find every widget
	 * through it, so it stays null until render has run.
	 */
	private View _v;
	private Fragment _f;
	private static String LOG = "ConfigCashRegisterFragment";

	//endregion

	//region Init //#######################################################
	@Override
	public void render(Fragment frag, View view)
	{
		_v = view;
		_f = frag;
		// The activity taken from the fragment is used for spinner adapters, resources, the locale
		// and recreate.
		_a = _f.getActivity();
		writeToView(_v);

		// When the open journal has any open invoice, the negative-quantity checkbox is disabled
		// and its info text is shown. With no open journal, no count is queried and the option
		// stays editable.
		boolean hasOpenInvoices = false;
		if (Journal.getOpenJournal() != null)
			hasOpenInvoices = Journal.getOpenJournal().queryNumberOfOpenInvoices() != 0;

		ViewUtil.setChecked(_v, R.id.cbNegativeStock, AppSettings.isWarehouseBlockNegative());
		ViewUtil.setChecked(_v, R.id.cbIndicateNegativeStock, AppSettings.isWarehouseIndicateLow());
		ViewUtil.setChecked(_v, R.id.cbConsolidatePositions, AppSettings.isConsolidatePosition());
		ViewUtil.setChecked(_v, R.id.cbNegativeQtyAllowed, AppSettings.isAllowNegativeQty());
		ViewUtil.setChecked(_v, R.id.allow_price_be_zero, AppSettings.isAllowZeroPrice());
		ViewUtil.setChecked(_v, R.id.cbShowMostFrequent, AppSettings.isShowMostFrequent());
		ViewUtil.setChecked(_v, R.id.isVkrEntry, AppSettings.isVkrVisible());
		ViewUtil.setChecked(_v, R.id.isParagonEntry, AppSettings.isParagonVisible());
		ViewUtil.setEnabled(_v, R.id.cbNegativeQtyAllowed, !hasOpenInvoices);
		ViewUtil.setVisibility(_v, R.id.infoNegativeQtyAllowed, hasOpenInvoices);
		// VKR entry is shown only for Slovenia, and paragon entry only for Croatia and Montenegro.
		ViewUtil.setVisibility(_v, R.id.layoutVKREntry, AppSettings.getCountry() == Country.SLOVENIA);
		ViewUtil.setVisibility(_v, R.id.layoutParagonEntry, AppSettings.getCountry() == Country.CROATIA || AppSettings.getCountry() == Country.MONTENEGRO);
		ViewUtil.setChecked(_v, R.id.input_price_without_tax, AppSettings.isInputPriceWithoutTax());
		ViewUtil.setChecked(_v, R.id.cbSoftwareBarcode, AppSettings.isSoftwareBarcodeScan());
		ViewUtil.setChecked(_v, R.id.cbComposedBarcode, AppSettings.isComposedBarcodeScan());
		ViewUtil.setVisibility(_v, R.id.layoutMathematics, View.VISIBLE);
		// The internal document section is visible only with an RC license.
		ViewUtil.setVisibility(_v, R.id.layoutInternalDocument, LicenseManager.getLicenseType() == LicenseType.RC ? View.VISIBLE : View.GONE);
	}

	private void writeToView(View view)
	{
		ViewUtil.setSpinnerEnum(view, R.id.product_thumbnails, _a, Thumbnails.class, AppSettings.getThumbnails());
		ViewUtil.setSpinnerEnum(view, R.id.spinnerMathematics, _a, BillingConfigurationType.class, AppSettings.getMathematicsType());
		// These are the offered decimal counts; the stored setting selects one of 2 to 5.
		Integer[] decimalConfig = new Integer[]{2, 3, 4, 5};
		ViewUtil.setSpinnerList(view, R.id.spinnerDecimal, _a, decimalConfig, AppSettings.getDecimalSetting());

		// An open journal freezes the mathematics type and the decimal count: both spinners are
		// disabled and their warnings are shown.
		if (Journal.getOpenJournal() != null){
			ViewUtil.setVisibility(view, R.id.textMathematicsWarning, View.VISIBLE);
			ViewUtil.setVisibility(view, R.id.textDecimalWarning, View.VISIBLE);
			ViewUtil.setEnabled(view, R.id.spinnerMathematics, false);
			ViewUtil.setEnabled(view, R.id.spinnerDecimal, false);
		} else{
			ViewUtil.setVisibility(view, R.id.textMathematicsWarning, View.GONE);
			ViewUtil.setVisibility(view, R.id.textDecimalWarning, View.GONE);
			ViewUtil.setEnabled(view, R.id.spinnerMathematics, true);
			ViewUtil.setEnabled(view, R.id.spinnerDecimal, true);
		}

		// The array order must match the position switch in save: 0 en, 1 sl, 2 hr, 3 de, 4 sr
		// outside Montenegro, 5 sq, 6 sr with country ME. A null locale, or a language outside
		// these, leaves currentLanguage null.
		String[] languages = _a.getResources().getStringArray(R.array.supported_languages);
		String currentLanguage = null;
		Locale locale = LanguageUtil.getLocale(_a);
		if (locale != null)
		{
			if (locale.getLanguage().equals("en"))
				currentLanguage = languages[0];
			else if (locale.getLanguage().equals("sl"))
				currentLanguage = languages[1];
			else if (locale.getLanguage().equals("hr"))
				currentLanguage = languages[2];
			else if (locale.getLanguage().equals("de"))
				currentLanguage = languages[3];
			else if (locale.getLanguage().equals("sr") && !locale.getCountry().equals("ME"))
				currentLanguage = languages[4];
			else if (locale.getLanguage().equals("sq"))
				currentLanguage = languages[5];
			else if (locale.getLanguage().equals("sr") && locale.getCountry().equals("ME"))
				currentLanguage = languages[6];
		}
		ViewUtil.setSpinnerList(view, R.id.spinnerLanguage, _a, languages, currentLanguage);

		try
		{
			// The composite barcode settings are stored as one JSON string. When none is saved,
			// the type spinner is filled with no selected value. A PantheonError or JSONException
			// is swallowed, and any field not yet filled keeps what the layout gave it.
			if (AppSettings.getComposedBarCodeSettings() != null)
			{
				CompositeBarCodeSettings compositeBarCodeSettings =  new CompositeBarCodeSettings(new JSONObject(AppSettings.getComposedBarCodeSettings()));
				ViewUtil.setSpinnerEnum(view, R.id.spinner_type_of_code, _a, CompositeBarCodeType.class, compositeBarCodeSettings.type_of_code);
				ViewUtil.setText(view, R.id.prefix_code, compositeBarCodeSettings.prefix_code);
				ViewUtil.setText(view, R.id.item_length, compositeBarCodeSettings.item_length);
				String[] qtyOrPrice = _a.getResources().getStringArray(R.array.supported_qty_or_price);
				ViewUtil.setSpinnerList(view, R.id.qty_or_price_in_embedded_code, _a, qtyOrPrice, compositeBarCodeSettings.qty_or_price_in_embedded_code);
				ViewUtil.setText(view, R.id.length_of_embedded_code, compositeBarCodeSettings.length_of_embedded_code);
				ViewUtil.setText(view, R.id.decimal_places, compositeBarCodeSettings.decimal_places);
			}
			else
			{
				ViewUtil.setSpinnerEnum(view, R.id.spinner_type_of_code, _a, CompositeBarCodeType.class, null);
			}
		} catch (PantheonError | JSONException ignored)
		{}
	}
	//endregion

	//region Actions //####################################################
	public void save()
	{
		View v = _v;

		AppSettings.setThumbnails(ViewUtil.getSpinnerEnum(v, R.id.product_thumbnails, Thumbnails.class), true);

		AppSettings.setWarehouseBlockNegative(ViewUtil.getChecked(v, R.id.cbNegativeStock), true);
		AppSettings.setWarehouseIndicateLow(ViewUtil.getChecked(v, R.id.cbIndicateNegativeStock), true);
		AppSettings.setConsolidatePosition(ViewUtil.getChecked(v, R.id.cbConsolidatePositions), true);
		AppSettings.setAllowNegativeQty(ViewUtil.getChecked(v, R.id.cbNegativeQtyAllowed), true);
		AppSettings.setAllowZeroPrice(ViewUtil.getChecked(v, R.id.allow_price_be_zero), true);
		AppSettings.setShowMostFrequent(ViewUtil.getChecked(v, R.id.cbShowMostFrequent), true);
		AppSettings.setVkrVisible(ViewUtil.getChecked(v, R.id.isVkrEntry), true);
		AppSettings.setParagonVisible(ViewUtil.getChecked(v, R.id.isParagonEntry), true);
		AppSettings.setInputPriceWithoutTax(ViewUtil.getChecked(v, R.id.input_price_without_tax), true);
		AppSettings.setSoftwareBarcodeScan(ViewUtil.getChecked(v, R.id.cbSoftwareBarcode), true);
		AppSettings.setComposedBarCodeScan(ViewUtil.getChecked(v, R.id.cbComposedBarcode), true);
		if (v != null){
			AppSettings.setMathematicsType(ViewUtil.getSpinnerEnum(v, R.id.spinnerMathematics, BillingConfigurationType.class), true);
			// If the decimal spinner yields null, 0 is stored rather than one of the offered 2 to
			// 5.
			Integer decimals = ViewUtil.getSpinnerList(v, R.id.spinnerDecimal, Integer.class);
			AppSettings.setDecimalSetting(decimals == null ? 0 : decimals, true);
		}
		// The barcode fields are saved whatever the composed-barcode checkbox says.
		saveCompositeBarCode(v);

		Spinner languageSpinner = v.findViewById(R.id.spinnerLanguage);
		// Position 0, and any position not listed below, falls back to "en".
		String newLanguage = "en";
		switch (languageSpinner.getSelectedItemPosition())
		{
			case 1:
				newLanguage = "sl";
				break;
			case 2:
				newLanguage = "hr";
				break;
			case 3:
				newLanguage = "de";
				break;
			case 4:
				newLanguage = "sr";
				break;
			case 5:
				newLanguage = "sq";
				break;
			case 6:
				newLanguage = "sr_ME";
				break;
		}

		Locale currentLocale = LanguageUtil.getLocale(_a);
		// The locale changes only when the language differs or when being in Montenegro differs.
		// Example: the current locale is sr/ME and the choice is "sr"; the languages match, but
		// true for "ME" against false for the "_ME" suffix triggers a change. Choosing "sr_ME"
		// instead compares "sr" with "sr" and true with true, so nothing happens and the activity
		// is not recreated.
		if (currentLocale == null || !currentLocale.getLanguage().equals(newLanguage.split("_")[0])
				|| currentLocale.getCountry().equals("ME") != newLanguage.endsWith("_ME"))
		{
			PantheonRAApplication app = (PantheonRAApplication) PantheonRAApplication.getContext();
			String[] locale = newLanguage.split("_");
			// "sr_ME" splits into "sr" and "ME", which gives Locale("sr", "ME"); single codes give
			// a language-only locale.
			if (locale.length > 1)
				LanguageUtil.setLocale(_a, new Locale(locale[0], locale[1].toUpperCase()));
			else
				LanguageUtil.setLocale(_a, new Locale(newLanguage));
			// The application's configuration is also passed to LanguageUtil, and then recreate
			// rebuilds the activity so its views are inflated again under the new locale.
			LanguageUtil.updateConfig(app, app.getBaseContext().getResources().getConfiguration());
			
			_a.recreate();
		}
	}

	private void saveCompositeBarCode(View v)
	{
		// Builds the settings from the current widgets and stores them as the JSON string that
		// writeToView parses; the text fields are kept as strings.
		CompositeBarCodeSettings barCode = new CompositeBarCodeSettings();
		barCode.type_of_code = ViewUtil.getSpinnerEnum(v, R.id.spinner_type_of_code, CompositeBarCodeType.class);
		barCode.prefix_code = ViewUtil.getText(v, R.id.prefix_code);
		barCode.item_length = ViewUtil.getText(v, R.id.item_length);
		Spinner qtyOrPrice = v.findViewById(R.id.qty_or_price_in_embedded_code);
		// The stored value is the selected string from the supported_qty_or_price array, the same
		// form writeToView uses to select it again.
		barCode.qty_or_price_in_embedded_code = (String) qtyOrPrice.getSelectedItem();
		barCode.length_of_embedded_code = ViewUtil.getText(v, R.id.length_of_embedded_code);
		barCode.decimal_places = ViewUtil.getText(v, R.id.decimal_places);
		AppSettings.setComposedBarCodeSettings(barCode.toJson().toString(), true);
	}

	/**
	 * Reports only whether any active network exists, not whether that network reaches a server.
	 */
	private boolean hasInternet()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Writes users, user-group links and parent-child user links to the log. Each query sits in
	 * its own try, so a failure in one still lets the other queries and the monitor upload run.
	 */
	private void sendLog()
	{
		try
		{
			EntityList<User> users = User.query();
			for(User user : users)
			{
				Log.debug(LOG, "user id=" + user.id + ", uid=" + user.user_uid + ", user_name=" + user.getUserName());
			}
		} catch (Exception ex)
		{
			Log.debug(LOG, "Error 1: " + ex);
		}
			
		try
		{
			String sql = "SELECT user_id, group_id FROM tRA_SetUserGroup order by user_id, group_id";
			Cursor c = DbSession.getDb().rawQuery(sql, null);
			// moveToFirst returns false on an empty result, so an empty table logs no rows.
			boolean hasItem = c.moveToFirst();
			while (hasItem)
			{
				Log.debug(LOG, "tRA_SetUserGroup user=" + c.getLong(0) + ", group=" + c.getLong(1));
				hasItem = c.moveToNext();
			}
			c.close();
		} catch (Exception ex)
		{
			Log.debug(LOG, "Error 2: " + ex);
		}

		try
		{
			String sql = "SELECT parent_user_id, child_user_id FROM tRA_SetUserUser order by parent_user_id, child_user_id";
			Cursor c = DbSession.getDb().rawQuery(sql, null);
			boolean hasItem = c.moveToFirst();
			while (hasItem)
			{
				Log.debug(LOG, "tRA_SetUserUser parent=" + c.getLong(0) + ", child=" + c.getLong(1));
				hasItem = c.moveToNext();
			}
			c.close();
		} catch (Exception ex)
		{
			Log.debug(LOG, "Error 3: " + ex);
		}

		Monitor.signal("Troubleshooting request");
		Monitor.force();
		
		// The final toast depends only on hasInternet: no active network shows the warning, and
		// otherwise the data-sent message is shown.
		if (!hasInternet())
			ViewUtil.toastErrorLong(R.string.toast_no_internet_warning);
		else
			ViewUtil.toastLong(R.string.toast_cloud_data_sent_message);
	}

	//endregion

}
