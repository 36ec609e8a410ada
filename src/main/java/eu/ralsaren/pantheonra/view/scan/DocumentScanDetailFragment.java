/*
 * Shows and edits the header of one scanned document: the note, the number, the partner and the
 * sync flag. It loads the Document by the id in the fragment arguments, and allows changes only
 * while the document's status is WORK. It does not take pictures itself; it posts the "addImage"
 * string on the default EventBus, and DocumentScanImagesFragment launches the cropper when it
 * receives it. A WORK document is saved on every pause. The confirm menu item saves it with status
 * READY, closes the activity and starts a two-way sync. Super admins also get a save button that
 * writes the edited number and note and moves the invoice-number counter.
 */
package eu.ralsaren.pantheonra.view.scan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.InvoiceNumber;
import eu.ralsaren.pantheonra.cloud.Direction;
import eu.ralsaren.pantheonra.cloud.SyncDataService;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import org.greenrobot.eventbus.EventBus;

public class DocumentScanDetailFragment extends Fragment {

    /**
     * Bundle key for the document id; DocumentScanImagesFragment uses the same value, so both
     * fragments can be built from the same id.
     */
    public static final String DOCUMENT_ID = "document_id";
    /**
     * Must match ADD_IMAGE in DocumentScanImagesFragment, whose subscriber compares the posted
     * string with equals.
     */
    private static final String ADD_IMAGE = "addImage";
    private static final String OPEN_CAMERA = "open_camera";
    /**
     * Only a result carrying this request code is read as a partner choice.
     */
    private static final int CHOOSE_PARTNER_REQUEST = 101;
    private static final int MENU_DELETE = 10;
    private static final int MENU_CONFIRM_SCAN = 24;

    /**
     * Loaded in onCreate and set to null by delete(), which stops onPause from saving a deleted
     * document.
     */
    private Document mDocument;
    /**
     * Set only in editDocumentDetail, that is only for super admins; saveEditedDocument reads both
     * fields.
     */
    private EditText note;
    private EditText number;

    public DocumentScanDetailFragment() {
    }

    public static DocumentScanDetailFragment getInstance(long documentId, boolean openCamera) {
        DocumentScanDetailFragment fragment = new DocumentScanDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(DOCUMENT_ID, documentId);
        bundle.putBoolean(OPEN_CAMERA, openCamera);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();

        if (args != null && args.containsKey(DOCUMENT_ID)) {
            mDocument = Document.get(args.getLong(DOCUMENT_ID));
        } else {
            Toast.makeText(getContext(), R.string.label_missing_document_id, Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
        if (args != null) {
            // savedInstanceState is null only on first creation, so the camera opens once and not
            // again when the fragment is recreated.
            if (savedInstanceState == null) {
                if (args.containsKey(OPEN_CAMERA) && args.getBoolean(OPEN_CAMERA)) {
                    dispatchTakePictureIntent();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document_scan_detail, container, false);
        if (mDocument != null) {
            ViewUtil.setText(rootView, R.id.Number, mDocument.document_ref);
            ViewUtil.setText(rootView, R.id.Note, mDocument.note);
            ViewUtil.setChecked(rootView, R.id.SyncToPantheon, mDocument.sync_to_pantheon);
            // The number starts disabled; editDocumentDetail re-enables it for super admins when
            // document_ref is empty.
            ViewUtil.setEnabled(rootView, R.id.Number, false);

            if (mDocument.partner_id != null) {
                ViewUtil.setText(rootView, R.id.Partner, Partner.get(mDocument.partner_id).name);
            }

            // Outside WORK status the fields stay read-only, and the partner, add-partner and
            // add-scan views get no click listeners.
            if (mDocument.status() != SyncStatus.WORK) {
                ViewUtil.setEnabled(rootView, R.id.Note, false);
                ViewUtil.setEnabled(rootView, R.id.SyncToPantheon, false);

            } else {   //status = Work

                View partner = rootView.findViewById(R.id.Partner);
                View buttonAddPartner = rootView.findViewById(R.id.buttonAddPartner);

                // Only documents of type "A" let the user pick a partner.
                if (mDocument.type.equals("A")) {

                    partner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PartnerActivity.startForResponse(getContext(), DocumentScanDetailFragment.this);
                        }
                    });
                    buttonAddPartner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PartnerActivity.startForResponse(getContext(), DocumentScanDetailFragment.this);
                        }
                    });
                }


                View addDocument = rootView.findViewById(R.id.addNewScan);
                addDocument.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dispatchTakePictureIntent();
                    }
                });
            }
        }

        // Runs after the status checks, so for a super admin the Note field is enabled again even
        // on a document that is no longer in WORK status.
        if(Login.getCurrentUser().isSuperAdmin()) {
            ViewUtil.setVisibility(rootView, R.id.saveLayout, View.VISIBLE);
            //Super admin can edit document
            editDocumentDetail(rootView);
        }else {
            // INVISIBLE hides the save layout but keeps its space in the layout.
            ViewUtil.setVisibility(rootView, R.id.saveLayout, View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A partner is taken whenever the intent carries a "result" extra of 0 or more.
        if(requestCode == CHOOSE_PARTNER_REQUEST && data != null){

            // -1 is the default used when the extra is absent; any negative value becomes null. A
            // result of 42 gives partner 42, and -1 gives no change.
            Long result = data.getLongExtra("result", -1) < 0 ? null : data.getLongExtra("result", -1);
            if(result != null) {
                setPartner(result);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onPause() {
        super.onPause();
        // Autosave of note and sync flag; status is kept, since save(false) calls plain save().
        if (mDocument != null && mDocument.status() == SyncStatus.WORK) {
            save(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Delete is offered only in WORK status. Confirm needs at least one linked DocumentItem.
        if (mDocument.status() == SyncStatus.WORK) {
            menu.add(Menu.NONE, MENU_DELETE, 2, R.string.menu_delete).
                    setIcon(R.drawable.ic_trash).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            if (DocumentItem.queryAll(mDocument.id).size() > 0) {
                menu.add(Menu.NONE, MENU_CONFIRM_SCAN, Menu.NONE, R.string.menu_confirm_scan).
                        setIcon(R.drawable.ic_save_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_CONFIRM_SCAN:
                // The document is saved as READY before the activity closes and the sync starts,
                // so the sync sees the new status.
                save(true);
                getActivity().finish();
                SyncDataService.startSync(getContext(), Direction.BOTH);
                return true;

            case MENU_DELETE:
                delete();
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void save(final boolean markForSending) {
        // Both field updates and the save run in one DbSession; success() is reached only if no
        // step throws, and end() always runs.
        DbSession.begin();
        try {
            // Reads from the fragment's current view, so this must run while the view exists.
            mDocument.note = ViewUtil.getText(getView(), R.id.Note);
            mDocument.sync_to_pantheon = ViewUtil.getChecked(getView(), R.id.SyncToPantheon);
            if (markForSending) {
                //create document name before sending to the server
                if (mDocument.type.equals("A")) {
                    mDocument.setDocumentName();
                }
                mDocument.save(SyncStatus.READY);
            } else {
                mDocument.save();
            }
            DbSession.success();
        } finally {
            DbSession.end();
        }
    }

    private void delete() {
        // deleteCascade removes the document and its dependent rows. Clearing the reference keeps
        // the onPause autosave from writing it back.
        mDocument.deleteCascade();
        mDocument = null;
    }

    private void setPartner(Long partnerId) {
        mDocument.setPartner(partnerId);
        // saveAndCommit stores the partner at once, independent of the onPause autosave.
        mDocument.saveAndCommit();
        ViewUtil.setText(getView(), R.id.Partner, Partner.get(mDocument.partner_id).name);
    }

    void dispatchTakePictureIntent() {
        // Reaches DocumentScanImagesFragment only while it is registered, between its onStart and
        // onStop.
        EventBus.getDefault().post(ADD_IMAGE);
    }

    private void editDocumentDetail(View rootView) {

        // Enable the Note field
        ViewUtil.setEnabled(rootView, R.id.Note, true);

        // Enable the Number field if the number is not set
        if (TextUtils.isEmpty(mDocument.document_ref)) {
            ViewUtil.setEnabled(rootView, R.id.Number, true);
        }

        // Kept in fields because the save button's listener reads them later.
        note = (EditText) rootView.findViewById(R.id.Note);
        note.setFocusable(true);
        note.setFocusableInTouchMode(true);

        number = (EditText) rootView.findViewById(R.id.Number);
        number.setFocusable(true);
        number.setFocusableInTouchMode(true);

        Button save = (Button) rootView.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEditedDocument();
            }
        });

    }

    private void saveEditedDocument() {
        try {
            String documentText = number.getText().toString();
            // Only the part before the first "/" is parsed: "17/A" gives 17. A non-numeric text
            // throws NumberFormatException, caught below, so nothing is stored.
            Long newDocumentNum = Long.parseLong(documentText.split("/")[0]);

            if (newDocumentNum != null) {
                // Moves the "document_scan_number" counter of the current business year. A
                // BusinessError thrown here skips every document change and shows its message.
                InvoiceNumber.setCurrentInvoiceNumber(AppSettings.getBusinessYear(), newDocumentNum, "document_scan_number");
            }

            mDocument.note = note.getText().toString();
            mDocument.document_ref = documentText;
            mDocument.document_num = newDocumentNum;

            // Saved with its current status. The activity closes only after this succeeds.
            mDocument.save();
            Toast.makeText(getActivity(), getString(R.string.toast_document_edit_success), Toast.LENGTH_SHORT).show();
            getActivity().finish();

        } catch (BusinessError businessError) {
            businessError.printStackTrace();
            Toast.makeText(getActivity(), businessError.getMessage(), Toast.LENGTH_SHORT).show();

        } catch (NumberFormatException e) {
            // On a number that cannot be parsed, no toast is shown and the activity stays open.
            e.printStackTrace();
        }

    }
}
