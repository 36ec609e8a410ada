/*
 * Edits a product category's name and code in a detail view: writeToView fills the widgets from
 * mEntity and readFromView copies them back. Editing and the add, save and cancel menu items all
 * require the PRODUCT_CATEGORY permission on a master device. isDirty compares the entity with a
 * copy read from the view. validate requires a non-empty name that is not held by a different
 * category object.
 */
package eu.ralsaren.pantheonra.view.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.security.Permission;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.masterdetail.DetailFragment;

public class ProductCategoryDetailFragment extends DetailFragment<ProductCategory> {

    /*---------------------------*/
    /* onCreate-onCreateSomething*/
    /*---------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.debug("ProductCategoryDetailFragment", "onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the activity was not started for a result, the menu is cleared so that only this
        // fragment's items remain.
        if (getActivity().getCallingActivity() == null) {
            menu.clear();
        }
        if (checkPermission()) {
            ViewUtil.createAddMenuItem(menu);
            ViewUtil.createSaveCancelMenuItems(menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug("ProductCategoryDetailFragment", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_product_category_detail, container, false);
        // Skipped on restore so the widgets keep the text the user had entered.
        if (savedInstanceState == null) {
            writeToView(mEntity, rootView);
        }
        // Without the permission, or on a device that is not the master, every widget is disabled
        // and the category is read-only.
        if (!Login.hasPermission(Permission.PRODUCT_CATEGORY) || !Settings.isMasterDevice()) {
            ViewUtil.deepEnabled(rootView, false);
        }
        return rootView;
    }

    /*----------------*/
    /* abstract super */
    /*----------------*/

    @Override
    protected void writeToView(ProductCategory productCategory, View view) {
        if (productCategory == null) {
            return;
        }
        ViewUtil.setText(view, R.id.name, productCategory.name);
        ViewUtil.setText(view, R.id.code, productCategory.code);
    }

    @Override
    protected void readFromView(ProductCategory productCategory, View view) {
        if (productCategory == null) {
            return;
        }
        productCategory.name = ViewUtil.getText(view, R.id.name);
        productCategory.code = ViewUtil.getText(view, R.id.code);
    }

    @Override
    protected boolean checkPermission() {
        return Login.hasPermission(Permission.PRODUCT_CATEGORY) && Settings.isMasterDevice();
    }

    @Override
    protected boolean isDirty() {
        if(mEntity == null) {
            Log.debug("ProductCategoryDetailFragment", "no change");
            return false;
        }
        // An entity without an id is new and always counts as changed.
        if (mEntity.id == null) {
            Log.debug("ProductCategoryDetailFragment", "dirty new: " + mEntity);
            return true;
        }

        // The copy takes id and uid from mEntity because the view holds only name and code, so
        // name and code are the only fields that can differ between the two.
        ProductCategory pc = new ProductCategory();
        readFromView(pc, getView());
        pc.id = mEntity.id;
        pc.product_category_uid = mEntity.product_category_uid;
        boolean dirty = !mEntity.equals(pc);
        Log.debug("ProductCategoryDetailFragment", "dirty " + dirty + ": " + mEntity);
        return dirty;
    }

    @Override
    protected boolean validate() {
        String name = ViewUtil.getText(getView(), R.id.name);
        if (Format.isEmpty(name)) {
            ViewUtil.toastError(R.string.toast_name_required);
        } else {
            ProductCategory pg = ProductCategory.getByName(name);
            // name already used by another category
            if (pg != null && (pg != mEntity)) {
                ViewUtil.toastError(R.string.toast_name_category_already_used);
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getEntityIDField() {
        // Returned to DetailFragment as the name of this entity's id field.
        return "product_category_id";
    }

    /*---------*/
    /* static  */
    /*---------*/

    private static final String TAG_DELETE_CATEGORY_DIALOG = "delete_category_dialog";

}
