/*
 * Shows the images linked to one exchange package in a grid and manages them. New images come back
 * from the cropper and are stored as streams linked to the package; the images of WORK packages
 * can be previewed, or unlinked after confirmation. The list scans is loaded in onCreate and
 * shared with ScanImageAdapter, so each reload refills it in place. The cropper starts from the
 * menu, from the open_camera argument on first creation, or from an "addImage" string posted on
 * the EventBus while the fragment is started.
 */
package app.scan;

import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.model.ExchangePackage;
import app.model.ExchangeStream;
import app.model.Entity;
import app.model.LinkPackageStream;


import app.util.RepeatingTouchListener;

import app.dialog.QuantityDialogListener;
import app.dialog.CompatConfirmDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import eu.ralsaren.pantheonra.R;

public class ScanListFragment extends Fragment implements QuantityDialogListener {
    private ExchangePackage document;
    private ArrayList<ExchangeStream> scans;
    private ScanImageAdapter scanAdapter;
    /**
     * Row id of the image last clicked or long-clicked. It is kept in saved state, so a delete
     * confirmed after recreation still targets the same image.
     */
    private Long selectedScanId;
    /**
     * Registered in onCreate, because a result launcher must be registered before the fragment is
     * started.
     */
    ActivityResultLauncher<CropImageContractOptions> cropLauncher;

    public static ScanListFragment newInstance(long docId, boolean openCameraSignal) {
        ScanListFragment scanListFragment = new ScanListFragment();
        Bundle args = new Bundle();
        args.putLong("document_id", docId);
        args.putBoolean("open_camera", openCameraSignal);
        scanListFragment.setArguments(args);
        return scanListFragment;
    }

    private void setupGrid( View rootView ) {
        GridView gridView = (GridView) rootView.findViewById( R.id.scanned_images_grid );
        gridView.setAdapter( scanAdapter );
        gridView.setNumColumns( computeColumnCount() );
        // Click and long-click handlers exist only for WORK packages; any other package shows a
        // read-only grid.
        if ( document.getSyncStatus() == SyncStatus.WORK ) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id) {
                    Context context = view.getContext();
                    selectedScanId = ((ExchangeStream) parent.getItemAtPosition(position)).rowId;
                    CompatConfirmDialogFragment dialog = CompatConfirmDialogFragment.newInstance(context.getString(R.string.delete_image), context.getString(R.string.yes));
                    // Request code 101 and the tag "tag_DeleteScan" route the confirmation back to
                    // onConfirmed in this fragment.
                    dialog.setTargetFragment(ScanListFragment.this, 101);
                    dialog.show(getFragmentManager(), "tag_DeleteScan");

                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    showScanPreview( parent, position );
                }
            });
        }
    }

    /**
     * Creates a stream for the file path, links it to the package, and refills the shared list
     * from the database. When the list holds exactly one image, the activity's menus are rebuilt,
     * because menu items depend on whether the package has any stream. The caller notifies the
     * adapter.
     */
    private void addScan( String url ) {
        Entity image = ExchangeStream.createFromUrl( url );
        LinkPackageStream.create(document.rowId, image.rowId);
        scans.clear();
        scans.addAll( ExchangeStream.findByPackageId( document.rowId ) );
        if ( scans.size() != 0 ) {
            if ( scans.size() == 1 ) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    private void deleteSelectedScan() {
        // Removes only this package's link; the stream row itself is deleted only when no package
        // links to it any longer.
        LinkPackageStream link = LinkPackageStream.findByPackageAndStreams(document.rowId, selectedScanId);
        link.delete();
        if ( LinkPackageStream.findAllByStreams( selectedScanId ).size() == 0 ) {
            ExchangeStream.findById(selectedScanId).delete();
        }
        scans.clear();
        scans.addAll( ExchangeStream.findByPackageId( document.rowId ) );
        scanAdapter.notifyDataSetChanged();
        // Rebuilds the menus once the last image is gone, mirroring the one-image case in addScan.
        if ( scans.size() == 0 ) {
            getActivity().invalidateOptionsMenu();
        }
    }

    public boolean isPhone() {
        return !getResources().getBoolean(R.bool.is_tablet);
    }

    public void registerBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Density is truncated to an int before scaling, e.g. 2.75 becomes 2, which gives 200 px on
     * phones and 400 px on tablets.
     */
    int computeItemSize() {
        int itemSize = 0;
        int baseDensity = (int) getResources().getDisplayMetrics().density;
        if (isPhone()) {
            itemSize = baseDensity * 100;
        } else {
            itemSize = baseDensity * 200;
        }
        return itemSize;
    }

    public void showScanPreview(AdapterView<?> parent, int position) {
        selectedScanId = ( (ExchangeStream) parent.getItemAtPosition(position) ).rowId;
        // The path is looked up again by id via intValue, then shown full screen in a dialog with
        // no title and a transparent background.
        String clickedImagePath = ExchangeStream.findUrlById( selectedScanId.intValue() );
        Dialog scanPreviewDialog = new Dialog( getActivity() );

        scanPreviewDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        (scanPreviewDialog.getWindow()).setBackgroundDrawable( new ColorDrawable( 0 ) );

        ImageView previewImage = new ImageView( getActivity() );
        previewImage.setImageURI(Uri.parse(clickedImagePath ) );

        // The dialog closes from the listener's onRepeat callback.
        previewImage.setOnTouchListener(new RepeatingTouchListener() {
            @Override
            public void onRepeat( View view ) {
                scanPreviewDialog.dismiss();
            }
        });

        scanPreviewDialog.setContentView( previewImage );
        scanPreviewDialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        scanPreviewDialog.show();
    };

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCancelled(DialogFragment dialog) {

    }

    @Override
    public void onConfirmed(DialogFragment dialog) {
        // Only confirmations tagged "tag_DeleteScan" delete an image; any other dialog is ignored.
        if (dialog.getTag().equals("tag_DeleteScan")) {
            deleteSelectedScan();
        }
    }

    @Override
    public void onDismissed(DialogFragment dialog) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (null != arguments && arguments.containsKey("document_id")) {
            document = ExchangePackage.findById(arguments.getLong("document_id"));
        } else {
            Toast.makeText(getContext(), R.string.msg_error_document_notfound, Toast.LENGTH_SHORT).show();
        }

        // On success, the path of the cropped file becomes a new scan and the grid is refreshed; a
        // failed or cancelled crop goes to the else branch.
        cropLauncher = registerForActivityResult(
            new CropImageContract(),
            new ActivityResultCallback<CropImageView.CropResult>() {
                @Override
                public void onActivityResult(CropImageView.CropResult result) {
                    if (result == null) return;
                    if (result.getUriContent() != null && result.isSuccessful()) {
                        String compressedFilePath = result.getUriFilePath(getContext(), true);
                        addScan(compressedFilePath);
                        scanAdapter.notifyDataSetChanged();
                    } else {
                        // Closes only when no image has been added to the document yet.
                        if (scans.size() == 0) {
                            document.deleteWithChildren();
                            document = null;
                            getActivity().finish();
                        }
                    }
                }
            }
        );

        // Loaded after the launcher is registered. This same list instance goes to the adapter, so
        // addScan and deleteSelectedScan refill it instead of replacing it.
        scans = ExchangeStream.findByPackageId( document.rowId );
        scanAdapter = new ScanImageAdapter( getContext(), scans, computeItemSize() );

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("scannedItemId")) { selectedScanId = savedInstanceState.getLong("scannedItemId"); }
        }

        // Starts the cropper only on first creation, so restoring saved state after rotation does
        // not open it again.
        if (null != arguments && savedInstanceState == null) {
            if (arguments.containsKey("open_camera") && arguments.getBoolean("open_camera")) {
                startCrop();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The add-image item (id 1) exists only for WORK packages.
        if (document.getSyncStatus() == SyncStatus.WORK) {
            menu.add(Menu.NONE, 1, 1, R.string.scanImages)
                .setIcon(R.drawable.ic_add_photo_camera_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_grid, container, false);
        setupGrid( rootView );

        return rootView;
    }

    /**
     * Receives, on the main thread, every String posted on the default EventBus while this
     * fragment is registered; only "addImage" starts the cropper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String s) {
        if (s.equals("addImage")) {
            startCrop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1 : {
                startCrop();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if ( selectedScanId != null ) {
            outState.putLong( "scannedItemId", selectedScanId );
        }
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onStart() {
        super.onStart();
        registerBus();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBus();
    }

    /**
     * Fits item widths into the screen width, which is halved in landscape. E.g. in portrait, 1080
     * px with 200 px items gives 5.4, so 5 columns; an exact fit such as 1000 px gives 5, then
     * minus 1, so 4. In landscape, 2400 px is halved by integer division to 1200, which gives 6,
     * then 5.
     */
    int computeColumnCount() {
        float itemSize = computeItemSize();
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
            int columnCount = (int) ( screenWidth / itemSize );
            if (screenWidth % itemSize == 0) {
                columnCount -= 1;
            }
            return columnCount;
        } else {
            float screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int columnCount = (int) ( screenWidth / itemSize );
            if (screenWidth % itemSize == 0) {
                columnCount -= 1;
            }
            return columnCount;
        }
    }

    /**
     * Builds centred crop options with guidelines and zoom up to 8, then launches the cropper; the
     * result arrives in the callback registered in onCreate.
     */
    void startCrop() {
        // cropper 4.x: the options are public fields of CropImageOptions (no builder setters)
        CropImageOptions options = new CropImageOptions();
        options.scaleType = CropImageView.ScaleType.CENTER;
        options.guidelines = CropImageView.Guidelines.ON;
        options.maxZoom = 8;
        options.activityTitle = "Crop";
        CropImageContractOptions cropOptions = new CropImageContractOptions(null, options);

        cropLauncher.launch(cropOptions);
    }

}
