/*
 * Fiscal counter screen that, on every onCreateView, binds a new FiscalCounterHelper to itself and
 * the inflated view, and has it saveAll on pause.
 */
package app.fiscal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.ralsaren.pantheonra.R;
import app.ui2.HelpFragment;

public class FiscalCounterFragment extends HelpFragment {
	private FiscalCounterHelper helper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fiscal_counter, container, false);
		applyNavigationBarPadding(view);
		helper = new FiscalCounterHelper();
		helper.bind(this, view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Null until onCreateView runs, so a pause before then saves nothing.
		if (helper != null) {
			helper.saveAll();
		}
	}
}
