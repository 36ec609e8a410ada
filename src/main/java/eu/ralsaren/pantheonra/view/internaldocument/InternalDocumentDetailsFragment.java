/*
 * Inflates the details layout for an internal document. On attach it takes the current invoice
 * from the host, which must implement IInvoiceProvider or attaching fails with a
 * ClassCastException.
 */
package eu.ralsaren.pantheonra.view.internaldocument;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Invoice;

public class InternalDocumentDetailsFragment extends Fragment {
    private static final String PARAM_INVOICE_ID = "invoiceId";

    private Invoice mInvoice;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IInvoiceProvider) {
            mInvoice = ((IInvoiceProvider) context).getInvoice();
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement IInvoiceProvider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false as the last argument leaves adding the view to the container to the
        // fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_internal_document_details, container, false);

        return rootView;
    }
}
