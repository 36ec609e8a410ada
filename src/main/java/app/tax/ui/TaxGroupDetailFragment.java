/*
 * Shows and edits a tax group: a code, a reference, an active flag and the set of taxes it
 * contains. onCreateView adds one checkbox per stored tax, tagged with that tax's rowId, and
 * populateView collects the tags of the checked boxes into the group's tax ids. When the user
 * checks a box, the others are cleared so at most one is selected. While boxes are being filled
 * from data, the binding flag stops that clearing, so several stored ids can all show as checked.
 * isValid rebuilds a group from the form and compares it with the loaded one to decide whether
 * anything changed.
 */
package app.tax.ui;

import app.model.TaxGroup;
import app.model.TaxEntity;

import app.mode.Permission;
import app.mode.SessionManager;

import app.util.CharFormatWatcher;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import eu.ralsaren.pantheonra.Settings;

import app.view.DetailFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TaxGroupDetailFragment extends DetailFragment<TaxGroup>
{
	private CharFormatWatcher inputWatcher;
	/**
	 * Set around bulk checkbox updates in onCreateView and bindView, so the listeners skip
	 * uncheckOthers during those updates.
	 */
	private boolean binding;
	private final CharFormatWatcher.CharConverter charFormatter = new CharFormatWatcher.CharConverter()
	{
		@Override
		public String convert(char ch)
		{
			// Converts each character typed into the tax code field through TaxGroup.getUid.
			return TaxGroup.getUid(ch);
		}
	};
	
	// Only one tax checkbox may be checked at a time
	private static void uncheckOthers(List<CheckBox> all, CheckBox current, CompoundButton buttonView, boolean isChecked)
	{
		// Acts only when a box becomes checked. With boxes A, B and C and A checked, checking C
		// unchecks A and B; those unchecks call the listener with isChecked false, which does
		// nothing, so there is no chain of calls.
		if (isChecked)
		{
			for (CheckBox checkBox : all)
			{
				if (checkBox != current)
				{
					checkBox.setChecked(false);
				}
			}
		}
	}
	
	@Override
	protected boolean isNewEntity()
	{
		return SessionManager.hasPermission(Permission.TAX_GROUP) && Settings.isMasterDevice();
	}
	
	@Override
	protected String getEntityKey()
	{
		return "tax_group_id";
	}
	
	@Override
	protected boolean isValid()
	{
		if (entity == null)
		{
			Log.debug("TaxGroupDetailFragment", "no change");
			return false;
		}
		else if (entity.rowId == null)
		{
			// New entities are always dirty
			Log.debug("TaxGroupDetailFragment", "dirty new: " + entity);
			return true;
		}
		
		// rowId and uid are copied from the loaded group so the equals check compares only the
		// values read from the form.
		TaxGroup newGroup = new TaxGroup();
		populateView(newGroup, getView());
		newGroup.rowId = entity.rowId;
		newGroup.uid = entity.uid;
		
		boolean dirty = !entity.equals(newGroup);
		
		Log.debug("TaxGroupDetailFragment", "dirty " + dirty + ": " + entity);
		
		return dirty;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_tax_group, container, false);
		
		LinearLayout checkboxes = (LinearLayout) view.findViewById(R.id.tax_ids_layout);
		// One checkbox per stored tax, labelled with its reference; its tag holds the tax rowId
		// that populateView and bindView read back.
		List<TaxEntity> items = TaxEntity.findAll();
		final List<CheckBox> boxes = new ArrayList<>();
		binding = true;
		for (TaxEntity item : items)
		{
			final CheckBox checkBox = new CheckBox(getActivity());
			checkBox.setText(item.taxRef);
			checkBox.setTag(item.rowId);
			bindView(checkBox, "tax" + item.code);
			// The listener is attached before the restore; while binding, restoring a checked box
			// does not uncheck the boxes added before it.
			checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> { if (!binding) uncheckOthers(boxes, checkBox, buttonView, isChecked); });
			checkboxes.addView(checkBox);
			boxes.add(checkBox);
			if (savedInstanceState != null)
			{
				bindLabel(checkBox, "tax" + item.code);
			}
		}
		binding = false;
		
		if (savedInstanceState == null)
		{
			bindView(entity, view);
		}
		
		// The tax code can only be edited while the group has no rowId.
		ViewHelper.setEnabledById(view, R.id.tax_code_edit, entity.rowId == null);
		if (!SessionManager.hasPermission(Permission.TAX_GROUP) || !Settings.isMasterDevice())
		{
			ViewHelper.setEnabledTree(view, false);
		}
		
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
		// Attached on each resume and detached in onPause.
		inputWatcher = CharFormatWatcher.attach((EditText) getView().findViewById(R.id.tax_code_edit), charFormatter);
	}
	
	@Override
	protected boolean isSaveable()
	{
		// Only the reference and code are required; a group with no tax checked still passes.
		if (Format.isEmpty(ViewHelper.readText(getView(), R.id.tax_group_ref_edit)))
		{
			ViewHelper.showShortToastById(R.string.error_missing_tax_ref);
			return false;
		}
		else if (Format.isEmpty(ViewHelper.readText(getView(), R.id.tax_code_edit)))
		{
			ViewHelper.showShortToastById(R.string.error_missing_tax_code);
			return false;
		}
		return true;
	}
	
	@Override
	protected void populateView(TaxGroup taxGroup, View view)
	{
		if (taxGroup == null)
		{
			return;
		}
		
		taxGroup.taxGroupRef = ViewHelper.readText(view, R.id.tax_group_ref_edit);
		taxGroup.code = ViewHelper.readText(view, R.id.tax_code_edit);
		taxGroup.isActive = ViewHelper.isCheckedInView(view, R.id.tax_group_active_check);
		
		// Collects the tags of checked boxes only; children that are not checkboxes and boxes
		// without a tag are skipped, and the set drops duplicate ids.
		HashSet<Long> taxIds = new HashSet<Long>();
		LinearLayout checkboxes = (LinearLayout) view.findViewById(R.id.tax_ids_layout);
		for (int c = 0; c < checkboxes.getChildCount(); c++)
		{
			View child = checkboxes.getChildAt(c);
			if (child instanceof CheckBox)
			{
				if (((CheckBox) child).isChecked())
				{
					Long checkId = (Long) child.getTag();
					if (checkId != null)
					{
						taxIds.add(checkId);
					}
				}
			}
		}
		taxGroup.setTaxIds(taxIds);
	}
	
	@Override
	protected void bindView(TaxGroup taxGroup, View view)
	{
		if (taxGroup == null)
		{
			return;
		}
		
		// The watcher is switched off while stored values are written into the fields and switched
		// back on at the end.
		if (inputWatcher != null)
		{
			inputWatcher.setEnabled(false);
		}
		
		ViewHelper.setTextById(view, R.id.tax_group_ref_edit, taxGroup.taxGroupRef);
		ViewHelper.setTextById(view, R.id.tax_code_edit, taxGroup.code);
		
		ViewHelper.setCheckedInView(view, R.id.tax_group_active_check, entity.isActive);
		
		LinearLayout checkboxes = (LinearLayout) view.findViewById(R.id.tax_ids_layout);
		// Each box is checked exactly when its tag is in the group's tax ids and unchecked
		// otherwise, so boxes left over from an earlier bind are cleared as well.
		binding = true;
		for (int c = 0; c < checkboxes.getChildCount(); c++)
		{
			View child = checkboxes.getChildAt(c);
			if (child instanceof CheckBox)
			{
				Long checkId = (Long) child.getTag();
				// While binding, a check does not clear the others, so every id the group holds
				// stays checked.
				if (checkId != null && entity.getTaxIds().contains(checkId))
				{
					((CheckBox) child).setChecked(true);
				}
				else
				{
					((CheckBox) child).setChecked(false);
				}
			}
		}
		binding = false;
		
		// Code field editing follows the same rule as in onCreateView: only while the group has no
		// rowId.
		ViewHelper.setEnabledById(view, R.id.tax_code_edit, taxGroup.rowId == null);
		
		if (inputWatcher != null)
		{
			inputWatcher.setEnabled(true);
		}
	}
}
