/*
 * Screen built on BillActivity for one InvoiceType; this class supplies the layout id and two
 * parallel arrays of column keys and view ids. start checks the permission, and the network for
 * the incoming type, before launching with the type code. onCreate reads the type back from the
 * intent or the saved state, sets the title and swaps in the total-line header. The options menu
 * adds a new-document entry that opens IncomingInvoiceActivity with the same type.
 */
package eu.ralsaren.pantheonra.view.internaldocument;


import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.mode.Permission;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

public class InternalDocumentListActivity extends BillActivity {

    public static boolean start(Context context, InvoiceType invoiceType, String helpURL) {

        Permission permission = InvoiceType.getPermission(invoiceType);

        // Returns false without launching when the permission check fails, or when the permission
        // equals BillActivity.incomingType and requireNetwork fails; short-circuit evaluation runs
        // the network check only in that case.
        if (!ViewHelper.checkResult(permission) ||
                (permission == BillActivity.incomingType && !ViewHelper.requireNetwork())) {
            return false;
        }

        Intent launch = new Intent(context.getApplicationContext(), InternalDocumentListActivity.class);
        launch.putExtra("INVOICE_TYPE", invoiceType.getCode());
        launch.putExtra("helpURL", helpURL);
        context.startActivity(launch);

        return true;
    }

    private InvoiceType invoiceType2;

    @Override
    protected String[]getColumnKeys() {
        boolean portrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        if (isLargeScreen() && portrait) {
            return new String[]{"column10", "column1","column9"};
        } else {
            return new String[]{"column10", "column1", "column7", "column9", "column4"};
        }
    }


    @Override
    protected int[]getColumnIds() {
        boolean portrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        // Same condition and order as getColumnKeys, so each key lines up with the view id at its
        // index.
        if (isLargeScreen() && portrait) {
            return new int[]{R.id.column10, R.id.column1,R.id.column9};
        } else {
            return new int[]{R.id.column10, R.id.column1, R.id.column7, R.id.column9, R.id.column4};
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_internal_document_list;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        invoiceType2 = null;
        if (savedInstanceState == null) {
            // invoiceType2 stays null when neither the intent nor the saved state holds
            // INVOICE_TYPE.
            if (getIntent().getExtras() != null &&
                    getIntent().getExtras().containsKey("INVOICE_TYPE")) {
                invoiceType2 = InvoiceType.fromString(
                        getIntent().getExtras().getString("INVOICE_TYPE")
                );
            }
        } else {
            if (savedInstanceState.containsKey("INVOICE_TYPE")) {
                invoiceType2 = InvoiceType.fromString(
                        savedInstanceState.getString("INVOICE_TYPE")
                );
            }
        }

        boolean portrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        this.setTitle(R.string.internal_documents);


        // Any type other than INTERNAL, including null, shows the bill title.
        this.setTitle(invoiceType2 != InvoiceType.INTERNAL ?
                R.string.bill : R.string.internal_documents);
        View headerView;
        // The header uses the same large-portrait condition as the columns and takes
        // journal_entry_total_line_2c in that case.
        if (isLargeScreen() && portrait) {
            headerView = getLayoutInflater().inflate(R.layout.journal_entry_total_line_2c, null);
        } else {
            headerView = getLayoutInflater().inflate(R.layout.journal_entry_total_line, null);
        }
        ViewHelper.replaceView(findViewById(R.id.journal_entry_total_line_container), headerView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is matched by the case in onOptionsItemSelected.
        menu.add(0, 1, 1, R.string.new_incoming_invoice)
                .setIcon(R.drawable.ic_note_add_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:

                // The new document gets the type read in onCreate, which may be null, together
                // with the internal-document help URL.
                IncomingInvoiceActivity.startNewInvoice(this,
                        invoiceType2,
                        getString(R.string.help_url_internal_document));

                needsRefresh = true;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
