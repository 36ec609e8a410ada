/*
 * Shows one scanned exchange document: it loads the document by the id passed in the launch
 * intent, gives it work-in-progress status if it has none, and titles the action bar with its
 * reference. The screen hosts an edit fragment and a list fragment that both receive the same id
 * and take-photo flag. Each fragment is looked up by tag first, so it is added only once.
 */
package eu.ralsaren.pantheonra.view.scan;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.config.AppSettings;
import app.model.ExchangePackage;
import app.scan.DocumentEditFragment;
import app.scan.ScanListFragment;
import app.ui2.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import eu.ralsaren.pantheonra.R;

public class DocumentScanDetailActivity extends BaseActivity {

    // Settings
    private boolean takePicture = false;
    private long documentId;

    // Document
    private ExchangePackage document;

    /**
     * Open document scan detail
     *
     * @param context    Context
     * @param takePhoto  Take new photo
     * @param documentId Document
     */
    public static void launch(Context context, boolean takePhoto, long documentId) {
        // Extras carry the document id, whether to start by taking a photo, and a help page
        // address from the configured fiscal service.
        Intent intent = new Intent(context, DocumentScanDetailActivity.class);
        intent.putExtra("takePicture", takePhoto);
        intent.putExtra("documentId", documentId);
        intent.putExtra("helpURL", AppSettings.getFiscalService().getHelpUrl(R.string.help_faq_base_done));
        context.startActivity(intent);
    }

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.document_scan_detail);

        // Arguments
        Bundle args = getIntent().getExtras();
        // Without extras the id stays 0 and takePicture stays false.
        if (args != null) {
            takePicture = args.getBoolean("takePicture");
            documentId = args.getLong("documentId");
        }

        // Load the document
        document = ExchangePackage.findById(documentId);

        // When new, make work in progress
        if (document.getSyncStatus() == null) {
            // A null sync status is taken as new; saving WORK here means reopening the document
            // later skips this step.
            document.saveWithSyncStatus(SyncStatus.WORK);
        }

        // Set the title
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (document.documentRef != null) {
                // Long references go through setActionBarTitle: over 8 characters on a large
                // portrait screen, or over 19 in landscape. Example: a 12-character reference uses
                // it on a large portrait screen but plain setTitle in landscape or on a small
                // portrait one.
                if ((document.documentRef.length() > 8 && isLargeScreen() && isPortrait())
                        || (!isPortrait() && document.documentRef.length() > 19)) {
                    setActionBarTitle(document.documentRef, bar, false);
                } else {
                    bar.setTitle(document.documentRef);
                }
            } else {
                bar.setTitle(null);
            }
        }

        // Initialize details and list
        getDetailFragment();
        getListFragment();
    }

    /**
     * On pause, stop detail panel animations
     */
    @Override
    protected void onPause() {
        super.onPause();
        View v = findViewById(R.id.detailpanel);
        if (v != null) {
            // Cancelling the running animation stops it from continuing while the activity is
            // paused.
            v.animate().cancel();
        }
    }

    /**
     * Get detail fragment
     *
     * @return Detail fragment
     */
    private DocumentEditFragment getDetailFragment() {
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // created and added only when none exists; otherwise the panel would get a second copy.
        DocumentEditFragment detail = (DocumentEditFragment) getSupportFragmentManager().findFragmentByTag("tag_detail");
        if (detail == null) {
            detail = DocumentEditFragment.newInstance(documentId, takePicture);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.detailpanel, detail, "tag_detail")
                    .commit();
        }
        return detail;
    }

    /**
     * Get list fragment
     *
     * @return Item list fragment
     */
    private ScanListFragment getListFragment() {
        ScanListFragment list = (ScanListFragment) getSupportFragmentManager().findFragmentByTag("tag_list");
        if (list == null) {
            list = ScanListFragment.newInstance(documentId, takePicture);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.itemlistpanel, list, "tag_list")
                    .commit();
        }
        return list;
    }
}
