/*
 * Shows and edits one scanned exchange package: it loads the package by its "document_id" value,
 * fills the number, note, sync checkbox and partner views, and writes edits back. While the status
 * is WORK, b1 saves the edits as a draft through saveDocument(false). The confirm menu entry saves
 * with confirm true, finishes and starts a sync in both directions, while the delete entry removes
 * the package with its links. Adding a scan is not done here: openCamera posts "addImage" on the
 * event bus, and DocumentScanImagesFragment handles that event by launching its crop flow.
 */
package document.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.cloud.SyncType;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import db.DbSession;

import app.entity.ExchangePackageEntity;
import app.entity.ExchangeStream;
import app.entity.PartnerEntity;

import eu.ralsaren.pantheonra.enums.SyncStatus;

import app.event.EventBus;

import app.util.ViewUtils;

public class DocumentDetailFragment extends Fragment {
    /**
     * Loaded in L0 and set to null by closeDocument; b1 checks for null before saving.
     */
    private ExchangePackageEntity document;

    /**
     * Deletes the package together with its links, then clears the field so the null check in b1
     * does not write the deleted record back.
     */
    private void closeDocument() {
        document.deleteWithLinks();
        document = null;
    }

    /**
     * Packs the id and the camera flag under the same keys that L0 reads, "document_id" and
     * "open_camera".
     */
    public static DocumentDetailFragment newInstance(long documentId, boolean openCamera) {
        DocumentDetailFragment documentDetailFragment = new DocumentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("document_id", documentId);
        bundle.putBoolean("open_camera", openCamera);
        documentDetailFragment.W1(bundle);
        return documentDetailFragment;
    }

    /**
     * Copies the note and checkbox state from the view returned by p0() into the entity inside one
     * transaction. endTransaction2 runs in finally even if a step throws, and
     * markTransactionSuccessful is reached only when every step succeeded. With confirm true the
     * status becomes READY, and packages of type "A" go through prepareForSync first; with confirm
     * false the entity is only marked dirty.
     */
    private void saveDocument(boolean confirm) {
        DbSession.beginTransaction2();
        try {
            document.note = ViewUtils.readNonEmptyTextFromView(p0(), R.id.Note);
            document.syncToPantheon = ViewUtils.isChecked(p0(), R.id.SyncToPantheon);
            if (confirm) {
                if (document.type.equals("A")) {
                    document.prepareForSync();
                }
                document.setSyncStatus(SyncStatus.READY);
            } else {
                document.markDirty();
            }
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Stores the chosen partner id and saves, then shows the partner name by looking the partner
     * up again from the stored id.
     */
    private void attachPartner(Long l) {
        document.setPartnerId(l);
        document.save();
        ViewUtils.setViewText(this.p0(), R.id.Partner,
                PartnerEntity.findById(document.partnerId).name);
    }

    @Override
    public void G0(int requestCode, int resultCode, Intent intent) {
        // Request code 101 carries the picked partner id in the "result" long extra. A missing
        // extra yields the default -1, and any negative value means no partner, so nothing is
        // attached.
        if (requestCode == 101 && intent != null) {
            Long partnerId;
            if (intent.getLongExtra("result", -1L) < 0L)
                partnerId = null;
            else {
                partnerId = Long.valueOf(intent.getLongExtra("result", -1L));
            }
            if (partnerId != null)
                attachPartner(partnerId);
        }
        super.G0(requestCode, resultCode, intent);
    }

    @Override
    public void L0(Bundle bundle) {
        super.L0(bundle);
        Y1(true);
        Bundle extras = D();
        // Without an id, a toast is shown and x().finish() is called, and document stays null.
        if (extras != null && extras.containsKey("document_id")) {
            document = ExchangePackageEntity.findById(extras.getLong("document_id"));
        } else {
            Toast.makeText(
                    F(),
                    R.string.label_missing_document_id,
                    Toast.LENGTH_SHORT
            ).show();
            this.x().finish();
        }

        // The camera opens only when bundle is null and open_camera is true, so a call that has a
        // saved bundle posts no second "addImage".
        if (extras != null && bundle == null && extras.containsKey("open_camera")
                && extras.getBoolean("open_camera")) {
            openCamera();
        }
    }

    @Override
    public void O0(Menu menu, MenuInflater menuInflater) {
        // Both entries exist only while the package is WORK. Confirm (id 24) also needs at least
        // one stream linked to the package; DocumentScanImagesFragment calls
        // invalidateOptionsMenu() when its image count becomes 1 or 0, which are the points where
        // this test can change.
        if (document.getSyncStatus() == SyncStatus.WORK) {
            menu.add(0, 10, 2, R.string.menu_delete)
                    .setIcon(R.drawable.ic_trash)
                    .setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                    );

            if (ExchangeStream.listByPackage(document.entityId).size() > 0) {
                menu.add(0, 24, 0, R.string.menu_confirm_scan)
                        .setIcon(R.drawable.ic_save_grey)
                        .setShowAsAction(
                                MenuItem.SHOW_AS_ACTION_IF_ROOM
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT
                        );
            }
        }
        super.O0(menu, menuInflater);
    }

    @Override
    public View P0(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_document_scan_detail, viewGroup, false);
        // When document is null, the layout is returned with no data and no listeners.
        ExchangePackageEntity exchangePackageEntity = document;
        if (exchangePackageEntity != null) {
            ViewUtils.setViewText(inflate, R.id.Number, exchangePackageEntity.documentRef);
            ViewUtils.setViewText(inflate, R.id.Note, document.note);
            ViewUtils.setChecked(inflate, R.id.SyncToPantheon, document.syncToPantheon);
            // The document number is shown read-only in every status.
            ViewUtils.setEnabledById(inflate, R.id.Number, false);
            if (document.partnerId != null) {
                ViewUtils.setViewText(inflate, R.id.Partner, PartnerEntity.findById(document.partnerId).name);
            }
            // Outside WORK, the note and sync checkbox are locked and no click listeners are set,
            // so the partner and the scans cannot change.
            if (document.getSyncStatus() != SyncStatus.WORK) {
                ViewUtils.setEnabledById(inflate, R.id.Note, false);
                ViewUtils.setEnabledById(inflate, R.id.SyncToPantheon, false);
            } else {
                View findViewById = inflate.findViewById(R.id.Partner);
                View findViewById2 = inflate.findViewById(R.id.buttonAddPartner);
                // Only type "A" packages get partner selection; the partner text and its add
                // button both open the same registration screen.
                if (document.type.equals("A")) {
                    findViewById.setOnClickListener(view -> {
                        PartnerActivity.startRegisterFromSupportFragment(this.F(), this);
                    });
                    findViewById2.setOnClickListener(view -> {
                        PartnerActivity.startRegisterFromSupportFragment(this.F(), this);
                    });
                }
                inflate.findViewById(R.id.addNewScan).setOnClickListener(view -> {
                    openCamera();
                });
            }
        }
        return inflate;
    }

    @Override
    public boolean Z0(MenuItem menuItem) {
        // Id 24 is the confirm entry and id 10 is the delete entry, both added in O0.
        int itemId = menuItem.getItemId();
        if (itemId != 10) {
            if (itemId != 24) {
                return super.Z0(menuItem);
            }
            // The transaction in saveDocument commits the READY status before finish and startSync
            // run.
            saveDocument(true);
            this.x().finish();
            SyncDataService.startSync(this.F(), SyncType.BOTH);
            return true;
        }
        closeDocument();
        x().finish();
        return true;
    }

    @Override
    public void b1() {
        super.b1();
        // Skips the draft save once document is null or its status is no longer WORK.
        if (document != null && document.getSyncStatus() == SyncStatus.WORK) {
            saveDocument(false);
        }

    }

    void openCamera() {
        EventBus.getDefault().post("addImage");
    }
}
