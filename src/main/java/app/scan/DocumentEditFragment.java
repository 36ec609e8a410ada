/*
 * Edit screen for one exchange package, loaded by the id in its arguments. It shows the reference,
 * note, sync flag and partner, and for WORK packages it allows editing, adding scans, choosing a
 * partner, dismissing, or saving as READY. Fields are written back on pause and on save inside a
 * database transaction. A scan is requested by posting the string "addImage" on the default
 * EventBus, which ScanListFragment handles. The chosen partner returns through onActivityResult
 * with request code 101.
 */
package app.scan;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import db.DbSession;

import app.model.ExchangePackage;
import app.model.ExchangeStream;
import app.model.Partner;


import app.util.ViewHelper;

import app.money.BillingException;
import app.money.InvoiceNumber;
import app.config.AppSettings;
import app.api.TransferDirection;
import app.mode.SessionManager;

import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

public class DocumentEditFragment extends Fragment {

    /**
     * Loaded in onCreate and dereferenced by most methods, which therefore assume the lookup found
     * a row; set to null once the package is deleted.
     */
    private ExchangePackage document;
    private EditText nameInput;
    private EditText numberInput;

    /**
     * Deletes the package with its children and drops the reference, so the null check in onPause
     * skips saving it again.
     */
    private void releaseDocument() {
        document.deleteWithChildren();
        document = null;
    }

    /**
     * Runs only for isAdUser users. It re-enables the note field, and the reference field only
     * while the package has no reference yet, undoing what onCreateView disabled, then wires the
     * submit button to submitForm.
     */
    private void setupInputs(View rootView) {

        ViewHelper.setEnabledById(rootView, R.id.etDocumentNote, true);
        if (TextUtils.isEmpty(document.documentRef)) {
            ViewHelper.setEnabledById(rootView, R.id.etDocumentRef, true);
        }
        nameInput = (EditText) rootView.findViewById(R.id.etDocumentNote);
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        numberInput = (EditText) rootView.findViewById(R.id.etDocumentRef);
        numberInput.setFocusable(true);
        numberInput.setFocusableInTouchMode(true);
        rootView.findViewById(R.id.btSubmitDocument).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
    }

    /**
     * The id and camera flag travel in the arguments bundle so they survive fragment recreation;
     * onCreate reads both.
     */
    public static DocumentEditFragment newInstance(long docId, boolean openCameraSignal) {
        DocumentEditFragment documentEditFragment = new DocumentEditFragment();
        Bundle args = new Bundle();
        args.putLong("document_id", docId);
        args.putBoolean("open_camera", openCameraSignal);
        documentEditFragment.setArguments(args);
        return documentEditFragment;
    }

    /**
     * Copies the note and the sync checkbox from the current view, so the view must exist. When
     * setFiled is true, a type "A" package gets a document number first and the package is stored
     * with status READY; otherwise it is saved with its status unchanged. The transaction is
     * marked successful only if no step threw, and it always ends in finally.
     */
    private void saveDocument(boolean setFiled) {
        DbSession.beginTransaction2();
        try {
            document.note = ViewHelper.readText(getView(), R.id.etDocumentNote);
            document.syncToPantheon = ViewHelper.isCheckedInView(getView(), R.id.cbSyncToPantheon);

            if (setFiled) {
                if (document.type.equals("A") ) {
                    document.assignDocumentNumber();
                }
                document.saveWithSyncStatus(SyncStatus.READY);
            }
            else {
                document.save();
            }
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
    }

    /**
     * Takes the text before the first "/" as the number, e.g. "42/2024" gives 42 and "17" gives
     * 17. A non-numeric part throws NumberFormatException, which is only printed, so the form
     * stays open and the package is left untouched.
     */
    private void submitForm() {
        try {
            String receiptNumberString = numberInput.getText().toString();
            String receiptNumberLeft = receiptNumberString.split("/")[0];
            Long receiptNumberLong = Long.parseLong( receiptNumberLeft );
            // The counter is keyed by business year and "document_scan_number". A BillingException
            // here leaves the document unchanged and skips markReady and finish.
            InvoiceNumber.setCounter(AppSettings.getBusinessYear(), receiptNumberLong, "document_scan_number");
            // Reached only after the counter accepted the number; the note, the full reference
            // text and its numeric part are then saved together.
            document.note = nameInput.getText().toString();
            document.documentRef = receiptNumberString;
            document.documentNum = receiptNumberLong;
            document.save();
            Toast.makeText(getActivity(), getString(R.string.msg_dialog_success), Toast.LENGTH_SHORT)
                    .show();
            getActivity().finish();
        } catch (BillingException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the chosen partner, saves it in a transaction, and shows the partner's name looked up
     * again by the stored id.
     */
    private void onScanSelected(Long selectedPartnerId) {
        document.setPartnerId(selectedPartnerId);
        document.saveInTransaction();
        ViewHelper.setTextById(getView(), R.id.tvDialogPartnerName, Partner.findByPartnerId(document.partnerId).name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        // 101: partner picked in PartnerActivity
        if (requestCode == 101 && results != null) {
            // getLongExtra returns -1 when the extra is missing, so a missing or negative "result"
            // becomes null and no partner is set.
            Long partnerId = results.getLongExtra("result", -1) < 0 ? null : results.getLongExtra("result", -1);
            if (partnerId != null) {
                onScanSelected(partnerId);
            }
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // Without a document id, the fragment shows a toast and finishes its activity, and
        // document stays null.
        if (null != arguments && arguments.containsKey("document_id")) {
            document = ExchangePackage.findById(arguments.getLong("document_id"));
        } else {
            Toast.makeText(getContext(), R.string.msg_error_document_notfound, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }

        // The camera opens only on first creation, not on restore from saved state, so rotating
        // the screen does not open it again.
        if (null != arguments && savedInstanceState == null) {
            if (arguments.containsKey("open_camera") && arguments.getBoolean("open_camera")) {
                openCamera();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items appear only for WORK packages: dismiss (id 10) always, and save (id 24) only once
        // at least one stream is linked to the package.
        if (document.getSyncStatus() == SyncStatus.WORK) {
            menu.add(Menu.NONE, 10, 2, R.string.dismiss)
                    .setIcon(R.drawable.ic_clear_36dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            if (ExchangeStream.findByPackageId( document.rowId ).size() > 0) {
                menu.add(Menu.NONE, 24, 0, R.string.save_document)
                        .setIcon(R.drawable.ic_save_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_images, container, false);

        if (document != null) {
            ViewHelper.setTextById(rootView, R.id.etDocumentRef, document.documentRef);
            ViewHelper.setTextById(rootView, R.id.etDocumentNote, document.note);
            ViewHelper.setCheckedInView(rootView, R.id.cbSyncToPantheon, document.syncToPantheon);
            // The reference field starts disabled for every user; setupInputs may enable it again
            // for admin users.
            ViewHelper.setEnabledById(rootView, R.id.etDocumentRef, false);

            Long partnerId = document.partnerId;
            if (partnerId != null) {
                ViewHelper.setTextById(rootView, R.id.tvDialogPartnerName,
                    Partner.findByPartnerId(partnerId).name);
            }

            // Non-WORK packages are read-only: the note and sync checkbox are disabled, and no
            // partner or scan listeners are attached.
            if (document.getSyncStatus() != SyncStatus.WORK) {
                ViewHelper.setEnabledById(rootView, R.id.etDocumentNote, false);
                ViewHelper.setEnabledById(rootView, R.id.cbSyncToPantheon, false);
            } else {
                View partnerRecord = rootView.findViewById(R.id.tvDialogPartnerName);
                View selectPartnerButton = rootView.findViewById(R.id.btSelectPartner);
                // Partner selection exists only for type "A". Both the name label and the button
                // open PartnerActivity, whose result comes back in onActivityResult.
                if (document.type.equals("A")) {
                    partnerRecord.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PartnerActivity.startRegisterFromSupportFragment(getContext(), DocumentEditFragment.this);
                        }
                    });
                    selectPartnerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PartnerActivity.startRegisterFromSupportFragment(getContext(), DocumentEditFragment.this);
                        }
                    });
                }
                rootView.findViewById(R.id.btScanImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCamera();
                    }
                });
            }
        }

        if (SessionManager.getCurrentUser().isAdUser()) { // super admin ("ad"), as the eu DocumentScanDetailFragment
            ViewHelper.setVisibilityById(rootView, R.id.llDocumentDetails, View.VISIBLE);
            setupInputs(rootView);
        } else {
            // INVISIBLE rather than GONE, so the details block still takes up its layout space.
            ViewHelper.setVisibilityById(rootView, R.id.llDocumentDetails, View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 10 : {
                // Dismiss deletes the package and its children, then closes the screen.
                releaseDocument();
                getActivity().finish();
                return true;
            }
            case 24 : {
                // Saves as READY, numbering type "A" packages, closes the screen and starts a sync
                // in both directions.
                saveDocument(true);
                getActivity().finish();
                SyncDataService.startSync(getContext(), TransferDirection.BOTH);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves only WORK packages, keeping their status; a released package is null and is
        // skipped.
        if (document != null && document.getSyncStatus() == SyncStatus.WORK) {
            saveDocument(false);
        }
    }

    /**
     * ScanListFragment receives this post only while it is registered, between its onStart and
     * onStop, and then starts the cropper.
     */
    void openCamera() {
        EventBus.getDefault().post("addImage");
    }

}
