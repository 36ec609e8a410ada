package eu.ralsaren.pantheonra.view.measure;

import app.view.DetailFragment;
import app.view.MasterActivity;

import task.BackgroundTask;

import eu.ralsaren.pantheonra.Settings;

import measure.MeasureDetailFragment;

import app.mode.Permission;
import app.mode.SessionManager;

import app.model.MeasureUnit;

import eu.ralsaren.pantheonra.util.Format;

import android.app.Activity;
import android.os.Bundle;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

public class MeasureActivity extends MasterActivity<MeasureUnit> {

    public static Permission measureType = Permission.MEASURE;

    /**
     * Creating needs both the measure permission and editing enabled app-wide.
     */
    @Override
    protected boolean canCreate() {
        return SessionManager.hasPermission(Permission.MEASURE) && Settings.isMasterDevice();
    }

    @Override
    protected String getEntityIdKey() {
        return "measure_id";
    }

    @Override
    public DetailFragment<MeasureUnit> getDetailFragment(boolean createIfMissing) {
        // The tag lookup lets a fragment that survived recreation be reused rather than stacked
        // under a second one.
        MeasureDetailFragment fragment = (MeasureDetailFragment) getFragmentManager().findFragmentByTag("detail_fragment");
        if (fragment == null && createIfMissing) {
            fragment = new MeasureDetailFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.item_detail_container, fragment, "detail_fragment")
                    .commit();
        }

        return fragment;
    }

    @Override
    protected Permission getDatabase() {
        return measureType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onEntityUpdated(MeasureUnit measureUnit) {
        // NOP
    }

    @Override
    public MeasureUnit findEntity(Long id) {
        // A null id yields a fresh, unsaved unit instead of a lookup.
        if (id == null) {
            return new MeasureUnit();
        } else {
            return MeasureUnit.findById(id);
        }
    }

    @Override
    public MeasureUnit createEntity() {
        MeasureUnit measureUnit = new MeasureUnit();

        // Each new unit gets its own uid before it is first shown or saved.
        measureUnit.measureUid = Format.getNewUid();

        return measureUnit;
    }

    private class LoadMeasuresTask extends BackgroundTask<String, Void, ArrayList<MeasureUnit>> {

        public LoadMeasuresTask(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<MeasureUnit> doInBackground(String... params) {
            // A null, missing or empty query lists every unit, and any other text runs a search.
            if ((params == null) || (params[0] == null) || (params[0].isEmpty())) {
                return MeasureUnit.findAll();
            } else {
                return MeasureUnit.search(params[0]);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MeasureUnit> result) {
            super.onPostExecute(result);

            // The list is rebuilt from scratch, so a null result leaves it empty.
            items.clear();
            if (result != null) {
                items.addAll(result);
            }

            // The unsaved new entity is appended once, then the flag is cleared so later reloads
            // leave it out.
            if (creatingNew) {
                items.add(current);
                creatingNew = false;
            }

            adapter.notifyDataSetChanged();

            // Selection and the detail pane follow current after the list is replaced.
            setActivatedPosition(adapter.getPosition(current));

            if (current != null) {
                getDetailFragment(true).setEntity(current, false, false);
            }
        }
    }

    @Override
    public void onSearchTextChanged(String query) {
        new MeasureActivity.LoadMeasuresTask(this).execute(query);
    }
}
