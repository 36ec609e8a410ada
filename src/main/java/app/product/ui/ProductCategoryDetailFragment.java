/*
 * Edit screen for one item category. It binds the name and code fields to an ItemCategoryEntity,
 * reports whether the form differs from the loaded entity, and blocks saving when the name is
 * blank or already used by another category. Editing, the edit and save menu items, and an enabled
 * form all need both the PRODUCT_CATEGORY permission and a master device. populateView and
 * bindView map the same two fields in opposite directions, and isValid reuses populateView to
 * build a copy for comparison.
 */
package app.product.ui;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import app.mode.Permission;
import app.mode.SessionManager;
import app.model.ItemCategoryEntity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import app.view.DetailFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.monitor.Log;

public class ProductCategoryDetailFragment extends DetailFragment<ItemCategoryEntity> {

	@Override
	protected boolean isNewEntity() {
		return (SessionManager.hasPermission(Permission.PRODUCT_CATEGORY)
				&& Settings.isMasterDevice());
	}

	@Override
	protected String getEntityKey() {
		return "product_category_id";
	}

	@Override
	protected boolean isValid() {
		// A null entity counts as unchanged. An entity with no rowId has never been stored, so it
		// always counts as dirty.
		if (entity == null) {
			Log.debug("ProductCategoryDetailFragment", "no change");
			return false;
		} else if (entity.rowId == null) {
			Log.debug("ProductCategoryDetailFragment", "dirty new: " + entity);
			return true;
		}

		// populateView fills only name and code, so rowId and categoryUid are copied from the
		// loaded entity before the equals check.
		ItemCategoryEntity updated = new ItemCategoryEntity();
		populateView(updated, getView());
		updated.rowId = entity.rowId;
		updated.categoryUid = entity.categoryUid;

		boolean dirty = !entity.equals(updated);
		Log.debug("ProductCategoryDetailFragment", "dirty " + dirty + ": " + entity);
		return dirty;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.debug("ProductCategoryDetailFragment", "onCreate");
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// The existing items are cleared only when the host activity was not started for a result;
		// otherwise the caller's items stay and the edit and save items are added after them.
		if (getActivity().getCallingActivity() == null) {
			menu.clear();
		}

		if (isNewEntity()) {
			ViewHelper.addEditMenu(menu);
			ViewHelper.addSaveMenu(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug("ProductCategoryDetailFragment", "onCreateView");

		View view = inflater.inflate(R.layout.detail_page_product_category, container, false);

		// On recreation the fields are not rebound, so text the platform restores into them is not
		// overwritten with the stored values.
		if (savedInstanceState == null) {
			bindView(entity, view);
		}

		// This is the same condition isNewEntity checks. When it fails, every view in the form is
		// disabled.
		if (!(SessionManager.hasPermission(Permission.PRODUCT_CATEGORY)
				&& Settings.isMasterDevice())) {
			ViewHelper.setEnabledTree(view, false);
		}

		return view;
	}

	@Override
	protected boolean isSaveable() {
		String name = ViewHelper.readText(getView(), R.id.product_category_detail_name);

		if (Format.isEmpty(name)) {
			ViewHelper.showShortToastById(R.string.msg_product_category_name_missing);
			return false;
		}

		// For example, while editing the category with rowId 5, its own name (found with rowId 5)
		// passes, but a name belonging to rowId 7 fails. A category with no rowId yet fails on any
		// match.
		ItemCategoryEntity rec = ItemCategoryEntity.findByName(name);
		// A category found by name passes only if it has the rowId of the one being edited.
		if (rec != null && (entity == null || entity.rowId == null || !entity.rowId.equals(rec.rowId))) {
			ViewHelper.showShortToastById(R.string.msg_product_category_exists);
			return false;
		}

		return true;
	}

	@Override
	protected void populateView(ItemCategoryEntity entity, View view) {
		// A null entity is left untouched, and so is the form.
		if (entity == null) {
			return;
		}

		entity.name = ViewHelper.readText(view, R.id.product_category_detail_name);
		entity.code = ViewHelper.readText(view, R.id.product_category_detail_code);
	}

	@Override
	protected void bindView(ItemCategoryEntity entity, View view) {
		if (entity == null) {
			return;
		}

		ViewHelper.setTextById(view, R.id.product_category_detail_name, entity.name);
		ViewHelper.setTextById(view, R.id.product_category_detail_code, entity.code);
	}
}
