/*
 * Hosts the screen for one Invoice2 and hands it to fragments through InvoiceHolder.getInvoice.
 * onCreate takes the invoice from the intent id on a fresh start or from the saved id on
 * recreation. It creates a new INTERNAL invoice when none is found and finishes if the invoice is
 * already paid. It then fills the first pane with ArticlesFragment and, when the layout has a
 * second pane, ProductBrowseFragment. EventBus events reach the activity only between onStart and
 * onStop.
 */
package eu.ralsaren.pantheonra.view.internaldocument;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.money.BillingException;
import app.money.JournalManager;

import fragments.ArticlesFragment;
import fragments.InvoiceHolder;
import fragments.ProductBrowseFragment;

import app.model.Invoice2;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util.ViewHelper;

import android.os.Bundle;
import android.os.PersistableBundle;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import app.ui2.ResumableActivity;

import org.greenrobot.eventbus.ThreadMode;

import events.InvoiceChangedEvent;

public class InternalDocumentActivity extends ResumableActivity implements InvoiceHolder {

    private boolean twoPane = false;
    private Invoice2 invoice;

    @Override
    public Invoice2 getInvoice() {
        return invoice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        super.setParentActivityClass(ProcessesActivity.class);

        setContentView(R.layout.activity_internal_document);

        this.setTitle(R.string.internal_document);

        // The intent extra is read only on a fresh start; the getLongExtra default of 0 is never
        // used because hasExtra is checked first.
        if (savedInstanceState == null && getIntent().hasExtra("invoiceId")) {
            invoice = Invoice2.findById(getIntent().getLongExtra("invoiceId", 0));
        } else if (savedInstanceState != null && savedInstanceState.containsKey("invoiceId")) {
            invoice = Invoice2.findById(savedInstanceState.getLong("invoiceId"));
        }

        // An id that is missing or not found leads to a new INTERNAL invoice. If allocation fails,
        // the error is logged, a toast is shown and the activity finishes before any fragment is
        // added.
        if (invoice == null) {
            try {
                invoice = JournalManager.createInvoice(InvoiceType.INTERNAL);
            } catch (BillingException e) {
                Log.errorWithThrowable(
                        "InternalDocumentActivity",
                        "Error creating new internal issue slip",
                        e);
                ViewHelper.showShortToast(R.string.error_allocating_bill);
                finish();
                return;
            }
        } else if (invoice.paid) {
            // A paid invoice is not opened; the activity finishes at once.
            finish();
            return;
        }

        // the second pane only exists in the two-pane layout
        twoPane = findViewById(R.id.subactivity_pane2) != null;

        i0().m()
                .b(R.id.subactivity_pane1, new ArticlesFragment(), "tagArticlesFragment")
                .f();

        // Pane 2 is filled only when the two-pane layout was found;
        // ProductBrowseFragment.newInstance receives 1.
        if (twoPane) {
            i0().m()
                    .b(R.id.subactivity_pane2, ProductBrowseFragment.newInstance(1), "tagProductBrowseFragment")
                    .f();
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvoiceChanged(InvoiceChangedEvent event) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putLong("invoiceId", invoice.getId());
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id is saved in both overloads so recreation reloads the same invoice, including one
        // created in onCreate, instead of allocating another.
        outState.putLong("invoiceId", invoice.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits main-thread delivery to
        // onInvoiceChanged to the started period.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
