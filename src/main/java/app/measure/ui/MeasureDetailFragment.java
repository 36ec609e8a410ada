/*
 * Detail form for a Measure entity, built on the generic master-detail base class. writeForm
 * copies entity fields into the views and readForm copies them back. isEditMode runs readForm on a
 * fresh Measure to detect unsaved changes. isSaveable checks the name, the abbreviation (non-blank
 * and unique) and a numeric quantity. Editing needs both the MEASURE permission and a master
 * device, otherwise every view is disabled after inflation; the unit spinner selection survives
 * recreation through the "unit" key written in onSaveInstanceState.
 */
package app.measure.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import app.entity.Measure;

import app.enums.UnitOfMeasure;

import app.masterdetail.BaseDetailFragment;

import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import license.LoginManager;

public class MeasureDetailFragment extends BaseDetailFragment<Measure> {

	@Override
	protected boolean canEdit() {
		// Edition is allowed only for master devices
		return (LoginManager.hasPermission(SecurityOperation.MEASURE) && Settings.isMasterDevice());
	}

	@Override
	protected boolean isEditMode() {
		if (entity == null) {
			Log.debug("MeasureDetailFragment", "no change");
			return false;
		} else if (entity.entityId == null) {
			// An entity without an entityId has never been saved, so it counts as dirty whatever
			// the form shows.
			Log.debug("MeasureDetailFragment", "dirty new: " + entity);
			return true;
		} else {
			// Rebuilds a Measure from the current form and copies entityId and uid from the loaded
			// entity, since readForm never sets them, so the two objects differ only in what the
			// form holds.
			Measure currentEntity = new Measure();
			readForm(currentEntity, getView());
			currentEntity.entityId = entity.entityId;
			currentEntity.uid = entity.uid;

			boolean response = !entity.equals(currentEntity);

			Log.debug("MeasureDetailFragment", "dirty " + response + ": " + entity);
			return response;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug("MeasureDetailFragment", "onCreateView");

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_measure_detail, container, false);

		// On first creation the form is filled from the entity; after recreation only the unit
		// spinner is set here, from the code stored under "unit" by onSaveInstanceState.
		if (savedInstanceState == null) {
			writeForm(entity, v);
		} else {
			ViewUtils.setActivitySpinnerEnum(v, R.id.unit, getActivity(), UnitOfMeasure.class,
					UnitOfMeasure.fromCode(savedInstanceState.getString("unit")));
		}

		// Same condition as canEdit, negated: without the permission or on a non-master device
		// every view is disabled.
		if (!LoginManager.hasPermission(SecurityOperation.MEASURE) || (!Settings.isMasterDevice())) {
			ViewUtils.setEnabled2(v, false);
		}

		setFieldText(v.findViewById(R.id.unit), "unit");

		EditText abreviation = (EditText) v.findViewById(R.id.measure_ref);
		// Extends AllCaps but overrides filter so any inserted text is returned lower-cased as a
		// plain String, dropping spans; typing "KG" inserts "kg".
		abreviation.setFilters(new InputFilter[] { new InputFilter.AllCaps() {
			public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
				return String.valueOf(src).toLowerCase();
			}
		} });

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the enum's code, which onCreateView turns back into a UnitOfMeasure through
		// fromCode.
		UnitOfMeasure unit = ViewUtils.getSpinnerEnum(getView(), R.id.unit, UnitOfMeasure.class);
		outState.putString("unit", unit.getCode());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean isSaveable() {
		// Checks run in order and stop at the first failure, each with its own toast: name,
		// abbreviation present, abbreviation unused, quantity present, quantity numeric.
		if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.name))) {
			ViewUtils.showShortToastById(R.string.toast_name_required);
			return false;
		} else {
			// Check that abbreviation is not blank
			String abbrev = ViewUtils.readNonEmptyTextFromView(getView(), R.id.measure_ref);
			if (abbrev == null || abbrev.trim().length() == 0) {
				ViewUtils.showShortToastById(R.string.toast_abbreviation_required);
				return false;
			}

			// Check that abbreviation is not being used
			Measure measureWithAbbreviation = Measure.findByRef(abbrev.trim());
			// The lookup uses the trimmed abbreviation; a match blocks saving unless it is the
			// very same object as the edited entity, since this is a reference comparison.
			if (measureWithAbbreviation != null && measureWithAbbreviation != entity) {
				ViewUtils.showShortToastById(R.string.toast_measure_abbreviation_already_used);
				return false;
			}
			// Check if quantity number is entered
			if (FormatUtil.isBlank(ViewUtils.readNonEmptyTextFromView(getView(), R.id.quantity))) {
				ViewUtils.showShortToastById(R.string.toast_quantitiy_required);
				return false;
			} else {
				// Check if quantity is correctly entered
				try {
					// Parsing only proves the text is a valid double and the result is discarded;
					// readForm reads the quantity separately through readNumber.
					Double.valueOf(ViewUtils.readNonEmptyTextFromView(getView(), R.id.quantity));
					return true;
				} catch (Exception e) {
					ViewUtils.showShortToastById(R.string.toast_wrong_quantity);
					return false;
				}
			}
		}
	}

	@Override
	protected void readForm(Measure entity, View v) {
		// A null target is ignored, so callers need no check.
		if (entity == null)
			return;
		entity.name = ViewUtils.readNonEmptyTextFromView(v, R.id.name);
		entity.code = ViewUtils.readNonEmptyTextFromView(v, R.id.measure_code);
		entity.ref = ViewUtils.readNonEmptyTextFromView(v, R.id.measure_ref);
		entity.quantity = ViewUtils.readNumber(v, R.id.quantity);
		entity.unit = ViewUtils.getSpinnerEnum(v, R.id.unit, UnitOfMeasure.class);
	}

	@Override
	protected void writeForm(Measure entity, View v) {
		if (entity == null)
			return;
		ViewUtils.setViewText(v, R.id.name, entity.name);
		ViewUtils.setViewText(v, R.id.measure_code, entity.code);
		ViewUtils.setViewText(v, R.id.measure_ref, entity.ref);

		ViewUtils.setNumberText(v, R.id.quantity, entity.quantity);
		ViewUtils.setActivitySpinnerEnum(v, R.id.unit, getActivity(), UnitOfMeasure.class, entity.unit);
		// The code field stays editable only while the entity is unsaved, that is, has no
		// entityId.
		ViewUtils.setEnabledById(v, R.id.measure_code, entity.entityId == null);

	}

	@Override
	protected String getEntityKey() {
		return "measure_id";
	}

}
