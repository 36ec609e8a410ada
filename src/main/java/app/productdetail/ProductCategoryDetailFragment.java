/*
 * Shows one product category in an editable form, copying the entity into the view when the view
 * is created and reading the view back when asked. Editing needs both the category permission and
 * a master device; without them the whole form is disabled and no new, save or cancel menu items
 * are added. isEditMode reports unsaved changes by reading the form into a fresh object that
 * borrows the stored ids and comparing it with the loaded entity. isSaveable rejects a blank name
 * or a name already held by a different category object.
 */
package app.productdetail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.SecurityOperation;

import app.entity.ProductCategory;
import app.masterdetail.BaseDetailFragment;

import app.util.FormatUtil;
import app.util.ViewUtils;

import eu.ralsaren.pantheonra.Settings;

import license.LoginManager;

/**
 * Detail screen for a single product category.
 */
public class ProductCategoryDetailFragment extends BaseDetailFragment<ProductCategory> {

	@Override
	protected boolean canEdit() {
		return LoginManager.hasPermission(SecurityOperation.PRODUCT_CATEGORY) && Settings.isMasterDevice();
	}

	@Override
	protected boolean isEditMode() {
		// With no loaded entity there is nothing to compare, so nothing counts as changed.
		if (entity == null) {
			Log.debug("ProductCategoryDetailFragment", "no change");
			return false;
		}

		// An entity without an id has never been stored, so it counts as changed without reading
		// the form.
		if (entity.entityId == null) {
			Log.debug("ProductCategoryDetailFragment", "dirty new: " + entity);
			return true;
		}

		ProductCategory current = new ProductCategory();
		readForm(current, getView());
		// The form holds no ids, so they are copied from the loaded entity before the two objects
		// are compared.
		current.entityId = entity.entityId;
		current.uid = entity.uid;

		boolean dirty = !entity.equals(current);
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the activity was not started for a result, items added to the menu earlier are
		// cleared, so only this fragment's items remain.
		if (getActivity().getCallingActivity() == null) {
			menu.clear();
		}

		if (canEdit()) {
			ViewUtils.addNewMenuItem(menu);
			ViewUtils.addSaveCancelMenuItems(menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.debug("ProductCategoryDetailFragment", "onCreateView");
		View rootView = inflater.inflate(R.layout.fragment_product_category_detail, container, false);

		// Skipped on recreation so the text the views restore themselves is not overwritten with
		// the stored values.
		if (savedInstanceState == null) {
			writeForm(entity, rootView);
		}

		if (!LoginManager.hasPermission(SecurityOperation.PRODUCT_CATEGORY) || !Settings.isMasterDevice()) {
			ViewUtils.setEnabled2(rootView, false);
		}

		return rootView;
	}

	@Override
	protected boolean isSaveable() {
		String name = ViewUtils.readNonEmptyTextFromView(getView(), R.id.name);
		if (FormatUtil.isBlank(name)) {
			ViewUtils.showShortToastById(R.string.toast_name_required);
			return false;
		}

		ProductCategory productCategory = ProductCategory.findByName(name);
		// Compared by reference: a match passes only when it is the very object being edited, and
		// any other instance with the same name is rejected.
		if (productCategory != null && productCategory != entity) {
			ViewUtils.showShortToastById(R.string.toast_name_category_already_used);
			return false;
		}

		return true;
	}

	@Override
	protected String getEntityKey() {
		return "product_category_id";
	}

	@Override
	protected void readForm(ProductCategory entity, View rootView) {
		// A null target is left alone rather than filled.
		if (entity == null)
			return;
		entity.name = ViewUtils.readNonEmptyTextFromView(rootView, R.id.name);
		entity.code = ViewUtils.readNonEmptyTextFromView(rootView, R.id.code);
	}

	/**
	 * Formats and shows readable data. Form must not be null.
	 */
	@Override
	protected void writeForm(ProductCategory entity, View rootView) {
		if (entity == null)
			return;

		ViewUtils.setViewText(rootView, R.id.name, entity.name);
		ViewUtils.setViewText(rootView, R.id.code, entity.code);
	}
}
