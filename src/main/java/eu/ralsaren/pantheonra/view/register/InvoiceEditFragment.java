/*
 * Shows and edits one invoice or order line on a cash register screen: it loads the item, shows
 * its quantity, prices and discount, and lets the user change them with a numeric keypad, plus and
 * minus buttons, a connected scale, a note dialog or a barcode scan. A row of toggle buttons picks
 * which value the keypad and the plus/minus buttons act on. Enter sends the typed text to
 * itemChanged, which applies it through the billing calculations and then refreshes the display.
 * Every refresh reports the item to the host activity's IInvoiceEditListener, so the host must
 * implement it and stay attached. Scale readings count only while isVisible is set, between
 * onResume and onPause, and the scale-paused flag is kept across recreation in a retained
 * StorageFragment.
 */
package eu.ralsaren.pantheonra.view.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import eu.ralsaren.bluetooth.libela.ConnectionStatus;
import eu.ralsaren.bluetooth.libela.IScaleReceiver;
import eu.ralsaren.bluetooth.libela.Weight;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BillingFactory;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.IBillingCalculations;
import eu.ralsaren.pantheonra.businesslogic.WarehouseBLL;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.scale.ScaleFactory;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.PermissionUtil;
import eu.ralsaren.pantheonra.util.StorageFragment;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.util.map.OrderInvoiceMapper;
import eu.ralsaren.pantheonra.view.IfragmentSwitcher;
import eu.ralsaren.pantheonra.view.dialog.IDialogYesNoListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Implements IScaleReceiver so that a ScaleService can push weights and connection changes into
 * the edited line. Implements IDialogYesNoListener so that the scale on/off dialog and the note
 * dialog can report back through onDialogPositiveClick and onDialogNegativeClick, told apart by
 * their fragment tags.
 */
public class InvoiceEditFragment extends Fragment implements IScaleReceiver, IDialogYesNoListener{

	private final static String LOG = "InvoiceEditFragment";
	
	/**
	 * Each getInstance overload overwrites this, so it holds the most recently built instance.
	 */
	private static InvoiceEditFragment _instance;
	
	private View _v;
	/**
	 * The line being edited; all keypad, plus/minus, scale and note actions change this object in
	 * place. For orders it is an InvoiceItem mapped from the OrderItem.
	 */
	private InvoiceItem _m;
	private Product mProduct;
	
	private static final String BUNDLE_ISORDER = "isOrder";
	private static final String BUNDLE_INVOICEID = "invoiceId";
	/**
	 * Set by the three-argument getInstance directly on the instance, not in the arguments bundle,
	 * so after recreation it comes back only from the saved state in onCreateView.
	 */
	private boolean isOrder;
	
	private final static String TAG_QUANTITY       = "quantity";
	private final static String TAG_ITEM_NOTE      = "item_note";
	private final static String TAG_QUANTITY_SCALE = "quantity_scale";
	private final static String TAG_SCALE_SWITCH   = "scale_switch";
	private final static String TAG_ADD_ITEM       = "addItem";
	private final static String TAG_NOTE           = "tagNote";
	public final static String STATE_ITEM_ID = "itemId";
	private final static String TAG_PRICE          = "price";
	private final static String TAG_DISCOUNT       = "discount";
	private final static String TAG_DELIVERY       = "delivery";
	public final static String EXTRA_SCAN_RESULT="SCAN_RESULT";
	public final static int REQUEST_CODE_BARCODE_SCAN=152;
	private static final String STATE_CHECK_STORAGE = "checkStorage";
	/**
	 * Used both as the key for the retained paused flag and as the request code of the scale
	 * dialog's target fragment.
	 */
	private static final int KEY_SCALE_PAUSED = 1;

	public static final int MAX_DECIMALS_PRICE = 4;
	public static final int MAX_DECIMALS_QUANTITY = 3;
    public static final int MAX_DECIMALS_DISCOUNT = 2;
	
    /**
     * Formats quantities with up to three decimals and grouping, for example 1234.5 becomes
     * "1,234.5", which matches MAX_DECIMALS_QUANTITY.
     */
    private NumberFormat mQuantityFormat = new DecimalFormat("#,###.###");
    
	private TextView mTextInput;
	private ImageView barcodeButton;
    private boolean isVisible = false;
	
	private ImageButton addDynamicComponentButton;
	
	private View mEnter;
	ToggleButton discount,quantity,price,delivery;
	TextView note;

	private IInvoiceEditListener mListener;
	private ScaleService mService;
	private ImageButton mDelete;

	private Button n1,n2,n3,n4,n5,n6,n7,n8,n9,n0,nd;
	private Button plus,minus;

	private IBillingCalculations billingCalculations = BillingFactory.getBillingCalculations();
	
	/**
	 * True when the user switched the scale off through the menu dialog; while set,
	 * isScaleResource is false and the plus/minus buttons come back in place of the scale button.
	 */
	private boolean scalePaused = false;
	/**
	 * Delay after a pushed weight before the scale reading is locked, provided the quantity has
	 * not changed in the meantime.
	 */
	private static final int FREEZE_SCALE_WAIT_TIME = 750; // in miliseconds
	/**
	 * When true, quantity changes are checked against warehouse stock in setInvoiceItemQuantity.
	 */
	private boolean checkStorage = false;
	
	private static final int MODE_DISCOUNT = 0;
	private static final int MODE_QTY = 1;
	private static final int MODE_PRICE = 2;
	private static final int MODE_DELIVERY = 3;
 
	/**
	 * Chooses what plus/minus change and how many decimals addToTextInput accepts; it keeps its
	 * last value when every toggle button is unchecked.
	 */
	private int plusMinusMode;  // 0 -> discount ; 1 -> quantity change ; 2 -> price change ; 3 -> delivery


	/**
	 * Builds the fragment through the two-argument overload and then sets isOrder on the new
	 * instance.
	 */
	public static InvoiceEditFragment getInstance(long itemId,boolean checkStorage,boolean isOrder) {
		_instance = getInstance(itemId,checkStorage);
		_instance.isOrder = isOrder;
		return _instance;
	}

	public static InvoiceEditFragment getInstance(long itemId) {
		return getInstance(itemId, true);
	}

	/**
	 * The item id and storage flag go into the arguments bundle so that they survive recreation by
	 * the framework.
	 */
	public static InvoiceEditFragment getInstance(long itemId, boolean checkStorage) {
		_instance = new InvoiceEditFragment();
		Bundle b = new Bundle();
		b.putLong(STATE_ITEM_ID, itemId);
		b.putBoolean(STATE_CHECK_STORAGE, checkStorage);
		_instance.setArguments(b);
		return _instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Long invoiceId;
		// A saved state takes priority over the arguments. onSaveInstanceState writes -1 when the
		// item had no id, and that -1 is then used for the lookup.
		if (savedInstanceState != null) {
			isOrder=savedInstanceState.getBoolean(BUNDLE_ISORDER);
			invoiceId=savedInstanceState.getLong(BUNDLE_INVOICEID);
		} else {
			invoiceId = getArguments().getLong(STATE_ITEM_ID);
		}

		// Order lines are converted to an InvoiceItem, so the rest of the fragment deals with a
		// single item type.
		if(isOrder){
			_m=OrderInvoiceMapper.toInvoiceItem(OrderItem.get(invoiceId));
		}else{
			_m = InvoiceItem.get(invoiceId);
		}

		// The product is needed for the whole-unit, scale, measure and default-quantity rules used
		// later, so it must be loaded before render.
		mProduct = Product.get(_m.product_id);
		_v = inflater.inflate(R.layout.fragment_invoice_edit,container,
				false);
		render(); 
		
		return _v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the item id and the order flag; onCreateView reads them back before falling back
		// to the arguments.
		if (_m != null && _m.id != null) {
			outState.putLong(BUNDLE_INVOICEID, _m.id);
		} else {
			outState.putLong(BUNDLE_INVOICEID, -1);
		}

		outState.putBoolean(BUNDLE_ISORDER, isOrder);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the flag written by getInstance; getArguments must not be null, so the fragment
		// has to be created through a getInstance overload.
		checkStorage = getArguments().getBoolean(STATE_CHECK_STORAGE);
		// The retained storage fragment outlives this fragment's recreation, so the paused flag
		// written in onPause is read back here.
		StorageFragment f = StorageFragment.getStorageFragment(getFragmentManager(), true);
		if (f.getObject(KEY_SCALE_PAUSED) != null) {
			scalePaused = (Boolean)f.getObject(KEY_SCALE_PAUSED);
		}
		
		// The options menu, whose only item switches the scale, is offered only when a scale is
		// configured.
		if (ScaleFactory.isScaleConfigured()) {
			setHasOptionsMenu(true); //menu item to switch the scale on and off.
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast when the host activity does not implement the listener, because
			// updateDisplayView and the note handlers call it without a null check.
			mListener = (IInvoiceEditListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+
					" must implement IInvoiceEditListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 4 is the id that onOptionsItemSelected matches to open the scale dialog.
		menu.add(Menu.NONE, 4, 10, R.string.label_scale) 
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case 4: //Scale on/off
			// The dialog gets the current on/off state, and this fragment is set as its target so
			// that the yes and no answers arrive in onDialogPositiveClick and
			// onDialogNegativeClick.
			ScaleDialogFragment f = ScaleDialogFragment.getInstance(!scalePaused);
			f.setTargetFragment(this, KEY_SCALE_PAUSED);
			f.show(getFragmentManager(), TAG_SCALE_SWITCH);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Clearing isVisible makes setNewWeight ignore readings and stops the freeze runnable from
		// touching the view while the fragment is paused.
		isVisible = false;
		// Stops scale callbacks while paused, and the paused flag is retained for the next
		// onCreate.
		if (mService != null) {
			mService.removeListener();
		}
		StorageFragment f = StorageFragment.getStorageFragment(getFragmentManager(), true);
		f.retainObject(KEY_SCALE_PAUSED, scalePaused);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		// Registers for weight and status callbacks again, then shows the current item price on
		// the scale.
		if (mService != null) {
			mService.setListener(this);
		}
		// sendPriceToScale sends nothing unless isScaleResource is true, so it is harmless when no
		// scale is connected.
		sendPriceToScale();
	}
	
	private void closeFragment() {
		Object activity = getActivity();

		// The fragment closes only when the host can switch fragments; otherwise nothing happens.
		if (activity instanceof IfragmentSwitcher) {
			((IfragmentSwitcher) activity).removeFragment(this);
		}
	}

	/**
	 * Sets the scale service used for weighing.
	 */
	public void setScaleService(ScaleService service) {
		mService = service;
	}

	private void update() {
		updateDisplayView();
	}

	/**
	 * Looks up every view, wires all listeners and fills the display from _m and mProduct. It ends
	 * with the quantity toggle checked, Enter tagged for quantity and the keypad enabled, so
	 * typing and pressing Enter sets the quantity at once.
	 */
	private void render() {
		mTextInput = (TextView) _v.findViewById(R.id.textKeypad);
		discount = (ToggleButton)_v.findViewById(R.id.buttonC3);
		quantity = (ToggleButton)_v.findViewById(R.id.buttonC1);
		delivery = (ToggleButton)_v.findViewById(R.id.buttonC4);
		price = (ToggleButton)_v.findViewById(R.id.buttonC2);
		note = (TextView)_v.findViewById(R.id.note);
		barcodeButton = (ImageView)_v.findViewById(R.id.barcodeScan);
		View btnRemove = _v.findViewById(R.id.buttonRemove);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDeleteItem();
			}
		});
		
		TextView tv = (TextView)_v.findViewById(R.id.textViewName);
		if(tv!=null) {
			tv.setText(String.valueOf(_m.product_name));
		}
	
		mDelete = (ImageButton)_v.findViewById(R.id.buttonDel);
		mDelete.setOnClickListener(deleteTextInput);
		
		n1 = (Button)_v.findViewById(R.id.buttonN1);
		n2 = (Button)_v.findViewById(R.id.buttonN2);
		n3 = (Button)_v.findViewById(R.id.buttonN3);
		n4 = (Button)_v.findViewById(R.id.buttonN4);
		n5 = (Button)_v.findViewById(R.id.buttonN5);
		n6 = (Button)_v.findViewById(R.id.buttonN6);
		n7 = (Button)_v.findViewById(R.id.buttonN7);
		n8 = (Button)_v.findViewById(R.id.buttonN8);
		n9 = (Button)_v.findViewById(R.id.buttonN9);
		n0 = (Button)_v.findViewById(R.id.buttonN0);
		nd = (Button)_v.findViewById(R.id.buttonDecimal);
		plus = (Button)_v.findViewById(R.id.buttonT4);
		minus = (Button)_v.findViewById(R.id.buttonT5);
		addDynamicComponentButton=(ImageButton)_v.findViewById(R.id.buttonCreateDynamicProduct);
		
		// The backspace button stays disabled until a digit has been typed; the keypad and
		// backspace listeners keep it in step with the text.
		mDelete.setEnabled(false);
		
		plus.setText("+");
		plus.setEnabled(true);
		plus.setOnClickListener(new PlusMinusClickListener(true));
		      
		minus.setText("-");
		minus.setEnabled(true);
		minus.setOnClickListener(new PlusMinusClickListener(false));
		
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN0, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN1, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN2, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN3, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN4, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN5, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN6, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN7, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN8, numKeypadPressed);
		InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonN9, numKeypadPressed);
        InvoiceEditFragment.this.setNumpadButton(_v, R.id.buttonDecimal, numKeypadPressed);
		
		quantity.setTag(TAG_QUANTITY);
		quantity.setEnabled(true);
		quantity.setOnClickListener(toogleButtonListener);
		
		price.setTag(TAG_PRICE);
		price.setEnabled(true);
		price.setOnClickListener(toogleButtonListener);
		
		discount.setTag(TAG_DISCOUNT);
		discount.setEnabled(true);
		discount.setOnClickListener(toogleButtonListener);
		
		delivery.setTag(TAG_DELIVERY);
		delivery.setEnabled(true);
		delivery.setOnClickListener(toogleButtonListener);

		// Delivery quantity applies only to order lines, so the toggle is hidden for invoices.
		if(!isOrder)		delivery.setVisibility(View.GONE);
		
		mEnter = _v.findViewById(R.id.buttonEnter);
		mEnter.setEnabled(true);
		mEnter.setOnClickListener(enterData);
		
		View ib = _v.findViewById(R.id.buttonScale);
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles whether scale readings may overwrite the quantity; after unlocking, the
				// current reading is applied at once, but without freezing.
				InvoiceEditFragment.this._m.scale_locked = !_m.scale_locked;
				InvoiceEditFragment.this.setScaleButtonVisibility(getView());
				if (!_m.scale_locked && mService != null) {
					setNewWeight(mService.getWeight(), false);
				}
			}
		});
		// Shows either the plus/minus buttons or the scale button; the current weight is applied
		// once, but setNewWeight ignores it while isVisible is still false.
		setScaleButtonVisibility(_v);
		if (mService != null) {
			setNewWeight(mService.getWeight(), false);
		}
		
		Button b = (Button) _v.findViewById(R.id.closeButton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});
		
		note.setFocusable(false);
		note.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openNoteDialog();
			}
		});
		
		note.setText(_m.acNote);
		enableKeypad(false);
		updateDisplayView();
		// On tablets, when prices are entered without tax, the price labels are changed to say so;
		// phone layouts keep their labels.
		if (!isPhone() && AppSettings.isInputPriceWithoutTax()) {
			TextView price = (TextView)_v.findViewById(R.id.price_switch);
			if (price != null) {
				price.setText(R.string.label_price_without_tax_register);
			}
		}
		if (!isPhone() && AppSettings.isInputPriceWithoutTax()) {
			TextView dp = (TextView) _v.findViewById(R.id.priceWithDiscount);
			if (dp != null) {
				dp.setText(R.string.label_with_discount_and_tax);
			}
		}
		// The barcode button is shown only when software scanning is enabled; camera permission is
		// requested up front, and the scan result comes back in onActivityResult.
		if (AppSettings.isSoftwareBarcodeScan()) {
			ViewUtil.setVisibility(barcodeButton, true);
			if (!PermissionUtil.hasCameraPermission()) {
				PermissionUtil.requestCameraPermission(this.getActivity());
			}
			barcodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity().getApplicationContext(),BarcodeScannerStarter.class);
					startActivityForResult(intent, REQUEST_CODE_BARCODE_SCAN);
				}
			});
		}else {
			ViewUtil.setVisibility(barcodeButton, false);
		}
		// The button for adding dynamic components is shown only for dynamic products; the click
		// handler is set either way.
		if (Product.get(_m.product_id).isDynamicProduct()){
			ViewUtil.setVisibility(addDynamicComponentButton, true);
		}else{
			ViewUtil.setVisibility(addDynamicComponentButton, false);
		}
		addDynamicComponentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.addDynamicProduct(_m);
			}
		});

		// Preselects quantity mode so that the plus/minus buttons and Enter work without the user
		// picking a toggle first.
		quantity.setChecked(true);
		mEnter.setTag(quantity.getTag());
		plusMinusMode = MODE_QTY;
		enableKeypad(true);
	}
	
	/**
	 * The note dialog reports back through onDialogPositiveClick, where TAG_NOTE tells it apart
	 * from the scale dialog.
	 */
	private void openNoteDialog() {
		NoteDialogFragment df = NoteDialogFragment.getInstance(getString(R.string.label_comment), _m.acNote, true);
		df.setTargetFragment(this, 1);
		df.show(getFragmentManager(), TAG_NOTE);
	}
	
	/**
	 * Asks for confirmation before deleting. Nothing happens when the view is gone, because the
	 * dialog needs its context.
	 */
	private void onDeleteItem() {
		if (getView() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
			AlertDialog dialog = builder.setMessage(getString(R.string.dialog_delete_confirm))
					.setPositiveButton(R.string.dialog_yes,deleteClickListener)
					.setNegativeButton(R.string.dialog_no,deleteClickListener).create();
			dialog.show();
		    // The button colours are set after show because getButton returns the buttons only
		    // once the dialog has been shown.
		    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
		    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
		}
		
	}
	
	DialogInterface.OnClickListener deleteClickListener =
		    new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	
					// Deletes the stored item off the main thread, looking it up again by id in
					// the order or invoice table that matches isOrder. A missing row is skipped
					// without an error.
					final Thread deleteThread = new Thread(() -> {
						try {
							if (isOrder) {
								OrderItem orderItem = OrderItem.get(InvoiceEditFragment.this._m.id);
								if (orderItem != null) {
									orderItem.deleteFromOrder();
								}
							} else {
								InvoiceItem item = InvoiceItem.get(InvoiceEditFragment.this._m.id);
								if (item != null) {
									item.deleteFromInvoice();
								}
							}
							// Schedule UI update on the main thread after item is deleted
							if (getActivity() != null) {
								// The view can only be touched on the main thread. The activity
								// refresh and the close happen only when the host is a
								// CashRegisterActivity; other hosts keep the fragment open.
								getActivity().runOnUiThread(() -> {
									try {
										if (getActivity() instanceof CashRegisterActivity) {
											CashRegisterActivity activity = ((CashRegisterActivity) getActivity());
											activity.updateAfterDelete(_m.invoice_id);
											closeFragment();
										}
									} catch (Exception e) {
										Log.errorWithThrowable(LOG, "Error updating UI after delete", e);
										ViewUtil.toastError(e.getMessage());
									}
								});
							}
						} catch (Exception e) {
							// Any failure during the delete is logged and shown as a toast on the
							// main thread, if the fragment is still attached.
							Log.errorWithThrowable(LOG, "Error deleting item", e);
							if (getActivity() != null) {
								getActivity().runOnUiThread(() ->
										ViewUtil.toastError(e.getMessage()));
							}
						}
					});

					deleteThread.start();
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
	
	/**
	 * Enables the button with the given id and attaches the shared keypad listener to it.
	 */
	private void setNumpadButton(View rootView, int id,		View.OnClickListener listener) {
		Button b = (Button) rootView.findViewById(id);
		b.setEnabled(true);
		b.setOnClickListener(numKeypadPressed);
	}

	/**
	 * Appends the first character of the pressed button's label, either a digit or the decimal
	 * point, and then updates the backspace button.
	 */
	private View.OnClickListener numKeypadPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

				Button b = (Button) v;
				addToTextInput(b.getText().toString().charAt(0));
				mDelete.setEnabled(!(mTextInput.getText().length() == 0));
		}
	};

	/**
	 * Adds a signed step to the current quantity; nothing changes while the scale supplies the
	 * quantity.
	 */
	protected void addItem(BDecimal qty) {
		if (!isScaleResource()) {
			setInvoiceItemQuantity(_m.quantity.add(qty));
		}
	}

	/**
	 * Accepts a digit, or a single "." after at least one character, and limits the number of
	 * decimals by mode. In quantity mode, "12.34" is accepted because the index of "." (2) plus 3
	 * is at least the length (5), but "12.345" is refused because 2 + 3 is less than 6. Only
	 * discount, price and quantity modes accept digits after the point.
	 */
	protected void addToTextInput(Character c) {
		String separator = ".";
		
		if (Character.isDigit(c) || 
			(separator.equals(c.toString()) &&
				!mTextInput.getText().toString().contains(separator) 
                        && mTextInput.getText().length()>0)) {
						//limit the number of decimals for each mode
            String currentText = mTextInput.getText().toString();

            // Until a point has been typed, any number of integer digits is allowed.
            if(!currentText.contains(separator)) {
                mTextInput.setText(mTextInput.getText().toString()+c);
            }else if(plusMinusMode == MODE_DISCOUNT && currentText.indexOf(separator)+ MAX_DECIMALS_DISCOUNT >=currentText.length()){
                mTextInput.setText(mTextInput.getText().toString()+c);
            }else if(plusMinusMode == MODE_PRICE && currentText.indexOf(separator)+MAX_DECIMALS_PRICE>= currentText.length()){
                mTextInput.setText(mTextInput.getText().toString()+c);
            }else if(plusMinusMode == MODE_QTY && currentText.indexOf(separator)+MAX_DECIMALS_QUANTITY>= currentText.length()){
                mTextInput.setText(mTextInput.getText().toString()+c);
            }
		}
	}

	/**
	 * The Enter button's tag is the tag of the checked toggle button, so itemChanged learns which
	 * value the typed text is for; with no toggle checked the tag is null and Enter does nothing.
	 */
	private View.OnClickListener enterData = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getTag()!=null) {
				itemChanged(v.getTag().toString());
			}
		}
	};



	/**
	 * Turns the digit keys, the point and Enter on or off together. Plus/minus are enabled only in
	 * discount, quantity and delivery modes, so price mode offers keypad entry only.
	 */
	private void enableKeypad(boolean enb) {
		n0.setEnabled(enb);
		n1.setEnabled(enb);
		n2.setEnabled(enb);
		n3.setEnabled(enb);
		n4.setEnabled(enb);
		n5.setEnabled(enb);
		n6.setEnabled(enb);
		n7.setEnabled(enb);
		n8.setEnabled(enb);
		n9.setEnabled(enb);
		mEnter.setEnabled(enb);
		nd.setEnabled(enb);

		if(enb && (plusMinusMode==MODE_DISCOUNT
				|| plusMinusMode==MODE_QTY
				|| plusMinusMode==MODE_DELIVERY)) {
			plus.setEnabled(true);
			minus.setEnabled(true);
		} else {
			plus.setEnabled(false);
			minus.setEnabled(false);
		}
	}
	
	/**
	 * Makes the four toggle buttons act like radio buttons that can all be unchecked. Clicking the
	 * checked one clears all four, which clears Enter's tag and disables the keypad.
	 */
	private View.OnClickListener toogleButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(getView() == null) {
				return;
			}
			
			ToggleButton tb = (ToggleButton) v;
			
			// Each button stays checked only if it is the clicked button and the click left it
			// checked, so at most one ends up checked.
			quantity.setChecked(quantity.equals(tb)&&tb.isChecked());
			price.setChecked(price.equals(tb)&&tb.isChecked());
			discount.setChecked(discount.equals(tb)&&tb.isChecked());
			delivery.setChecked(delivery.equals(tb)&&tb.isChecked());

			boolean checked = quantity.isChecked()||price.isChecked()||discount.isChecked()||delivery.isChecked();
			if(checked) {
				mEnter.setTag(v.getTag());
			} else {
				mEnter.setTag(null);
			}
			
			// These checks run in sequence and at most one button is checked, so the mode follows
			// that button; with none checked the previous mode remains.
			if(discount.isChecked())		plusMinusMode = MODE_DISCOUNT;
			if(quantity.isChecked())		plusMinusMode = MODE_QTY;
			if(price.isChecked())			plusMinusMode = MODE_PRICE;
			if(delivery.isChecked())		plusMinusMode = MODE_DELIVERY;
			
			enableKeypad(checked);
		}
	};
	
	/**
	 * Removes the last typed character, if there is one, and disables backspace once the text is
	 * empty.
	 */
	private View.OnClickListener deleteTextInput = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mTextInput.getText().length() > 0) {
					mTextInput.setText(mTextInput.getText().toString().substring(0, mTextInput.getText().toString().length() - 1));
			}
			mDelete.setEnabled(!(mTextInput.getText().length() == 0));
		}
	};

	/**
	 * Applies the keypad text to the field named by the tag. Note changes only notify the
	 * listener. The add-item and scale tags skip parsing but still refresh. Empty text returns
	 * without refreshing. After a change, the display is updated, the input is cleared and the new
	 * price is sent to the scale. The view must exist, or a RuntimeException is thrown.
	 */
	private void itemChanged(String tag) {
		View rootView = getView();
		if (rootView == null){
			Log.error(LOG, "GetView() returned null!");
			throw new RuntimeException("Can't write to view!");
		}

		// Copies the note text into the item and notifies the listener, skipping the refresh and
		// the scale update below.
		if (tag.equals(TAG_ITEM_NOTE)) {
			_m.acNote = note.getText().toString();
			
			mListener.itemChange(_m);
            return;
		}
		
		if (tag.equals(TAG_ADD_ITEM) || tag.equals(TAG_QUANTITY_SCALE)) {
			//Do nothing, but update item (in fact do nothing but the update
			//outside of the if clauses.
		} else if(0 < mTextInput.getText().length()) {
			// Each branch checks the commission price, where one is set, before the billing
			// calculations change the item. A BusinessError from them becomes a toast, and the
			// refresh below still runs.
			try {
				if (tag.equals(TAG_QUANTITY) && !isScaleResource()) {
					setInvoiceItemQuantity(new BDecimal(mTextInput.getText().toString()));
				} else if (tag.equals(TAG_PRICE) && AppSettings.isAlwaysAvailable()) {
					// Here the typed price excludes tax. A negative value is clamped to zero, and
					// the matching price with tax is worked out to compare with the commission
					// price. This branch warns but still applies the new price.
					if (AppSettings.isInputPriceWithoutTax()) {
						BDecimal price_without_tax = new BDecimal(mTextInput.getText().toString());
						if (price_without_tax.below(0)) {
							price_without_tax = BDecimal.ZERO;
						}
						BDecimal price_with_tax = billingCalculations.calculatePriceWithTax(_m.tax_group_id, price_without_tax, _m.getOriginalExemptAmount(), _m.original_price_commission);
						if (_m.original_price_commission != null && price_with_tax.below(_m.original_price_commission)) {
							ViewUtil.toastErrorLong(getString(R.string.toast_commision_price_warning2) + Format.localCurrencyWithSymbol(_m.original_price_commission) + "!");
						}
						billingCalculations.changePrice(_m, price_without_tax);
					} else {
						// The typed price includes tax. A value below the commission price is
						// rejected with a warning; otherwise a negative value is clamped to zero
						// and the price is changed.
						BDecimal price_with_tax = new BDecimal(mTextInput.getText().toString());
						if (_m.original_price_commission != null && price_with_tax.below(_m.original_price_commission)) {
							ViewUtil.toastErrorLong(getString(R.string.toast_commision_price_warning2) + Format.localCurrencyWithSymbol(_m.original_price_commission) + "!");
						} else {
							if (price_with_tax.below(0)) {
								price_with_tax = BDecimal.ZERO;
							}
							if (_m.original_price_commission != null && price_with_tax.below(_m.original_price_commission)) {
								ViewUtil.toastErrorLong(getString(R.string.toast_commision_price_warning3) + Format.localCurrencyWithSymbol(_m.original_price_commission) + "!");	
							} else {
								billingCalculations.changePriceWithTax(_m, price_with_tax);
							}
						}
					}
				} else if (tag.equals(TAG_PRICE) && !AppSettings.isAlwaysAvailable()) {
					// In this setting the typed price can only discount the item: a value above
					// the original price with tax is capped at it, and a negative value becomes
					// zero.
					BDecimal price_with_tax = new BDecimal(mTextInput.getText().toString());
					if (_m.original_price_commission != null && price_with_tax.below(_m.original_price_commission)) {
						ViewUtil.toastErrorLong(getString(R.string.toast_commision_price_warning2) + Format.localCurrencyWithSymbol(_m.original_price_commission) + "!");
					} else {
						if (price_with_tax.above(_m.original_price_with_tax)) {
							price_with_tax = _m.original_price_with_tax;
						} else if (price_with_tax.below(0)) {
							price_with_tax = BDecimal.ZERO;
						}
						billingCalculations.changeDiscountedPriceWithTax(_m, price_with_tax);
					}
				} else if (tag.equals(TAG_DISCOUNT)) {
					// The typed percent becomes a factor clamped to 0..1, so "10" gives 0.1 and
					// "150" gives 1. With an original price of 20.00, a factor of 0.1 gives 18.00,
					// which is compared with the commission price before the discount is applied.
					BDecimal discount_factor = new BDecimal(mTextInput.getText().toString()).divP(BDecimal.HUNDRED);
					if(discount_factor.below(0)) {
						discount_factor = BDecimal.ZERO;
					} else if (discount_factor.above(1)) {
						discount_factor = BDecimal.ONE;
					}
					BDecimal price_with_tax = _m.original_price_with_tax.multiply(BigDecimal.ONE.subtract(discount_factor));
					if (_m.original_price_commission != null && price_with_tax.below(_m.original_price_commission)) {
						ViewUtil.toastErrorLong(getString(R.string.toast_commision_price_warning3) + Format.localCurrencyWithSymbol(_m.original_price_commission) + "!");
					} else {
						billingCalculations.changeDiscount(_m, discount_factor);
					}
				}
			} catch (NumberFormatException e) {
				// Turns a parse failure into an unchecked exception instead of leaving the item
				// half changed.
				e.printStackTrace();
				throw new RuntimeException("Error parsing number from cash register.",e);
			} catch (BusinessError e) {
				ViewUtil.toastError(e.getLocalizedMessage());
			}
		} else {
			return;
		}
		// Also runs for tags with no parsing branch, such as delivery, which then only refresh and
		// clear the input.
		updateDisplayView();
		mTextInput.setText("");
		sendPriceToScale();
	}

	/**
	 * Normalizes the requested quantity and then applies it: null becomes zero, whole-unit
	 * products are rounded to no decimals, and negatives become zero unless negative quantities
	 * are allowed. Warehouse stock can then cap an increase before the billing calculations store
	 * the value.
	 */
	private void setInvoiceItemQuantity(BDecimal qty) {
		if (mProduct.is_whole && qty != null) {
			qty = qty.round0(); //whole-unit products take no decimals.
		} else if (qty == null) {
			qty = BDecimal.ZERO;
		}
		
		if (qty.below(0) && !AppSettings.isAllowNegativeQty()) {
			qty = BDecimal.ZERO;
		}
		// Stock is checked only when this fragment was built with checkStorage and both warehouse
		// settings are on.
		if (checkStorage && AppSettings.isAlwaysEnabled() && AppSettings.isWarehouseBlockNegative()) {
			Invoice invoice = Invoice.get(_m.invoice_id);
			// Only the difference is checked: going from 2 to 5 checks an extra 3. If stock is
			// short for that but still covers the current 2, the quantity stays 2. If even the
			// current amount is short, the requested 5 is kept after the toast.
			BDecimal qtyChange = qty.subtract(_m.quantity);
			if (WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK == WarehouseBLL.checkProductInvoice(mProduct, qtyChange, invoice)) {
				ViewUtil.toast(R.string.toast_not_enough_stock);
				if (qtyChange.above(0)) {
					if (WarehouseBLL.WarehouseStatus.NOT_ENOUGH_STOCK != WarehouseBLL.checkProductInvoice(mProduct, BDecimal.ZERO, invoice)) {
						//stock still covers the current quantity, so keep it.
						qty = _m.quantity;
					}
				}
			}
		}
		// With negative quantities allowed, the plain change is used; otherwise the zero-checking
		// variant is used. Business errors become a toast.
		try {
			if(AppSettings.isAllowNegativeQty()){
				billingCalculations.changeQuantity(_m, qty);
			}else{
				billingCalculations.changeQuantityWithZeroCheck(_m, qty);
			}
		} catch (BusinessError e) {
			ViewUtil.toastError(e.getLocalizedMessage());
		}
	}

	@Override
	public void weightReceived(Weight weight) {
		setNewWeight(weight, true);
	}

	/**
	 * Converts a valid scale reading into a quantity and applies it when the item is not locked.
	 * With freezeWeight it also schedules a lock after FREEZE_SCALE_WAIT_TIME if the quantity is
	 * unchanged by then. Pushed readings freeze; manual reads from render, the scale button and
	 * the dialog do not.
	 */
	private void setNewWeight(Weight weight, boolean freezeWeight) {

		if (weight != null &&
				isScaleResource() && 
				weight.weightOk != null &&
				weight.weightOk == true &&
				weight.weight != null &&
                isVisible
                ) {
			Measure measure = Measure.get(mProduct.measure_id);
			// The raw reading is divided by the measure quantity times 1000, rounded with divP; a
			// reading of 1250 with a measure quantity of 1 gives 1.25.
			BDecimal newQuantity = new BDecimal(weight.weight.intValue()).divP(measure.quantity.multiply(new BDecimal(1000)));
			// Values under 0.001 count as an empty scale and become zero, and values over 100000
			// are capped at 99999.99.
			if (newQuantity.below(0.001)) {
				newQuantity = BDecimal.ZERO;
			}
			if (newQuantity.above(100000)) {
				newQuantity = new BDecimal(99999.99);
			}
			// Only a changed reading on an unlocked item is applied; itemChanged with the scale
			// tag then refreshes the display and sends the price without parsing keypad text.
			if (!_m.quantity.equals(newQuantity) && getView() != null && !_m.scale_locked) {
				Log.debug("registerEdit", "new weight received: " + newQuantity);
				setInvoiceItemQuantity(newQuantity);
				itemChanged(TAG_QUANTITY_SCALE);
			}
			if (freezeWeight) {
				// The Handler is created on the thread that delivered the weight, and the runnable
				// compares against this reading to decide whether the weight has settled.
				final BDecimal oldQuantity = newQuantity;
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        if (InvoiceEditFragment.this._m.quantity.equals(oldQuantity)) {
				        	InvoiceEditFragment.this._m.scale_locked = true;
				        	if (isVisible) {
				        		InvoiceEditFragment.this.setScaleButtonVisibility(getView());
				        	}
				        }
				    }
				}, FREEZE_SCALE_WAIT_TIME);
			}
		}
	}
	@Override
	public void statusChange(ConnectionStatus status) {
		//If connection is established, notify the scale to display the product
		//price.
		if (status == ConnectionStatus.CONNECTED) {
			sendPriceToScale();
		}
	}

	@Override
	public Handler getHandler() {
		return null;
	}
	
	/**
	 * The scale shows the unit price with tax, so it is sent again after every change and on
	 * reconnect.
	 */
	private void sendPriceToScale() {
		//send price to scale.
		Log.debug("registerEdit", "sending price to scale " + _m.price_with_tax);
		if (isScaleResource()) {
			try {
				mService.setPrice(_m.price_with_tax);
			} catch (IOException e) {
				ViewUtil.toastError("Error communicating with scale");
				Log.debugWithThrowable("Scale", "Error sending price to scale" ,e);
			}
		}
	}

	/**
	 * True only when the item is loaded, a service is set and connected, the user has not paused
	 * the scale, and the product is sold by scale. This decides between scale input and manual
	 * quantity changes throughout.
	 */
	private boolean isScaleResource() {
		return _m != null && mService != null && !scalePaused && mService.isConnected() && mProduct.is_scale;
	}

	/**
	 * Yes on the scale dialog resumes the scale, applies the current reading and sends the price.
	 * Yes on the note dialog stores the note and notifies the listener.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (TAG_SCALE_SWITCH.equals(dialog.getTag())) {
			scalePaused = false;
			setScaleButtonVisibility(getView());
			if (mService != null) {
				setNewWeight(mService.getWeight(), false);
			}
			sendPriceToScale();
		} else if (TAG_NOTE.equals(dialog.getTag())) {
			_m.acNote = ((NoteDialogFragment) dialog).getNote();
			note.setText(_m.acNote);
			if(mListener!=null){
				mListener.itemChange(_m);
			}
			
		}
	}

	/**
	 * No on the scale dialog pauses it, which brings the plus/minus buttons back.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		if (TAG_SCALE_SWITCH.equals(dialog.getTag())) {
			scalePaused = true;
			setScaleButtonVisibility(getView());
		}
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
	}

	/**
	 * In scale mode the plus/minus buttons are hidden and the scale button shows whether the
	 * reading is locked; otherwise plus/minus are shown and the scale button is hidden.
	 */
	private void setScaleButtonVisibility(View rootView) {
		if (isScaleResource()) {
			ViewUtil.setVisibility(rootView, R.id.buttonT4, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.buttonT5, View.GONE);
			ViewUtil.setVisibility(rootView, R.id.buttonScale, View.VISIBLE);
			ImageButton btScale = ((ImageButton) rootView.findViewById(R.id.buttonScale));
			if (_m.scale_locked) {
			    btScale.setImageResource(R.drawable.scale_locked);
			} else {
			    btScale.setImageResource(R.drawable.scale);
			}		
		} else {
			ViewUtil.setVisibility(rootView, R.id.buttonT4, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.buttonT5, View.VISIBLE);
			ViewUtil.setVisibility(rootView, R.id.buttonScale, View.GONE);
		}
	}

	/**
	 * Fills the quantity, original price, current price, discount and name views, skipping any
	 * missing from the layout, and then calls itemChange. Because every refresh notifies the
	 * listener, mListener must not be null here.
	 */
	private void updateDisplayView() {
			Measure measure = Measure.get(mProduct.measure_id);
			TextView tv = (TextView)_v.findViewById(R.id.textViewQuantity);
			if(tv != null){
				// The measure unit is appended only when a quantity exists, for example "1.25 kg".
				tv.setText(mQuantityFormat.format(_m.quantity) + (_m.quantity == null ? "" : " " + measure.measure_ref));
			}
			tv = (TextView)_v.findViewById(R.id.textViewPriceOriginal);
			if(tv!=null){
				if(AppSettings.isInputPriceWithoutTax()){
					tv.setText(Format.localCurrency((_m.original_price)));
				}else{
					tv.setText(Format.localCurrency((_m.original_price_with_tax)));
				}
			}
			tv = (TextView)_v.findViewById(R.id.textViewPrice);
			if(tv!=null){
					tv.setText(Format.localCurrency((_m.price_with_tax)));
			}	
			// The discount shows two to four decimals, so 12.5 becomes "12.50%".
			DecimalFormat df=new DecimalFormat();
			df.setMinimumFractionDigits(2);
			df.setMaximumFractionDigits(4);
			tv = (TextView)_v.findViewById(R.id.textViewDiscount);
			if(tv!=null){
				tv.setText(df.format(_m.getDiscountPercentage())+"%");
			}
			
			tv = (TextView)_v.findViewById(R.id.textViewName);
			if(tv != null) {
				tv.setText(String.valueOf(_m.product_name));
			}

			mListener.itemChange(_m);
	}

	/**
	 * A layout without the tablet flag is treated as a phone.
	 */
	public boolean isPhone() {
		return getResources().getBoolean(R.bool.tablet) == false;
	}
	/**
	 * Handles the barcode scan result. The SCAN_RESULT extra is stored as the item note; then, for
	 * any successful scan, the SCANNED_BARCODE extra is written into the note view only, without
	 * changing _m.acNote.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_BARCODE_SCAN && resultCode == Activity.RESULT_OK && data.hasExtra(EXTRA_SCAN_RESULT)) {
			// Handle successful scan
			_m.acNote = data.getStringExtra(EXTRA_SCAN_RESULT);
			note.setText(_m.acNote);
			mListener.itemChange(_m);
		}
		if (requestCode == REQUEST_CODE_BARCODE_SCAN && resultCode == Activity.RESULT_OK) {
			String scannedBarcode = data.getStringExtra("SCANNED_BARCODE");
			// Handle the scanned barcode
			note.setText(scannedBarcode);
			mListener.itemChange(_m);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the plus and minus buttons; the meaning of a step depends on plusMinusMode, and the
	 * display is refreshed afterwards in every mode.
	 */
	private class PlusMinusClickListener implements View.OnClickListener {
		private boolean add;

		public PlusMinusClickListener(boolean add) {
			this.add = add;
		}

		@Override
		public void onClick(View v) {
			if (plusMinusMode == MODE_QTY) {
				BDecimal change;
				// The step is the product's default quantity when it is set and non-zero,
				// otherwise 1; for example, a default of 0.5 turns 1.5 into 2.0 or 1.0.
				if (mProduct.default_quantity != null && !mProduct.default_quantity.same(0)) {
					if (add) {	
						change = mProduct.default_quantity;
					} else {
						change = mProduct.default_quantity.negate();	
					}					
				} else if (add) {
					change = BDecimal.ONE;
				} else {
					change = new BDecimal(-1);
				}

				// A step that would leave zero or less opens the delete confirmation, unless
				// negative quantities are allowed.
				if (_m.quantity.add(change).above(0)) {
					addItem(change);
				} else {
					if(AppSettings.isAllowNegativeQty()) {
						addItem(change);
					} else {
						onDeleteItem();
					}
				}
				// Keeps the quantity to deliver within the undelivered remainder, cut to a whole
				// number; a quantity of 5 with 2 delivered caps a pending 4 at 3.
				BDecimal availableQty = _m.quantity.subtract(_m.quantity_delivered);
				if (_m.quantityToBeDelivered.above(availableQty)) {
					_m.quantityToBeDelivered = new BDecimal(availableQty.longValue());
				}


			} else if (plusMinusMode == MODE_DISCOUNT) {
				// Steps of five percentage points; the limit is checked before adding, so 97
				// becomes 102 here and any range rule is left to setDiscountPercentage.
				try {
						if (add && _m.getDiscountPercentage().below(BDecimal.HUNDRED)) {
							_m.setDiscountPercentage(_m.getDiscountPercentage().add(new BDecimal(5)));
						} else if (!add && _m.getDiscountPercentage().above(0)){
							_m.setDiscountPercentage(_m.getDiscountPercentage().subtract(new BDecimal(5)));
						}
				} catch (BusinessError e) {
					Log.errorWithThrowable(LOG, "error changing discount on invoice item", e);
					ViewUtil.toastError(e.getLocalizedMessage());
				}
			} else if (plusMinusMode == MODE_PRICE) {
				// Steps the price by one tenth of the current price with tax, so 12.00 becomes
				// 13.20 or 10.80; a result below zero is set to zero.
				try {
					BDecimal change;
					if (add) {
						change = _m.price_with_tax.divC(new BDecimal(10));
					} else {
						change = _m.price_with_tax.divC(new BDecimal(10)).negate();
					}
					if (_m.price_with_tax.add(change).below(BDecimal.ZERO)) {
						billingCalculations.changePriceWithTax(_m,  BDecimal.ZERO);
					}
					else {
						billingCalculations.changePriceWithTax(_m, _m.price_with_tax.add(change));
					}
				} catch (BusinessError e) {
					Log.errorWithThrowable(LOG, "error changing price on invoice item" , e);
					ViewUtil.toastError(e.getLocalizedMessage());
				}
			}else if (plusMinusMode == MODE_DELIVERY) {
					// Delivery steps are whole units within 0 up to the undelivered quantity; a
					// step that would cross those limits is ignored.
					BDecimal availableQty = _m.quantity.subtract(_m.quantity_delivered);

					if (add && _m.quantityToBeDelivered.below(availableQty)) {
						_m.quantityToBeDelivered = _m.quantityToBeDelivered.add(new BDecimal(1));
					}
					else if(!add && _m.quantityToBeDelivered.above(0)){
						_m.quantityToBeDelivered = _m.quantityToBeDelivered.subtract(new BDecimal(1));
					}
			}
		// Runs for every mode, so the item is redrawn and reported to the listener after every
		// click.
		updateDisplayView();
		}
	}
}
