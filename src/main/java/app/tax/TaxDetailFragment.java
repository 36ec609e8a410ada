/*
 * Edit form for one Tax record, placed in a master-detail screen through BaseDetailFragment. It
 * copies the entity into the widgets with writeFieldsToView and reads them back with
 * readFieldsFromView. isEditMode uses that read-back to decide whether the form is dirty, and
 * isSaveable checks the input before a save. A second, country-dependent type spinner is handled
 * outside the read/write pair: it is only filled for Serbia or Kosovo, and saveEntity copies it
 * into the entity after the base save. The code field gets a per-character formatter that is
 * attached only while the fragment is resumed.
 */
package app.tax;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import app.masterdetail.BaseDetailFragment;

import app.entity.Tax;

import app.enums.Country;
import app.enums.DocumentCode;
import app.enums.GroupCode;
import eu.ralsaren.pantheonra.enums.TaxType;

import app.settings.AppSettings;

import app.state.FormState;

import app.money.Money;

import app.util.CharFormatWatcher;
import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import license.LoginManager;

public class TaxDetailFragment extends BaseDetailFragment<Tax>
{  
  /**
   * Maps each typed key of the code field through Tax.tableKey and inserts the returned string in
   * its place.
   */
  private CharFormatWatcher.CharFormatter codeCharFilter = new CharFormatWatcher.CharFormatter()
  {
    @Override
    public String format(char key)
    {
      return Tax.tableKey(key);
    }
  };
  /**
   * Null until the first onResume, so writeFieldsToView calls made from onCreateView skip the
   * suppression toggling.
   */
  private CharFormatWatcher codeWatcher;
  
  @Override
  protected boolean canEdit()
  {
    // Editing needs both the TAX permission and a master device; onCreateView disables the form on
    // the same two checks.
    return LoginManager.hasPermission(SecurityOperation.TAX) && Settings.isMasterDevice();
  }
  
  @Override
  protected boolean isEditMode()
  {
    // No entity loaded means there is nothing to compare, so the form is reported clean.
    if (entity == null)
    {
      Log.debug("TaxDetailFragment", "no change");
      return false;
    }
    // A record without an id has not been stored yet, so it always counts as changed.
    if (entity.entityId == null)
    {
      Log.debug("TaxDetailFragment", "dirty new: " + entity);
      return true;
    }
    // Builds a copy from the current widgets and gives it the entity's id and uid, so equals only
    // sees differences in fields the user can edit.
    Tax temp = new Tax();
    readFieldsFromView(temp, getView());
    temp.entityId = entity.entityId;
    temp.taxUid = entity.taxUid;
    boolean flag = !entity.equals(temp);
    // The custom type spinner is not read by readFieldsFromView, so it is compared separately,
    // with the enum type that matches the configured country.
    if(AppSettings.getCountry() == Country.SERBIA) {
      DocumentCode type = ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, DocumentCode.class);
      flag = flag || entity.getRsTaxType() != type;
    }else if(AppSettings.getCountry() == Country.KOSOVO) {
      GroupCode type = ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, GroupCode.class);
      flag = flag || entity.getKoTaxType() != type;
    }
    Log.debug("TaxDetailFragment", "dirty " + flag + ": " + entity);
    return flag;
  }

  @Override
  protected FormState saveEntity() {
    FormState result = super.saveEntity();
    // With no entity, null is returned instead of the base result, and no custom type is written.
    if(entity == null)
      return null;

    // Copies the country-specific spinner into the entity after the base save has run; for other
    // countries the spinner value is ignored.
    if(AppSettings.getCountry() == Country.SERBIA) {
      DocumentCode type = ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, DocumentCode.class);
      entity.setRsTaxType(type);
    }else if(AppSettings.getCountry() == Country.KOSOVO) {
      GroupCode type = ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, GroupCode.class);
      entity.setKoTaxType(type);
    }

    return result;
  }

  @Override
  public View onCreateView(LayoutInflater  inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_tax_detail, container, false);

    // A fresh form is filled from the entity. After recreation the spinners are set from the codes
    // stored by onSaveInstanceState instead.
    if (savedInstanceState == null)
    {
      writeFieldsToView(entity, view);
    }
    else
    {
      // restore spinner selections
      ViewUtils.setSpinnerEnum(view, R.id.tax_type, getActivity(), TaxType.class, TaxType.fromCode(savedInstanceState.getString("tax_type")));
     if(AppSettings.getCountry() == Country.SERBIA)
        ViewUtils.setSpinnerEnum(view, R.id.custom_tax_type, getActivity(), DocumentCode.class, DocumentCode.fromCode(savedInstanceState.getString("custom_tax_type")));
     if(AppSettings.getCountry() == Country.KOSOVO)
        ViewUtils.setSpinnerEnum(view, R.id.custom_tax_type, getActivity(), GroupCode.class, GroupCode.fromCode(savedInstanceState.getString("custom_tax_type")));
    }
    
    // The code can only be entered while creating a record; an existing record keeps its code.
    ViewUtils.setEnabledById(view, R.id.code, entity.entityId == null);
    
    // disable the fields without the tax permission or on a non-master device
    if (!LoginManager.hasPermission(SecurityOperation.TAX) || !Settings.isMasterDevice())
    {
      ViewUtils.setEnabled2(view, false);
    }
    
    // The custom type row is shown for Serbia, or when isKosovoFiscalOnly is true.
    ViewUtils.setChildVisible(view, R.id.customTaxTypeLayout, AppSettings.getCountry() == Country.SERBIA || AppSettings.isKosovoFiscalOnly());

    return view;
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (codeWatcher != null)
    {
      // Detaching here pairs with the attach in onResume, so a new watcher is created on each
      // resume without the old one staying on the field.
      codeWatcher.detach();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    codeWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.code), codeCharFilter);
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Spinners are stored as their enum codes, which onCreateView turns back with fromCode. The
    // custom type uses one key whose enum depends on the country.
    savedInstanceState.putString("tax_type", ViewUtils.getSpinnerEnum(getView(), R.id.tax_type, TaxType.class).getCode());
    if(AppSettings.getCountry() == Country.SERBIA)
      savedInstanceState.putString("custom_tax_type", ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, DocumentCode.class).getCode());
    if(AppSettings.getCountry() == Country.KOSOVO)
      savedInstanceState.putString("custom_tax_type", ViewUtils.getSpinnerEnum(getView(), R.id.custom_tax_type, GroupCode.class).getCode());

    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected boolean isSaveable()
  {
    // Checks run in order and stop at the first failure, so only one toast is shown: name, then
    // code, then percentage, then tax type.
    if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.tax_ref)))
    {
      ViewUtils.showShortToastById(R.string.toast_name_required);
      return false;
    }
    if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.code)))
    {
      ViewUtils.showShortToastById(R.string.toast_code_required);
      return false;
    }
    if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.factor)))
    {
      ViewUtils.showShortToastById(R.string.toast_percentage_required);
      return false;
    }
        
    double parsedPercentage = 0;
    try
    {
      String taxFactor = ViewUtils.readNonEmptyTextFromView(getView(), R.id.factor);
      // Any value that cannot be parsed, such as "abc", ends in the catch block. A parsed value
      // below zero, such as -5, is rejected with the same toast.
      parsedPercentage = Double.valueOf(taxFactor);
      
      if (parsedPercentage < 0)
      {
        // negative percentage is not allowed
        ViewUtils.showShortToastById(R.string.toast_wrong_percentage);
        return false;
      }
      
    }
    catch (Exception e)
    {
      ViewUtils.showShortToastById(R.string.toast_wrong_percentage);
      return false;
    }
    TaxType taxType = ViewUtils.getSpinnerEnum(getView(), R.id.tax_type, TaxType.class);
    if (taxType == null)
    {
      ViewUtils.showShortToastById(R.string.toast_tax_type_required);
      return false;
    }

    return true;
  }

  @Override
  protected void readFieldsFromView(Tax tax, View view)
  {
    if (tax == null)
    {
      return;
    }
    tax.taxRef = ViewUtils.readNonEmptyTextFromView(view, R.id.tax_ref);
    tax.taxCode = ViewUtils.readNonEmptyTextFromView(view, R.id.code);
    Money rawFactor = ViewUtils.readNumber(view, R.id.factor);
    // The screen shows a percentage but the entity holds a fraction: an input of 25 is divided by
    // one hundred and stored as 0.25. An empty field keeps the factor null.
    tax.factor = (rawFactor == null ? rawFactor : rawFactor.divideScaledDefault(Money.ONE_HUNDRED));
    
    tax.taxType = ViewUtils.getSpinnerEnum(view, R.id.tax_type, TaxType.class);
    
  }

  @Override
  protected void writeFieldsToView(Tax tax, View view)
  {
    if (tax == null)
    {
      return;
    }
    
    // The watcher is unsuppressed while the fields are written and suppressed again at the end of
    // the method.
    if (codeWatcher != null)
    {
      codeWatcher.setSuppressed(false);
    }

    ViewUtils.setViewText(view, R.id.tax_ref, tax.taxRef);
    ViewUtils.setViewText(view, R.id.code, tax.taxCode);

    Money rawFactor = tax.factor;
    // Reverse of readFieldsFromView: a stored factor of 0.25 is shown as 25, and null is passed
    // through as null.
    ViewUtils.setNumberText(view, R.id.factor, rawFactor == null ? rawFactor : rawFactor.multiply(Money.ONE_HUNDRED));
    
    try
    {
      ViewUtils.setSpinnerEnum(view, R.id.tax_type, getActivity(), TaxType.class, tax.taxType);
    }
    catch (IllegalArgumentException e)
    {
      Log.error("TaxDetailFragment", "Dirty DB data: tax_type not matching enum");
    }
    catch (NullPointerException e)
    {
      Log.error("TaxDetailFragment", "Dirty DB data: tax_type is null, but should match enum");
      Spinner taxTypeSpinner = (Spinner) view.findViewById(R.id.tax_type);
      taxTypeSpinner.setSelection(0);      
    }

    ViewUtils.setEnabledById(view, R.id.code, tax.entityId == null);

    if(AppSettings.getCountry() == Country.SERBIA)
      ViewUtils.setSpinnerEnum(view, R.id.custom_tax_type, getActivity(), DocumentCode.class, tax.getRsTaxType());
    if(AppSettings.getCountry() == Country.KOSOVO)
      ViewUtils.setSpinnerEnum(view, R.id.custom_tax_type, getActivity(), GroupCode.class, tax.getKoTaxType());

    // The custom type spinner follows canEdit, apart from the general disabling in onCreateView.
    ViewUtils.setEnabledById(view, R.id.custom_tax_type, canEdit());
    
    if (codeWatcher != null)
    {
      codeWatcher.setSuppressed(true);
    }
  }
  
  @Override
  protected String getEntityKey()
  {
    // Key under which the base class looks up this entity's id.
    return "tax_id";
  }
}
