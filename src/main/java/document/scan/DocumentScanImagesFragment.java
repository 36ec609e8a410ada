/*
 * Manages the images of one scanned package: it shows the package's streams as a grid of
 * thumbnails, adds new images through a crop flow and removes images after a confirmation dialog.
 * scannedImages is the same ArrayList handed to ImageAdapter, so refreshing it in place with clear
 * and addAll, followed by notifyDataSetChanged, updates the grid. The crop flow starts from the
 * menu entry, from the "open_camera" flag, or from an "addImage" string posted on the event bus
 * between registerBus in i1 and unregisterBus in j1. A crop that ends without an image, while the
 * package has no images, deletes the package and finishes.
 */
package document.scan;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.canhub.cropper.CropImageView;

import app.dialog.CompatConfirmDialogFragment;
import app.dialog.QuantityDialogListener;

import app.entity.ExchangePackageEntity;
import app.entity.ExchangeStream;
import app.entity.LinkPackageStreams;
import app.entity.StreamRecord;

import eu.ralsaren.pantheonra.enums.SyncStatus;

import app.event.EventBus;

import app.util.RepeatingTouchListener;

import crop.CropContract;
import crop.CropRequest;
import crop.CropSettings;

import eu.ralsaren.pantheonra.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DocumentScanImagesFragment extends Fragment implements QuantityDialogListener
{

	private ExchangePackageEntity document;
	private ImageAdapter adapter;
	/**
	 * Shared with the adapter, so replace its contents and never the reference, or the grid keeps
	 * showing the old list.
	 */
	private ArrayList<ExchangeStream> scannedImages;
	/**
	 * Stream id of the image last pressed. h1 writes it to the saved bundle and L0 restores it, so
	 * a delete confirmed after recreation still targets the same image.
	 */
	private Long selectedImageId;
	/**
	 * Registered in L0; startCrop launches it, and the callback given there handles the result.
	 */
	androidx.activity.result.ActivityResultLauncher<CropRequest> cropLauncher;

	/**
	 * The column count comes from calculateColumns. Long press and click listeners are attached
	 * only while the package is WORK, so any other status shows the grid read-only.
	 */
	private void setupGrid(View view)
	{
		GridView gridview = (GridView) view.findViewById(R.id.scannedFilesGridVIew);
		gridview.setAdapter(adapter);
		gridview.setNumColumns(calculateColumns());

		if (document.getSyncStatus() == SyncStatus.WORK)
		{
			gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
					View v, int position, long id)
				{
					Context context = v.getContext();
					// Stored before the dialog opens, because onConfirmed receives only the dialog
					// and deletes by this id.
					selectedImageId = ((ExchangeStream) parent.getItemAtPosition(position))
						.entityId;


					CompatConfirmDialogFragment diag = CompatConfirmDialogFragment.newInstance(context
						.getString(R.string.label_scanned_document), context
						.getString(R.string.label_delete_scanned_document));
					diag.g2(DocumentScanImagesFragment.this, 101);
					// onConfirmed checks for the tag "tag_DeleteScan" before deleting.
					diag.C2(Q(), "tag_DeleteScan");

					return true;
				}
			});

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					showImage(parent, position);
				}
			});
		}
	}

	/**
	 * Creates a stream record from the cropped file, links it to this package and reloads the list
	 * from the database. The menu is rebuilt only when the count is exactly 1, which is the moment
	 * the first image appears; the caller then calls notifyDataSetChanged.
	 */
	private void addScannedImage(String filename)
	{
		StreamRecord record = ExchangeStream.createFromFile(filename);
		LinkPackageStreams.create(document.entityId, record.entityId);

		scannedImages.clear();
		scannedImages.addAll(ExchangeStream.listByPackage(document.entityId.longValue()));

		if (scannedImages.size() == 0)
			return;
		else if (scannedImages.size() == 1)
			x().invalidateOptionsMenu();
	}

	private void deleteSelectedImage()
	{
		// Removes only this package's link first. The stream record itself is deleted only when no
		// other link refers to it, so an image linked to other packages stays.
		LinkPackageStreams.findByPackageAndStreams(document.entityId, selectedImageId)
			.delete();

		if (LinkPackageStreams.findAllByStreams(selectedImageId).size() == 0)
		{
			 ExchangeStream rec = ExchangeStream.findById(selectedImageId);
			 rec.delete();
		}

		scannedImages.clear();
		scannedImages.addAll(ExchangeStream.listByPackage(document.entityId.longValue()));
		adapter.notifyDataSetChanged();

		// Rebuilds the menu once the last image is gone.
		if (scannedImages.size() == 0)
			x().invalidateOptionsMenu();
	}

	/**
	 * openCrop is stored under "open_camera", the key that L0 checks.
	 */
	public static DocumentScanImagesFragment newInstance(long documentid, boolean openCrop)
	{
		DocumentScanImagesFragment fragment = new DocumentScanImagesFragment();
		Bundle args = new Bundle();
		args.putLong("document_id", documentid);
		args.putBoolean("open_camera", openCrop);
		fragment.W1(args);
		return fragment;
	}

	/**
	 * Opens the image in a full-screen dialog with no title and a transparent background. The
	 * stream key looked up by id is parsed as a URI for the ImageView, and the touch listener's
	 * onRepeat dismisses the dialog.
	 */
	public void showImage(AdapterView<?> parent, int position)
	{
		selectedImageId = ((ExchangeStream) parent.getItemAtPosition(position)).entityId;
		String filename = ExchangeStream.getStreamKeyById(selectedImageId.intValue());

		final Dialog dialog = new Dialog(x());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageView imageView = new ImageView(x());
		imageView.setImageURI(Uri.parse(filename));
		imageView.setOnTouchListener(new RepeatingTouchListener()
		{
			@Override
			public void onRepeat(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView);

		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
			WindowManager.LayoutParams.MATCH_PARENT);
		dialog.show();

	}

	// Stops receiving events from the bus.
	public void unregisterBus()
	{
		EventBus.getDefault().unregister(this);
	}
	
	
	@Override
	public void L0(Bundle savedInstanceState)
	{
		super.L0(savedInstanceState);
		this.Y1(true);

		Bundle extras = D();

		if ((extras != null) && (extras.containsKey("document_id")))
			document = ExchangePackageEntity.findById(extras.getLong("document_id"));
		else
		{
			Toast.makeText(F(), R.string.label_missing_document_id,
				Toast.LENGTH_SHORT).show();
		}

		// When g() is non-null and j() is true, the cropped file path is added as a new image. Any
		// other non-null result, if the list is empty, deletes the package with its links and
		// finishes. A null result changes nothing.
		cropLauncher = L1(new CropContract(),new androidx.activity.result.ActivityResultCallback<CropImageView.CropResult>() {
			@Override
			public void onActivityResult(CropImageView.CropResult o) {
				if (o != null) {
					if (o.g() != null && o.j()) {
						String filename = o.getUriFilePath(F(),true);
						addScannedImage(filename);
						adapter.notifyDataSetChanged();
					} else if (scannedImages.size()==0) {
						document.deleteWithLinks();
						document=null;
						x().finish();
					}
				}

			}

		});


		// Needs the lookup above to have found a document.
		scannedImages = ExchangeStream.listByPackage(document.entityId);
		adapter = new ImageAdapter(F(), scannedImages, computeThumbnailSize());

		if ((savedInstanceState != null)
			&& (savedInstanceState.containsKey("scannedItemId")))
		{
			selectedImageId = Long.valueOf(savedInstanceState.getLong("scannedItemId"));
		}

		// The crop opens automatically only when savedInstanceState is null and open_camera is
		// true, so restoring saved state does not launch it again.
		if ((extras != null) && (savedInstanceState == null)
			&& (extras.containsKey("open_camera"))
			&& (extras.getBoolean("open_camera")))
		{
			startCrop();
		}
	}

	@Override
	public void O0(Menu menu, MenuInflater inflater)
	{
		// The add entry (id 1) exists only in WORK status; Z0 maps id 1 to startCrop.
		if (document.getSyncStatus() == SyncStatus.WORK)
		{
			menu.add(0, 1, 1, R.string.menu_new).setIcon(R.drawable.add_new_document)
				.setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		super.O0(menu, inflater);
	}

	@Override
	public View P0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_document_scan_images, container, false);

		setupGrid(view);

		return view;
	}

	@Override
	public void onConfirmed(DialogFragment dialog)
	{
		// Only the delete dialog's tag triggers deletion; cancel and dismiss need no action.
		if (dialog.m0().equals("tag_DeleteScan"))
			deleteSelectedImage();
	}

	@Override
	public void onCancelled(DialogFragment dialog) {

	}

	@Override
	public void onDismissed(DialogFragment dialog) {

	}

	@Override
	public boolean Z0(MenuItem item)
	{
		if (item.getItemId() != 1)
			return super.Z0(item);

		startCrop();
		return true;
	}

	@Override
	public void h1(Bundle outState)
	{
		if (selectedImageId != null)
			outState.putLong("scannedItemId", selectedImageId.longValue());
		super.h1(outState);
	}

	@Override
	public void i1()
	{
		super.i1();
		registerBus();
	}

	@Override
	public void j1()
	{
		super.j1();
		unregisterBus();
	}

	/**
	 * Delivered on the main thread; any string other than "addImage" is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(String event)
	{
		if (event.equals("addImage"))
			startCrop();
	}

	/**
	 * Grid column count: the screen width in pixels, halved in landscape, divided by the thumbnail
	 * size, with one column taken off when the width divides exactly. Example: 1080 px with size
	 * 300 gives 3 (3.6, remainder 180); 1200 px gives 4 with remainder 0, so the result is 3.
	 */
	int calculateColumns()
	{
		float itemSize = computeThumbnailSize();
		int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		if (e0().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			screenWidth /= 2;

		int result = (int) (screenWidth / itemSize);
		float scrleft = screenWidth % itemSize;
		if (scrleft == 0.0F)
			result--;

		return result;
	}

	void startCrop()
	{
		// Builds the request with a null first argument, center scaling, guidelines on, zoom up to
		// 8 and the title "Crop".
		CropRequest options = new CropRequest(null,new CropSettings())
			.setScaleType(CropImageView.ScaleType.CENTER)
			.setGuidelines(CropImageView.Guidelines.ON)
			.setMaxZoom(8)
			.setActivityTitle("Crop");
		cropLauncher.launch(options);
	}

	public boolean isTablet()
	{
		// Returns true when the R.bool.tablet resource is false.
		return !e0().getBoolean(R.bool.tablet);
	}

	public void registerBus()
	{
		EventBus.getDefault().register(this);
	}

	/**
	 * Thumbnail edge in pixels: the display density is truncated to an integer before multiplying
	 * by 100, and the result is doubled when isTablet() is false. Example: density 2.75 truncates
	 * to 2, giving 200, or 400 when doubled.
	 */
	int computeThumbnailSize()
	{
		int size = 100 * (int) e0().getDisplayMetrics().density;

		if (isTablet())
			return size;

		return 2 * size;
	}

}
