/*
 * Shows and edits one tax record: bindView copies a TaxEntity into the form, populateView reads
 * the form back into one, and isValid compares the two to decide whether anything changed. The tax
 * rate is typed as a percentage and stored divided by one hundred. For Serbia and Kosovo a second
 * spinner holds a country tax type that populateView does not read, so isValid, saveEntity and the
 * saved-state bundle each handle it by country. A character converter is attached to the tax code
 * field while the fragment is resumed, and the form is disabled without tax permission or on a
 * non-master device.
 */
package app.tax.ui;

import eu.ralsaren.pantheonra.enums.KOTaxType;
import eu.ralsaren.pantheonra.enums.RSTaxType;
import app.model.TaxEntity;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.TaxType;

import app.mode.Permission;
import app.mode.SessionManager;

import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import app.config.AppSettings;

import eu.ralsaren.pantheonra.Settings;

import app.money.Money;

import app.view.DetailFragment;

import app.edit.SaveResult;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

public class TaxDetailFragment extends DetailFragment<TaxEntity>
{
	/**
	 * Null until the first onResume, then the watcher from the latest attach; onPause and bindView
	 * check for null before using it.
	 */
	private CharFormatWatcher inputWatcher;
	/**
	 * Converts each character typed into the tax code field through TaxEntity.columnFor.
	 */
	private final CharFormatWatcher.CharConverter charFormatter = new CharFormatWatcher.CharConverter()
	{
		@Override
		public String convert(char ch)
		{
			return TaxEntity.columnFor(ch);
		}
	};
	
	@Override
	protected boolean isNewEntity()
	{
		// True only when the session has tax permission and this is the master device; bindView
		// also uses it to enable the country tax type spinner.
		return SessionManager.hasPermission(Permission.TAX) && Settings.isMasterDevice();
	}
	
	@Override
	protected String getEntityKey()
	{
		return "tax_id";
	}
	
	@Override
	protected boolean isValid()
	{
		if (entity == null)
		{
			Log.debug("TaxDetailFragment", "no change");
			return false;
		}
		else if (entity.rowId == null)
		{
			Log.debug("TaxDetailFragment", "dirty new: " + entity);
			return true;
		}
		
		// Builds a fresh entity from the form and copies rowId and taxUid across, so those two
		// fields cannot differ and the equals check reflects only the edited values.
		TaxEntity newLine = new TaxEntity();
		populateView(newLine, getView());
		newLine.rowId = entity.rowId;
		newLine.taxUid = entity.taxUid;
		
		boolean dirty = !entity.equals(newLine);
		// The country tax type spinner is not read by populateView, so its value is compared with
		// the entity's separately; for any other country only the equals result counts.
		if (AppSettings.getCountry() == Country.SERBIA)
		{
			RSTaxType rsTaxType = ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, RSTaxType.class);
			dirty = dirty || entity.rsTaxType() != rsTaxType;
		}
		else if (AppSettings.getCountry() == Country.KOSOVO)
		{
			KOTaxType koTaxType = ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, KOTaxType.class);
			dirty = dirty || entity.koTaxType() != koTaxType;
		}
		Log.debug("TaxDetailFragment", "dirty " + dirty + ": " + entity);
		return dirty;
	}
	
	@Override
	protected SaveResult saveEntity()
	{
		// The base save runs first; the country tax type is written afterwards, and only when
		// there is an entity.
		SaveResult result = super.saveEntity();
		if (entity == null)
		{
			return null;
		}
		
		if (AppSettings.getCountry() == Country.SERBIA)
		{
			RSTaxType rsTaxType = ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, RSTaxType.class);
			entity.saveTaxType(rsTaxType);
		}
		else if (AppSettings.getCountry() == Country.KOSOVO)
		{
			KOTaxType koTaxType = ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, KOTaxType.class);
			entity.saveTaxType(koTaxType);
		}
		return result;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_tax, container, false);
		
		// On a fresh start the form is filled from the entity; on a restore only the spinners are
		// rebuilt from the codes written by onSaveInstanceState, and the text fields are not set
		// here.
		if (savedInstanceState == null)
		{
			bindView(entity, view);
		}
		else
		{
			ViewHelper.fillEnumSpinnerInView(view, R.id.tax_type_spinner, getActivity(), TaxType.class, TaxType.fromCode(savedInstanceState.getString("tax_type")));
			
			if (AppSettings.getCountry() == Country.SERBIA)
			{
				ViewHelper.fillEnumSpinnerInView(view, R.id.tax_rs_type_spinner, getActivity(), RSTaxType.class, RSTaxType.fromCode(savedInstanceState.getString("country_tax_type")));
			}
			if (AppSettings.getCountry() == Country.KOSOVO)
			{
				ViewHelper.fillEnumSpinnerInView(view, R.id.tax_rs_type_spinner, getActivity(), KOTaxType.class, KOTaxType.fromCode(savedInstanceState.getString("country_tax_type")));
			}
		}
		
		// The tax code can only be edited while the record has no rowId, that is, before it is
		// first saved.
		ViewHelper.setEnabledById(view, R.id.tax_code_edit, entity.rowId == null);
		if (!SessionManager.hasPermission(Permission.TAX) || !Settings.isMasterDevice())
		{
			ViewHelper.setEnabledTree(view, false);
		}
		// The country tax type row is shown for Serbia and when AppSettings.isKosovoNonB2b() is true.
		ViewHelper.setVisibilityBool(view, R.id.tax_rs_type_layout, AppSettings.getCountry() == Country.SERBIA || AppSettings.isKosovoNonB2b());
		
		return view;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (inputWatcher != null)
		{
			inputWatcher.detach();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A new watcher is attached on each resume and detached in onPause, so conversion is
		// active only while the fragment is in the foreground.
		inputWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.tax_code_edit), charFormatter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores enum codes under the same keys onCreateView reads back; the country key is
		// written only for Serbia or Kosovo.
		outState.putString("tax_type", ViewHelper.getSelectedEnum(getView(), R.id.tax_type_spinner, TaxType.class).getCode());
		if (AppSettings.getCountry() == Country.SERBIA)
		{
			outState.putString("country_tax_type", ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, RSTaxType.class).getCode());
		}
		if (AppSettings.getCountry() == Country.KOSOVO)
		{
			outState.putString("country_tax_type", ViewHelper.getSelectedEnum(getView(), R.id.tax_rs_type_spinner, KOTaxType.class).getCode());
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected boolean isSaveable()
	{
		if (Format.isEmpty(ViewHelper.readText(getView(), R.id.tax_ref_edit)))
		{
			ViewHelper.showShortToastById(R.string.error_missing_tax_ref);
			return false;
		}
		else if (Format.isEmpty(ViewHelper.readText(getView(), R.id.tax_code_edit)))
		{
			ViewHelper.showShortToastById(R.string.error_missing_tax_code);
			return false;
		}
		else if (Format.isEmpty(ViewHelper.readText(getView(), R.id.tax_factor_edit)))
		{
			ViewHelper.showShortToastById(R.string.error_missing_tax_factor);
			return false;
		}
		else
		{
			// Checks run in order and stop at the first failure with its own toast: reference,
			// code, then factor. A factor of "abc" fails to parse and "-5" fails the sign check,
			// while "0" passes.
			double factor = -1.0;
			try
			{
				factor = (double) Double.valueOf(ViewHelper.readText(getView(), R.id.tax_factor_edit));
			}
			catch (Exception e)
			{
				ViewHelper.showShortToastById(R.string.error_invalid_tax_factor);
				return false;
			}
			if (factor < 0.0)
			{
				ViewHelper.showShortToastById(R.string.error_invalid_tax_factor);
				return false;
			}
		}
		
		// The general tax type must be selected; the country tax type is not checked.
		TaxType taxType = ViewHelper.getSelectedEnum(getView(), R.id.tax_type_spinner, TaxType.class);
		if (taxType == null)
		{
			ViewHelper.showShortToastById(R.string.error_invalid_tax_type);
			return false;
		}
		return true;
	}
	
	@Override
	protected void populateView(TaxEntity line, View view)
	{
		if (line == null)
		{
			return;
		}
		
		line.taxRef = ViewHelper.readText(view, R.id.tax_ref_edit);
		line.code = ViewHelper.readText(view, R.id.tax_code_edit);
		Money factor = ViewHelper.readBigDecimal(view, R.id.tax_factor_edit);
		// The field holds a percentage, so typing 20 stores a factor of 0.2; an empty or
		// unreadable field leaves the factor null.
		line.factor = factor != null ? factor.dividePrecision(Money.ONE_HUNDRED) : factor;
		line.taxType = ViewHelper.getSelectedEnum(view, R.id.tax_type_spinner, TaxType.class);
	}
	
	@Override
	protected void bindView(TaxEntity line, View view)
	{
		if (line == null)
		{
			return;
		}
		
		// The watcher is switched off while the entity's values are written into the fields and
		// switched back on at the end.
		if (inputWatcher != null)
		{
			inputWatcher.setEnabled(false);
		}
		
		ViewHelper.setTextById(view, R.id.tax_ref_edit, line.taxRef);
		ViewHelper.setTextById(view, R.id.tax_code_edit, line.code);
		
		Money factor = line.factor;
		// Reverses the division in populateView: a stored factor of 0.2 is shown as 20.
		ViewHelper.setNumberText(view, R.id.tax_factor_edit, factor == null ? null : factor.multiply(Money.ONE_HUNDRED));
		
		try
		{
			// An unmatched stored tax type is only logged and leaves the spinner as filled, while
			// a null one selects the first entry.
			ViewHelper.fillEnumSpinnerInView(view, R.id.tax_type_spinner, getActivity(), TaxType.class, line.taxType);
		}
		catch (IllegalArgumentException outsideRange)
		{
			Log.error("TaxDetailFragment", "Dirty DB data: tax_type not matching enum");
		}
		catch (NullPointerException isNull)
		{
			Log.error("TaxDetailFragment", "Dirty DB data: tax_type is null, but should match enum");
			((Spinner) view.findViewById(R.id.tax_type_spinner)).setSelection(0);
		}
		
		ViewHelper.setEnabledById(view, R.id.tax_code_edit, line.rowId == null);
		
		if (AppSettings.getCountry() == Country.SERBIA)
		{
			ViewHelper.fillEnumSpinnerInView(view, R.id.tax_rs_type_spinner, getActivity(), RSTaxType.class, line.rsTaxType());
		}
		if (AppSettings.getCountry() == Country.KOSOVO)
		{
			ViewHelper.fillEnumSpinnerInView(view, R.id.tax_rs_type_spinner, getActivity(), KOTaxType.class, line.koTaxType());
		}
		// The country tax type spinner is enabled from the permission and master-device check, not
		// from whether the record is new.
		ViewHelper.setEnabledById(view, R.id.tax_rs_type_spinner, isNewEntity());
		
		if (inputWatcher != null)
		{
			inputWatcher.setEnabled(true);
		}
	}
}
