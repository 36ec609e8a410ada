/*
 * Master/detail screen for product categories, with search but without paging. Each search runs a
 * LoadCategoriesTask that replaces the shared items list with the results, keeps a category still
 * being created, refreshes the adapter and shows the current category in the detail fragment.
 */
package eu.ralsaren.pantheonra.view.product;

import app.view.DetailFragment;
import app.view.MasterActivity;

import app.model.ItemCategoryEntity;

import app.product.ui.ProductCategoryDetailFragment;

import eu.ralsaren.pantheonra.util.Format;

import app.mode.Permission;
import app.mode.SessionManager;

import eu.ralsaren.pantheonra.Settings;

import task.BackgroundTask;

import android.app.Activity;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class ProductCategoryActivity extends MasterActivity<ItemCategoryEntity>
{
    public static Permission entityType = Permission.PRODUCT_CATEGORY;

    @Override
    public DetailFragment<ItemCategoryEntity> getDetailFragment(boolean create)
    {
        // Reuses the fragment by tag so recreation does not add a second one; a new one is made
        // only when create is true.
        ProductCategoryDetailFragment detailFragment = (ProductCategoryDetailFragment) getFragmentManager().findFragmentByTag("detail_fragment");
        if ((detailFragment == null) && create)
        {// create it if the context allows it
            detailFragment = new ProductCategoryDetailFragment();
            this.getFragmentManager().beginTransaction().replace(R.id.detail_panel, detailFragment, "detail_fragment").commit();
        }
        return detailFragment;
    }

    @Override
    protected Permission getDatabase()
    {
        return entityType;
    }

    @Override
    protected boolean canCreate()
    {
        // Creating needs both the PRODUCT_CATEGORY permission and a master device.
        return SessionManager.hasPermission(Permission.PRODUCT_CATEGORY)&&Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey()
    {
        return "product_category_id";
    }

    @Override
    public ItemCategoryEntity findEntity(Long id)
    {
        // For a null id this returns a plain new entity without the uid that createEntity assigns.
        if (id==null) return new ItemCategoryEntity();
        else return ItemCategoryEntity.findById(id);

    }

    @Override
    public void onEntityUpdated(ItemCategoryEntity item)
    {

    }



    @Override
    public ItemCategoryEntity createEntity()
    {
        ItemCategoryEntity res = new ItemCategoryEntity();
        res.categoryUid = Format.getNewUid();
        return res;
    }


    @Override
    public void onSearchTextChanged(String query)
    {
        new LoadCategoriesTask(this).start(query);
    }


    @SuppressWarnings("unchecked")
    private class LoadCategoriesTask extends BackgroundTask<String,Void,ArrayList<ItemCategoryEntity>>
    {
        public LoadCategoriesTask(Activity a)
        {
            super(a);
        }

        @Override
        protected ArrayList<ItemCategoryEntity> queryItems(String... params)
        {
            // A non-empty query runs a search; a null or empty one lists all visible categories.
            if ((params!=null) && (params[0]!=null) && !params[0].isEmpty())
            {
                return ItemCategoryEntity.search(params[0]);
            }
            else return ItemCategoryEntity.findVisible();
        }

        @Override
        protected void showResults(ArrayList<ItemCategoryEntity> res)
        {
            super.showResults(res);
            // Clearing first makes every search replace the list instead of adding to it.
            items.clear();
            if (res!=null) items.addAll(res);
            // Adds back a category still being created, so a reload does not drop it from the
            // list.
            if (creatingNew)
            {
                items.add(current);
                creatingNew=false;
            }
            ProductCategoryActivity.this.adapter.notifyDataSetChanged();
            setActivatedPosition(adapter.getPosition(current));
            if (current!=null)
            {
                getDetailFragment(true).setEntity(current,false,false);
            }
        }
    }
}
