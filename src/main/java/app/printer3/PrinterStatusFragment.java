/*
 * A dialog that lists the strings returned by getDailyReport from the printer of a new
 * PrinterManager. The adapter is built in onCreate and attached to the list when the view is
 * created.
 */
package app.printer3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;

import app.fiscal.FiscalPrinter;
import app.fiscal.PrinterManager;
import app.util.ViewHelper;

public class PrinterStatusFragment extends DialogFragment {

    final PrinterManager manager = new PrinterManager();
    FiscalPrinter connection = manager.getPrinter();

    private ArrayAdapter<String> adapter;

    ListView printerList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception only shows a message and leaves the adapter null, so the list is then
        // shown without an adapter.
        try {
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, connection.getDailyReport());
        } catch (Exception e) {
            ViewHelper.showShortMessage("Error getting printer status");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rs_printer_status, container, false);

        printerList = (ListView) rootView.findViewById(R.id.list);
        printerList.setAdapter(adapter);

        return rootView;
    }

}
