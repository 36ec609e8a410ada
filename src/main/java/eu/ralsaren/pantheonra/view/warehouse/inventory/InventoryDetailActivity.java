/*
 * Shows one stock-count inventory: it is loaded by id, its items are listed, and counted
 * quantities can be edited through a number pad while the inventory is unconfirmed. Each edit
 * recomputes the item's surplus or deficit against its stock quantity and saves it. Stock
 * quantities are refreshed from the warehouse on a worker thread, which posts an event that the
 * main thread handles while the screen is registered between onResume and onPause. Confirmation
 * checks quantities, then updates warehouse stock and numbers the inventory in one transaction.
 * Dialog results come back through onConfirmed, dispatched by fragment tag.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import app.money.BillingException;
import app.money.InventoryNumber;
import app.money.Money;
import app.money.WarehouseService;

import app.model.Inventory;
import app.model.InventoryItem;
import app.model.WarehouseStock;

import app.enums.Country;

import eu.ralsaren.pantheonra.print.PdfWriter;

import app.report.InventoryReport;
import app.report.InventoryReportCompact;
import app.report.Printable;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.util.Format;
import app.util.PermissionUtil;
import app.util.ViewHelper;


import app.mode.LicenseManager;

import app.config.AppSettings;

import db.DbSession;

import app.ui2.BaseActivity;
import app.ui2.Refreshable;

import app.dialog.QuantityDialogListener;
import app.dialog.NumberPadSupportDialogFragment;
import app.dialog.ProgressSupportDialogFragment;
import app.dialog.CompatConfirmDialogFragment;

import error.AppException;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.PrintPreviewActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Date;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen containing inventory details
 */
public class InventoryDetailActivity extends BaseActivity implements Refreshable, QuantityDialogListener {
	private static final String TAG = "InventoryDetailController";

	/**
	 * Menu item ids only need to be distinct; onOptionsItemSelected switches on them.
	 */
	private static final int MENU_ITEM_PREVIEW = 6;
	private static final int MENU_ITEM_DELETE = 10;
	private static final int MENU_ITEM_PRINT = 14;
	private static final int MENU_ITEM_UPDATE_STOCK = 23;
	private static final int MENU_ITEM_CONFIRM = 24;

	private Inventory inventory;
	private InventoryItem selectedLine;

	private ListView listView;
	private InventoryItemListAdapter adapter;
	/**
	 * Written by the export thread and read on the UI thread, so it is volatile; while it is set,
	 * further export requests are ignored.
	 */
	private volatile boolean printing = false;


	/**
	 * Two nulls count as equal; a null x with a non-null y is unequal; otherwise Money.equalTo
	 * decides.
	 */
	private boolean amountsEqual(Money x, Money y) {
		return (x == null && y == null) || (x != null && x.equalTo(y));
	}

	/**
	 * The difference is stock minus counted: stock 10 and counted 7 gives 3, stored as deficit 3
	 * and surplus 0; stock 5 and counted 8 gives -3, stored as surplus 3. If either quantity is
	 * null, surplus and deficit are left unchanged.
	 */
	private void updateDifference(InventoryItem line) {
		if (line.quantity != null && line.quantityStock != null) {
			Money diff = line.quantityStock.subtract(line.quantity);
			if (diff.greaterThan(Money.ZERO)) {
				line.surplus = Money.ZERO;
				line.deficit = diff;
			} else if (diff.lessThan(Money.ZERO)) {
				line.surplus = diff.abs();
				line.deficit = Money.ZERO;
			} else {
				line.surplus = Money.ZERO;
				line.deficit = Money.ZERO;
			}
		}
	}

	/**
	 * The difference is recomputed before saving, so the stored row's surplus and deficit match
	 * the new count.
	 */
	private void setCountedQuantity(InventoryItem line, Money quantity) {
		line.quantity = quantity;

		updateDifference(line);
		line.save();
	}

	/**
	 * Unlicensed builds go to the on-screen preview. Licensed builds write a PDF through
	 * printReport when storage permission is granted, and otherwise fall back to the preview, with
	 * a BillingException there rethrown as unchecked.
	 */
	private void printPdf(Printable report) {
		if (!LicenseManager.isLicensedVersion()) {
			try {
				ReportBuilder rb = new ReportBuilder(report.getFilename(), PrinterModel.A4);
				report.print(rb);
				report.preview(rb);
				Intent i = new Intent(InventoryDetailActivity.this, PrintPreviewActivity.class);
				startActivity(i);
			} catch (BillingException e) {
				Log.debugWithThrowable(TAG, "Error preparing inventory report", e);
				ViewHelper.showShortMessageCopy(getString(R.string.appPrintErrorInventoryReport) + " " + e.getLocalizedMessage());
			} catch (RuntimeException e) {
				Log.debugWithThrowable(TAG, "error printing invoice", e);
				ViewHelper.showShortToastById(R.string.appPrintErrorGeneral);
			}
		} else {
			if (PermissionUtil.hasStoragePermission()) {
				printReport(report);
			} else {
				try {
					ReportBuilder rb = new ReportBuilder(report.getFilename(), PrinterModel.A4);
					report.print(rb);
					report.preview(rb);
					Intent i = new Intent(InventoryDetailActivity.this, PrintPreviewActivity.class);
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.warnWithThrowable(TAG, "No app to handle PDF", e);
				} catch (BillingException e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	/**
	 * The report text is built on the calling thread, and a failure there is only logged before
	 * continuing. Unlicensed builds preview it; licensed builds export it on a new thread unless
	 * an export is already running.
	 */
	private void printInBackground(final Printable report) {
		final ReportBuilder rb = new ReportBuilder(report.getFilename());
		try {
			report.print(rb);
		} catch (BillingException e) {
			Log.debugWithThrowable(TAG, "Error preparing inventory report", e);
		}

		if (!LicenseManager.isLicensedVersion()) {
			report.preview(rb);
			Intent i = new Intent(InventoryDetailActivity.this, PrintPreviewActivity.class);
			startActivity(i);
		} else if (!printing) {
			printing = true;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						report.export(rb);
					} catch (final AppException e) {
						Log.debugWithThrowable(TAG, "Error printing inventory", e);
						// The error message is posted to the UI thread because the export runs on
						// a worker thread.
						InventoryDetailActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
							}
						});
					}
					// Keeps the flag set for one more second, so taps within that second after an
					// export finishes are still ignored.
					SystemClock.sleep(1000);
					printing = false;
				}
			};
			new Thread(r).start();
		}
	}

	public Inventory getInventory() {
		return inventory;
	}

	/**
	 * onCreate reads the id back from the "inventoryId" extra; the method returns true
	 * unconditionally.
	 */
	public static boolean startInventoryDetail(Context context, long inventoryId) {
		Intent i = new Intent(context, InventoryDetailActivity.class);
		i.putExtra("helpURL", R.string.helpInventory);
		i.putExtra("inventoryId", inventoryId);
		context.startActivity(i);
		return true;
	}

	/**
	 * Shows a progress dialog, then on a worker thread links each loaded item to its warehouse
	 * stock row. A product with no stock row gets a null row id and zero stock. The completion
	 * event is handled by updateItemQtyComplete, which dismisses the dialog.
	 */
	private void updateItemQuantities() {
		ProgressSupportDialogFragment.newInstance(getString(R.string.appTitle), getString(R.string.appProgressInventoryDetail), false).show(getSupportFragmentManager(), "progress_tag");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// All item saves share one transaction; the finally block ends it even when a save
				// throws, and it is only marked successful after the whole loop completes.
				DbSession.beginTransactionIf(true);
				try {
					for (InventoryItem item : inventory.getLoadedItems()) {
						WarehouseStock warehouseItem = WarehouseStock.findByWarehouseAndProduct(inventory.warehouseId, item.productId);
						if (warehouseItem != null) {
							item.warehouseItemId = warehouseItem.rowId;
							item.quantityStock = warehouseItem.quantity;
						} else {
							item.warehouseItemId = null;
							item.quantityStock = Money.ZERO;
						}
						updateDifference(item);
						item.saveWithStatus(SyncStatus.WORK);
					}
					DbSession.markTransactionSuccessfulIf(true);
				} finally {
					DbSession.endTransactionIf(true);
				}

				EventBus.getDefault().post(new InventoryItemUpdatedEvent());
			}
		}).start();
	}

	/**
	 * Nothing is written unless checkQuantities passes. The menu is invalidated on success and on
	 * failure, so its contents follow the current dateConfirm.
	 */
	private void confirmInventory() {
		if (!checkQuantities()) {
			return;
		}

		DbSession.beginTransactionIf(true);
		try {
			// Warehouse stock, item status, confirm date and number all change inside one
			// transaction; a BillingException skips the success mark, and its message is shown.
			WarehouseService.updateWarehouseByInventory(inventory);
			for (InventoryItem item : inventory.getLoadedItems()) {
				item.saveWithStatus(SyncStatus.READY);
			}

			inventory.dateConfirm = new Date();
			// The next number supplies both the numeric sequence and its string form, stored as
			// ref.
			InventoryNumber number = InventoryNumber.next();
			inventory.number = number.getSequence();
			inventory.ref = number.toString();
			inventory.saveWithStatus(SyncStatus.READY);

			showInventoryInfo(inventory);

			DbSession.markTransactionSuccessfulIf(true);
		} catch (BillingException e) {
			ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
			Log.debugWithThrowable(TAG, "Error confirming inventory", e);
		} finally {
			DbSession.endTransactionIf(true);
		}

		invalidateOptionsMenu();
	}

	private boolean checkQuantities() {
		// missing counted quantities default to zero; every item needs a stock quantity that matches the current warehouse quantity
		boolean refresh = false;
		// The loop stops at the first failing item, so items after it are not defaulted to zero.
		// For example, an item refreshed at stock 10 whose warehouse now holds 12 fails as a
		// mismatch, until the stock is updated again.
		boolean result = true;

		for (InventoryItem item : inventory.getLoadedItems()) {
			if (item.quantity == null) {
				item.quantity = Money.ZERO;

				updateDifference(item);
				item.save();

				refresh = true;
			}

			if (item.quantityStock == null) {
				ViewHelper.showShortToast(R.string.appErrorInventoryQuantity);
				result = false;
				break;
			} else {
				WarehouseStock warehouseItem = WarehouseStock.findByWarehouseAndProduct(inventory.warehouseId, item.productId);
				if (warehouseItem != null) {
					// With a stock row present, the item must be linked to a row and hold the same
					// quantity.
					if (item.warehouseItemId == null || !amountsEqual(item.quantityStock, warehouseItem.quantity)) {
						ViewHelper.showShortToast(R.string.appErrorInventoryQuantityMismatch);
						result = false;
						break;
					}
				} else if (item.warehouseItemId != null || !Money.ZERO.equals(item.quantityStock)) {
					ViewHelper.showShortToast(R.string.appErrorInventoryQuantityMismatch);
					result = false;
					break;
				}
			}
		}

		// Only needed when some missing count was filled in with zero.
		if (refresh) {
			refreshList();
		}

		return result;
	}

	@Override
	public void refresh() {
		invalidateOptionsMenu();
		refreshList();
	}

	/**
	 * Builds the A4 report text, hands it to PdfWriter, adds a logo only for Kosovo and
	 * Montenegro, then writes and opens the PDF. Billing errors show the report error plus their
	 * message; other runtime errors show the general print error.
	 */
	public void printReport(Printable report) {
		try {
			ReportBuilder rb = new ReportBuilder(report.getFilename(), PrinterModel.A4);
			report.print(rb);

			PdfWriter pdf = new PdfWriter(report.getFilename(), rb.getText());
			if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.MONTENEGRO) {
				pdf.setLogo();
			}
			pdf.printText();
			pdf.openPdf();
		} catch (BillingException e) {
			Log.debugWithThrowable(TAG, "error printing inventory", e);
			ViewHelper.showShortMessageCopy(getString(R.string.appPrintErrorInventoryReport) + " " + e.getLocalizedMessage());
		} catch (RuntimeException e) {
			Log.debugWithThrowable(TAG, "error printing inventory", e);
			ViewHelper.showShortToastById(R.string.appPrintErrorGeneral);
		} catch (AppException e) {
			ViewHelper.showShortMessageCopy(e.getMessage());
		}		
	}

	@Override
	public void onCancelled(DialogFragment dialog) {
		// do nothing
	}

	@Override
	public void onConfirmed(DialogFragment dialog) {
		// "product_quantity" comes from an item click, while "delete_tag" and "confirm_tag" come
		// from the menu.
		if ("product_quantity".equals(dialog.getTag())) {
			NumberPadSupportDialogFragment amountPadDialog = (NumberPadSupportDialogFragment) dialog;

			// Empty or non-numeric input counts as zero.
			Money quantity = Money.ZERO;
			if (amountPadDialog.getEnteredText() != null && Format.isNumeric(amountPadDialog.getEnteredText())) {
				quantity = new Money(amountPadDialog.getEnteredText());
			}

			// selectedLine was stored by the list click listener just before this dialog was
			// shown.
			setCountedQuantity(selectedLine, quantity);

			refreshList();
		} else if ("delete_tag".equals(dialog.getTag())) {
			inventory.deleteWithItems(true);
			finish();
		} else if ("confirm_tag".equals(dialog.getTag())) {
			confirmInventory();
		}
	}

	@Override
	public void onDismissed(DialogFragment dialog) {
		// do nothing
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inventory_detail);

		// A saved state takes precedence over the launch intent. If neither has an id, a message
		// is shown and no inventory is loaded.
		Long inventoryId = null;
		if (savedInstanceState != null) {
			inventoryId = savedInstanceState.getLong("inventoryId");
		} else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("inventoryId")) {
			inventoryId = getIntent().getExtras().getLong("inventoryId");
		}

		if (inventoryId == null) {
			ViewHelper.showShortToastById(R.string.appErrorMissingInventory);
		} else {
			inventory = Inventory.findById(inventoryId);
			bindInventory(inventory);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Rebuilt on every invalidateOptionsMenu. An unconfirmed inventory offers all five
		// actions; a confirmed one offers only preview, under a different label, and print.
		if (inventory.dateConfirm == null) {
			menu.add(0, MENU_ITEM_UPDATE_STOCK, 1, R.string.menuItemInventoryUpdateStock).
					setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(1, MENU_ITEM_DELETE, 2, R.string.appDelete).
					setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(2, MENU_ITEM_CONFIRM, 3, R.string.appConfirm).
					setIcon(R.drawable.ic_thumb_up).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(3, MENU_ITEM_PREVIEW, 4, R.string.menuItemCreateAndPreview).
					setIcon(R.drawable.ic_preview).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(4, MENU_ITEM_PRINT, 5, R.string.appPrint).
					setIcon(R.drawable.ic_print).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (inventory.dateConfirm != null) {
			menu.add(3, MENU_ITEM_PREVIEW, 4, R.string.menuItemCreateAndPreviewNew).
					setIcon(R.drawable.ic_preview).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(4, MENU_ITEM_PRINT, 4, R.string.appPrint).
					setIcon(R.drawable.ic_print).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_ITEM_CONFIRM:
				CompatConfirmDialogFragment.newInstance(getString(R.string.appTitle), getString(R.string.appConfirmInventory)).show(getSupportFragmentManager(), "confirm_tag");

				return true;
			case MENU_ITEM_UPDATE_STOCK:
				// The menu is invalidated right after the worker thread starts, not when it
				// finishes.
				updateItemQuantities();
				invalidateOptionsMenu();
				return true;
			case MENU_ITEM_DELETE:
				CompatConfirmDialogFragment.newInstance(getString(R.string.appTitle), getString(R.string.appConfirmDeleteInventory)).show(getSupportFragmentManager(), "delete_tag");

				return true;
			case MENU_ITEM_PREVIEW:
				// An unconfirmed inventory uses the compact report, and a confirmed one uses the
				// full report. Preview goes through printInBackground and print goes through
				// printPdf.
				Printable report = null;
				if (inventory.dateConfirm == null) {
					report = new InventoryReportCompact(inventory.rowId);
				} else {
					report = new InventoryReport(inventory.rowId);
				}
				printInBackground(report);
				return true;
			case MENU_ITEM_PRINT:
				if (inventory.dateConfirm == null) {
					report = new InventoryReportCompact(inventory.rowId);
				} else {
					report = new InventoryReport(inventory.rowId);
				}
				printPdf(report);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering pairs with the registration in onResume, so update events reach this
		// screen only while it is resumed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding creates a fresh adapter over the inventory's items each time the screen
		// resumes.
		bindInventory(inventory);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (getInventory() != null && getInventory().rowId != null) {
			savedInstanceState.putLong("inventoryId", getInventory().rowId);
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The argument is cast to Inventory. Item clicks open the number pad, prefilled with the
	 * item's quantity and product name, only while the inventory is unconfirmed.
	 */
	public void bindInventory(Object activity) {
		Inventory current = (Inventory) activity;

		listView = (ListView) findViewById(R.id.inventoryItemList);

		adapter = new InventoryItemListAdapter(this, current.getItems());

		listView.setAdapter(adapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (inventory.dateConfirm == null) {
					selectedLine = (InventoryItem) parent.getItemAtPosition(position);
					NumberPadSupportDialogFragment.newInstance(((InventoryItem) parent.getItemAtPosition(position)).quantity,
							true, ((InventoryItem) parent.getItemAtPosition(position)).productName, null).
							show(getSupportFragmentManager(), "product_quantity");
				}
			}
		});

		ViewHelper.setTextInActivity(this, R.id.inventoryUser, current.userName);
		ViewHelper.setTextInActivity(this, R.id.inventoryDate, Format.localDate(current.dateStart));

		showInventoryInfo(current);
	}

	void showInventoryInfo(Inventory activity) {
		ViewHelper.setTextInActivity(this, R.id.confirmDate, Format.localDate(activity.dateConfirm));
		// The status label is chosen only by whether a confirm date is set.
		ViewHelper.setTextInActivity(this, R.id.inventoryStatus, activity.dateConfirm != null
				? getString(R.string.commonConfirmed)
				: getString(R.string.inventoryStatusCounting));
		ViewHelper.setTextInActivity(this, R.id.inventoryNumber, activity.ref);
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Delivered on the main thread, so dismissing the dialog and notifying the adapter happen on
	 * the UI thread. The event is removed from the sticky store so it is not delivered again on
	 * the next registration.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void updateItemQtyComplete(InventoryItemUpdatedEvent e) {
		EventBus.getDefault().removeStickyEvent(e);

		// The progress dialog is looked up by the tag used in updateItemQuantities; it may already
		// be gone, hence the null check.
		DialogFragment f = (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress_tag");
		if (f != null) {
			f.dismiss();
		}
		refreshList();
	}
}
