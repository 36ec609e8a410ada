package eu.ralsaren.pantheonra.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import eu.ralsaren.pantheonra.util.ViewPersistor;

public class ProtoFragmentPersist extends Fragment {

    private ViewPersistor mPersistor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built on every onCreate from the saved bundle, which is null on a first start. Values
        // therefore exist before views are registered.
        mPersistor = new ViewPersistor(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //apply values, and add to the bundle
        outState.putAll(mPersistor.getPersistance());

        super.onSaveInstanceState(outState);
    }

    /**
     * Persist view by specified name in this fragment scope
	 *
     * @param view   value
     * @param name   field name
     */
    protected void persistView(View view, String name) {
        mPersistor.addView(view, name);
    }

    /**
     * Sets persisted value spread by the framework if this feature was on
     *
     * @param view value target
     * @param name field name
     */
    protected void setPersistedValue(View view, String name) {
        mPersistor.setValue(view, name);
    }

}
