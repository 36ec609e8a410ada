/*
 * Shows the images of one scanned document in a grid and adds new ones through the image cropper.
 * onCreate loads the Document and its DocumentItem list. That list is shared with ImageAdapter, so
 * each change clears and refills it in place before the adapter is notified. A capture starts from
 * the menu, from the open_camera argument, or from an "addImage" event received while the fragment
 * is started. A successful crop creates a DocumentItem and links it to the document; a failed or
 * cancelled crop on a document with no images deletes the document and closes the activity. In
 * WORK status a tap shows an image full screen, and a long press offers to delete it through a
 * yes/no dialog.
 */
package eu.ralsaren.pantheonra.view.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.entity.DocumentItemLink;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.util.OnTouchContinuousListener;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListenerCompat;
import eu.ralsaren.pantheonra.view.dialog.SimpleYesNoDialogFragmentCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentScanImagesFragment extends Fragment implements IDialogYesNoListenerCompat {
    /**
     * Bundle key that keeps the selected item id across recreation, so a delete confirmed after a
     * rotation still knows its item.
     */
    public static final String STATE_SCANNED_ITEM_ID = "scannedItemId";
    private static final String ADD_IMAGE = "addImage";
    private static final String DOCUMENT_ID = "document_id";
    private static final String OPEN_CAMERA = "open_camera";
    private static final int MENU_NEW = 1;

    /**
     * Id of the image last tapped or long-pressed. deleteScan acts on this id.
     */
    private Long scannedItemId;
    private Document mDocument;
    private ImageAdapter adapter;
    /**
     * The same list instance is handed to ImageAdapter. It is never replaced, only cleared and
     * refilled, so notifyDataSetChanged shows the new contents.
     */
    private ArrayList<DocumentItem> scannedFiles;
    /**
     * Registered in onCreate, since registerForActivityResult must be called before the fragment
     * is started.
     */
    ActivityResultLauncher<CropImageContractOptions> cropImage;

    public DocumentScanImagesFragment() {
    }


    public static DocumentScanImagesFragment getInstance(long documentId, boolean openCamera) {
        DocumentScanImagesFragment fragment = new DocumentScanImagesFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(DOCUMENT_ID, documentId);
        bundle.putBoolean(OPEN_CAMERA, openCamera);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus subscription lasts only from onStart to onStop. Events posted while the fragment
        // is stopped are not handled here.
        registerEvent();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEvent();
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
        }

        cropImage = registerForActivityResult(new CropImageContract(),
                new ActivityResultCallback<CropImageView.CropResult>() {
                    @Override
                    public void onActivityResult(CropImageView.CropResult result) {

                        if (result != null) {
                            // Success path: the cropped file's path becomes a new item, then the
                            // grid refreshes.
                            if (result.getUriContent() != null && result.isSuccessful()) {
                                String currentPhotoPath = result.getUriFilePath(getContext(), true);
                                createScan(currentPhotoPath);
                                adapter.notifyDataSetChanged();
                            } else if (scannedFiles.size() == 0) {
                                mDocument.deleteCascade();
                                mDocument = null;
                                getActivity().finish();
                            }

                        }
                    }
                });

        // Needs mDocument, so it runs only after the document has been loaded above.
        scannedFiles = DocumentItem.queryAll(mDocument.id);
        adapter = new ImageAdapter(getContext(), scannedFiles, scaleSize());

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_SCANNED_ITEM_ID)) {
                scannedItemId = savedInstanceState.getLong(STATE_SCANNED_ITEM_ID);
            }
        }

        if (args != null) {
            // Only on first creation, so recreation does not relaunch the cropper.
            if (savedInstanceState == null) {
                if (args.containsKey(OPEN_CAMERA) && args.getBoolean(OPEN_CAMERA)) {
                    dispatchTakePictureIntent();
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_document_scan_images, container, false);
        setGrid(rootView);

        return rootView;
    }

    private void setGrid(View rootView) {

        GridView gridView = (GridView) rootView.findViewById(R.id.scannedFilesGridVIew);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(columnNumber());

        // Outside WORK status the grid only displays images; neither tap nor long press does
        // anything.
        if (mDocument.status() == SyncStatus.WORK) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    Context context = v.getContext();

                    // Stored before the dialog opens, because the answer arrives later in
                    // onDialogPositiveClick.
                    scannedItemId = ((DocumentItem) parent.getItemAtPosition(position)).id;

                    SimpleYesNoDialogFragmentCompat dialogFragment = SimpleYesNoDialogFragmentCompat.getInstance(context.getString(R.string.label_scanned_document),
                            context.getString(R.string.label_delete_scanned_document));
                    // The target fragment lets the dialog report back through
                    // IDialogYesNoListenerCompat. The tag set on the next line selects the delete
                    // action there.
                    dialogFragment.setTargetFragment(DocumentScanImagesFragment.this, 101);
                    dialogFragment.show(getFragmentManager(), "tag_DeleteScan");
                    return true;
                }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    showImage(parent, position);
                }
            });
        }


    }

    public void showImage(AdapterView<?> parent, int position) {

        scannedItemId = ((DocumentItem) parent.getItemAtPosition(position)).id;
        // The id is narrowed to int for queryOne, which returns the image location that is parsed
        // as a Uri below.
        String urlPic = DocumentItem.queryOne(scannedItemId.intValue());

        // A title-less dialog with a transparent background, stretched to full size, so only the
        // image shows.
        final Dialog builder = new Dialog(getActivity());
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        ImageView imageView = new ImageView(getActivity());
        imageView.setImageURI(Uri.parse(urlPic));
        imageView.setOnTouchListener(new OnTouchContinuousListener() {
            @Override
            public void onTouchRepeat(View v) {
                builder.dismiss();
            }
        });
        builder.setContentView(imageView);
        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        builder.show();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no image has been selected yet.
        if (scannedItemId != null) {
            outState.putLong(STATE_SCANNED_ITEM_ID, scannedItemId);
        }
        super.onSaveInstanceState(outState);
    }


    private void deleteScan() {
        //delete from link table
        DocumentItemLink documentItemLink = DocumentItemLink.getDocumentItemLink(mDocument.id, scannedItemId);
        documentItemLink.delete();
        //delete from item table
        if (DocumentItemLink.queryByDocumentItemId(scannedItemId).size() == 0) {
            DocumentItem scannedItem = DocumentItem.get(scannedItemId);
            scannedItem.delete();
        }
        //delete from list
        scannedFiles.clear();
        // Refilled from the database after the delete.
        scannedFiles.addAll(DocumentItem.queryAll(mDocument.id));
        adapter.notifyDataSetChanged();

        // When the last image goes, the activity's options menu is rebuilt, so entries that need
        // at least one image are dropped.
        if (scannedFiles.size() == 0) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // New images can be added only in WORK status.
        if (mDocument.status() == SyncStatus.WORK) {
            menu.add(Menu.NONE, MENU_NEW, 1, R.string.menu_new).
                    setIcon(R.drawable.add_new_document).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_NEW:
                dispatchTakePictureIntent();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fits cells of scaleSize pixels across the screen width. Example: 1080 px wide with 300 px
     * cells gives 3 columns; 1200 px gives 4, and the exact fit then subtracts one, giving 3.
     */
    int columnNumber() {
        float scalefectror = scaleSize();
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Value 2 is Configuration.ORIENTATION_LANDSCAPE. In landscape only half the width is
        // used.
        if (getResources().getConfiguration().orientation == 2) {
            screenWidth = screenWidth / 2;
        }

        int fullrow = (int) (screenWidth / scalefectror);
        if (screenWidth % scalefectror == 0) {
            fullrow = fullrow - 1;
        }
        return fullrow;
    }

    int scaleSize() {
        float dpi = getResources().getDisplayMetrics().density;
        // The density is truncated before multiplying: 2.625 becomes 2, giving 200 px, and a
        // tablet doubles this to 400 px.
        int size = 100 * (int) dpi;
        if (!isPhone()) {
            return 2 * size;
        } else
            return size;
    }

    public boolean isPhone() {
        // Reads the boolean resource tablet; a device counts as a phone when it is false.
        return !getResources().getBoolean(R.bool.tablet);
    }

    void dispatchTakePictureIntent() {
        // Cropper setup: centered image, guidelines on, zoom up to 8x, and a crop button labelled
        // "Crop".
        CropImageContractOptions options = new CropImageContractOptions(null, new CropImageOptions())
                .setScaleType(CropImageView.ScaleType.CENTER)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMaxZoom(8)
                .setCropMenuCropButtonTitle("Crop");

        // The result arrives in the callback registered in onCreate.
        cropImage.launch(options);
    }

    private File createImageFile() throws IOException {

        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String event) {
        if (event.equals(ADD_IMAGE)) {
            dispatchTakePictureIntent();
        }
    }

    public void registerEvent() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEvent() {
        EventBus.getDefault().unregister(this);
    }

    private void createScan(String filePath) {
        // The item is created from the cropped file's path and then linked to this document.
        DocumentItem documentItem = DocumentItem.createNewScannedDocument(filePath);
        DocumentItemLink.createDocumentLink(mDocument.id, documentItem.id);

        scannedFiles.clear();
        scannedFiles.addAll(DocumentItem.queryAll(mDocument.id));

        if (scannedFiles.size() != 0) {
            // When the first image is added, the menu is rebuilt so entries that need an image
            // appear. The caller refreshes the adapter.
            if (scannedFiles.size() == 1) {
                getActivity().invalidateOptionsMenu();
            }
        }

    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        // Only the delete-scan dialog triggers a delete.
        if (dialog.getTag().equals("tag_DeleteScan")) {
            deleteScan();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {

    }


}
