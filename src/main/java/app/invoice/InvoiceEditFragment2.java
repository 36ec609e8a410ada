/*
 * Runs the keypad editor for one invoice item or order item in the cash register: the user changes
 * quantity, price, discount or delivered count by typing or with +/- steps, and may take the
 * quantity from a connected scale. onCreateView loads the item, mapping an order item to an
 * invoice item when isOrder is set, and initViews wires the keypad. The toggle buttons pick a mode
 * that both the Enter tag and the step buttons follow. Changes go through the InvoiceHandler, and
 * refreshValues then redraws the values and reports the item to the host's InvoiceEditListener.
 * Scale readings arrive through onReading and set the quantity unless the item's dirty flag locks
 * it; deletion runs on a worker thread and then asks the host to reload and close.
 */
package app.invoice;

import app.config.AppSettings;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.Money;
import app.money.WarehouseService;
import app.model.Partner;
import app.model.WarehouseStock;

import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.MeasureUnit;
import app.model.OrderItem;
import app.model.Product;

import eu.ralsaren.pantheonra.util.Format;
import app.util.PermissionUtil;
import app.util.RetainedFragment;
import app.util.ViewHelper;

import android.annotation.SuppressLint;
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

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import eu.ralsaren.pantheonra.scale.ScaleFactory;

import app.ui2.FragmentListener;

import eu.ralsaren.pantheonra.util.map.OrderInvoiceMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import hardware.scale.ConnectionState;
import hardware.scale.ScaleListener;
import hardware.scale.ScaleReading;

import app.dialog.FullDialogListener;
import eu.ralsaren.pantheonra.view.dialog.NoteDialogFragment;

/**
 * Fragment for panel where you edit invoice items.
 *
 */
public class InvoiceEditFragment2 extends Fragment implements ScaleListener, FullDialogListener {
	/**
	 * Each newInstance overload overwrites this with the fragment it just built, so it always
	 * refers to the latest one created.
	 */
	private static InvoiceEditFragment2 instance = null;

	/**
	 * Groups thousands and shows up to three decimals, e.g. 1234.5 is shown as "1,234.5" in the
	 * default locale.
	 */
	private NumberFormat quantityFormat = new DecimalFormat("#,###.###");
	private InvoiceHandler calculator = BillingFactory.createBillingStrategy();
	private InvoiceItem item;
	private Product product;
	private TextView inputText;
	private View enterButton;
	private ImageButton backspaceButton;
	/**
	 * Set in onAttach and cleared in onDetach; refreshValues and several callbacks call it without
	 * a null check, so they rely on the fragment being attached.
	 */
	private InvoiceEditListener listener;
	/**
	 * True only between onResume and onPause; scale readings are applied to the item only while
	 * this is set.
	 */
	private boolean guiActive = false;
	/**
	 * Kept across recreation in RetainedFragment slot 1, read in onCreate and written in onPause,
	 * and flipped by the scale switch dialog.
	 */
	private boolean scaleOff = false;
	private ScaleService scaleService;
	/**
	 * Comes from the fragment arguments; when false, setQuantity skips the warehouse stock check.
	 */
	private boolean checkStorage =false;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;
	private Button button9;
	private Button button0;
	private Button decimalButton;
	private Button plusButton;
	private Button minusButton;
	ToggleButton discountToggle;
	ToggleButton quantityToggle;
	ToggleButton priceToggle;
	ToggleButton deliveryToggle;
	TextView noteText;
	private ImageView barcodeButton;
	private ImageButton itemNoteButton;
	/**
	 * Editing mode chosen by the toggles: 0 discount, 1 quantity, 2 price, 3 delivery. It decides
	 * what the +/- buttons change and how many decimals appendCharacter accepts.
	 */
	private int mode;
	private View rootView;
	/**
	 * Not stored in the arguments; the three-argument newInstance sets it directly on the object,
	 * and after recreation it is read back from the saved state.
	 */
	private boolean isOrder;

	/**
	 * Creates new instance of this Fragment and sets arguments.
	 *
	 * @param itemId
	 *            that you will be editing.
	 * @return Instance of this Fragment with arguments set.
	 */
	public static InvoiceEditFragment2 newInstance(long itemId) {
		// Defaults to checking warehouse stock on quantity changes.
		return newInstance(itemId, true);
	}

	public static InvoiceEditFragment2 newInstance(long itemId, boolean checkStorage) {
		instance = new InvoiceEditFragment2();
		Bundle b = new Bundle();
		b.putLong("itemId", itemId);
		b.putBoolean("checkStorage", checkStorage);
		instance.setArguments(b);
		return instance;
	}

	public static InvoiceEditFragment2 newInstance(long itemId, boolean checkStorage, boolean isOrder) {
		instance = InvoiceEditFragment2.newInstance(itemId, checkStorage);
		// Assigned on the object rather than in the Bundle, so it survives recreation only through
		// onSaveInstanceState.
		instance.isOrder = isOrder;
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity has to implement InvoiceEditListener; any other host fails here
			// with a ClassCastException that names the activity.
			listener = (InvoiceEditListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement InvoiceEditListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments must be non-null, so the fragment has to be created through one of the
		// newInstance methods.
		checkStorage = getArguments().getBoolean("checkStorage");

		// load saved settings
		RetainedFragment generalSettings = RetainedFragment.getOrCreate(getFragmentManager(), true);
		// Slot 1 stays empty until the first onPause, so scaleOff keeps its default of false until
		// then.
		if (generalSettings.get(1) != null) {
			scaleOff = (Boolean) generalSettings.get(1);
		}

		// The scale on/off menu entry is offered only when a scale is configured, because
		// options-menu callbacks are enabled only here.
		if( ScaleFactory.isScaleConfigured()) {
			this.setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Item id 4 is matched in onOptionsItemSelected; the entry never shows in the action bar.
		MenuItem scaleSwitch = menu.add(Menu.NONE, 4,
				10, R.string.turn_scale_on_off);
		scaleSwitch.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case 4:
			// The dialog gets the inverse of scaleOff; its answer returns through onConfirm (scale
			// on) or onOtherChosen (scale off), matched by the "scale_switch" tag.
			YesNoDialogFragment sd = YesNoDialogFragment
					.newInstance(!scaleOff);
			sd.setTargetFragment(this, 1);
			sd.show(getFragmentManager(), "scale_switch");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * When view pauses, set gui update to false and pause scale listening
	 * process.
	 */
	@Override
	public void onPause() {
		super.onPause();
		guiActive = false;
		// Removing the listener stops readings from reaching a paused view; onResume registers it
		// again.
		if (scaleService != null) {
			scaleService.clearListener();
		}

		// save general settings
		RetainedFragment generalSettings = RetainedFragment.getOrCreate(getFragmentManager(), true);
		generalSettings.put(1, scaleOff);
	}

	@Override
	public void onReading(ScaleReading status) {
		// Live readings pass afterDelay=true so that a weight that stays stable can lock the
		// quantity.
		handleScaleStatus(status, true);
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	/**
	 * When view resumes, set gui update to true and resume scale listening
	 * process.
	 */
	@Override
	public void onResume() {
		super.onResume();
		guiActive = true;
		if (scaleService != null) {
			scaleService.setListener(this);
		}

		// Called on every resume so the scale shows the item's current price; it does nothing
		// unless the scale is active.
		sendPriceToScale();
	}

	/**
	 * Used to inflate view. Appropriate fields are found, buttons are set
	 * listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		long invoiceItemId;
		// Saved state takes precedence over the arguments. Its "invoiceId" key holds the item's
		// rowId, as written by onSaveInstanceState.
		if (savedInstanceState != null) {
			isOrder = savedInstanceState.getBoolean("isOrder");
			invoiceItemId = savedInstanceState.getLong("invoiceId");
		} else {
			Bundle extras = getArguments();
			invoiceItemId = extras.getLong("itemId");
		}

		if(isOrder){
			// Order items are converted into an InvoiceItem so the rest of the fragment handles
			// both kinds the same way.
			item = OrderInvoiceMapper.toInvoiceItem(OrderItem.findById(invoiceItemId));
		} else {
			item = InvoiceItem.findById(invoiceItemId);
		}

		// product must be loaded before initViews, because refreshValues, setQuantity and
		// isScaleActive all read it.
		product = Product.loadById(item.productId);

		rootView = inflater.inflate(R.layout.invoice_edit, container, false);
		initViews();

		return rootView;
	}

	private void initViews() {
		inputText = (TextView) rootView.findViewById(R.id.quantText);
		discountToggle = (ToggleButton) rootView.findViewById(R.id.tbToggleDiscount);
		quantityToggle = (ToggleButton) rootView.findViewById(R.id.tbToggleQuantity);
		deliveryToggle = (ToggleButton) rootView.findViewById(R.id.tbToggleDelivery);
		priceToggle = (ToggleButton) rootView.findViewById(R.id.tbTogglePrice);
		noteText = (TextView) rootView.findViewById(R.id.note_text_view);
		barcodeButton = (ImageView) rootView.findViewById(R.id.barcode_select_button);

		View bRemove = rootView
				.findViewById(R.id.button_delete);
		bRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
		});

        TextView quantityHasStockTv = rootView.findViewById(R.id.stock);
        if (quantityHasStockTv != null) {
            // The stock label is optional in the layout, so it is filled only when present.
            quantityHasStockTv.setText(stockText());
        }

		backspaceButton = (ImageButton) rootView
				.findViewById(R.id.btnDelete);
		backspaceButton.setOnClickListener(backspaceListener);

		button1 = (Button) rootView.findViewById(R.id.btnNumpad1);
		button2 = (Button) rootView
				.findViewById(R.id.btnNumpad2);
		button3 = (Button) rootView
				.findViewById(R.id.btnNumpad3);
		button4 = (Button) rootView
				.findViewById(R.id.btnNumpad4);
		button5 = (Button) rootView
				.findViewById(R.id.btnNumpad5);
		button6 = (Button) rootView
				.findViewById(R.id.btnNumpad6);
		button7 = (Button) rootView
				.findViewById(R.id.btnNumpad7);
		button8 = (Button) rootView
				.findViewById(R.id.btnNumpad8);
		button9 = (Button) rootView
				.findViewById(R.id.btnNumpad9);
		button0 = (Button) rootView
				.findViewById(R.id.btnNumpad0);
		decimalButton = (Button) rootView
				.findViewById(R.id.btnDecimalSep);
		plusButton = (Button) rootView.findViewById(R.id.btnPlus1);
        minusButton = (Button) rootView.findViewById(R.id.btnMinus1);

		itemNoteButton = (ImageButton) rootView.findViewById(R.id.item_note_button);

		// Backspace starts disabled because the input is empty; the number and backspace listeners
		// re-enable it from the current text length.
		backspaceButton.setEnabled(false);

		plusButton.setText("+");
		plusButton.setEnabled(true);
		// The same StepListener class serves both buttons; the flag picks increase or decrease.
		plusButton.setOnClickListener(new StepListener(true));

		minusButton.setText("-");
		minusButton.setEnabled(true);
		minusButton.setOnClickListener(new StepListener(false));

		setupNumberButton(rootView, R.id.btnNumpad1, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad2, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad3, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad4, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad5, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad6, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad7, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad8, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad9, numberListener);
		setupNumberButton(rootView, R.id.btnNumpad0, numberListener);
		setupNumberButton(rootView, R.id.btnDecimalSep, numberListener);

		// The tags are the keys that the Enter button passes to applyInput, which matches
		// "quantity", "price" and "discount".
		quantityToggle.setTag("quantity");
		quantityToggle.setEnabled(true);
		quantityToggle.setOnClickListener(toggleListener);

		priceToggle.setTag("price");
		priceToggle.setEnabled(true);
		priceToggle.setOnClickListener(toggleListener);

		discountToggle.setTag("discount");
		discountToggle.setEnabled(true);
		discountToggle.setOnClickListener(toggleListener);

		deliveryToggle.setTag("delivery");
		deliveryToggle.setEnabled(true);
		deliveryToggle.setOnClickListener(toggleListener);

		if(!isOrder) {
			// The delivery toggle exists only for order items; for invoice items mode 3 cannot be
			// reached through it.
			deliveryToggle.setVisibility(View.GONE);
		}

		enterButton = rootView.findViewById(R.id.btnEnter);

		enterButton.setEnabled(true);
		enterButton.setOnClickListener(enterListener);

		rootView.findViewById(R.id.select_quantity_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Toggles the lock on scale quantity. While dirty is true, stable readings
						// no longer overwrite the quantity.
						item.dirty = ! item.dirty;
						updateScaleButtons(getView());
						// When the lock is released, the last reading is applied at once instead
						// of waiting for the next one.
						if(!item.dirty && scaleService != null) {
							handleScaleStatus(scaleService.getLastReading(), false);
						}
					}
				});

		updateScaleButtons(rootView);

		// The service may already hold a reading when the view is built; this applies it right
		// away.
		if (scaleService != null) {
			handleScaleStatus(scaleService.getLastReading(), false);
		}

        Button endButton = rootView
                .findViewById(R.id.button_end);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeEditor();
            }
        });

        noteText.setFocusable(false);
        noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog();
            }
        });

        noteText.setText(item.acNote);

		// The keypad stays disabled while values are first drawn, and is enabled at the end once
		// quantity mode is selected.
		setInputEnabled(false);
        refreshValues();

		// On tablets, when prices are typed without tax, the two price labels get swapped texts;
		// the check is repeated per label because either view may be missing.
		if (!isPhone() && AppSettings.isInputPriceWithoutTax()) {
			TextView tagPrice = (TextView) rootView.findViewById(R.id.item_text);
			if (tagPrice != null) {
				tagPrice.setText(R.string.gross_price_tag);
			}
		}
		if (!isPhone() && AppSettings.isInputPriceWithoutTax()) {
			TextView tagText = (TextView) rootView.findViewById(R.id.price_no_vat_tag);
			if (tagText != null) {
				tagText.setText(R.string.price_tag);
			}
		}
		if (AppSettings.isSoftwareBarcodeScan()) {
			ViewHelper.setVisible(barcodeButton, true);
			// Only a request is made here; the scanner is started whatever the outcome, and its
			// result comes back in onActivityResult with request code 152.
			if (!PermissionUtil.hasCameraPermission()) {
				PermissionUtil.requestCameraPermission(getActivity());
			}
			barcodeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(), BarcodeScannerStarter.class);
					startActivityForResult(intent, 152);
				}
			});
		} else {
			ViewHelper.setVisible(barcodeButton, false);
		}
		Product product = Product.loadById(item.productId);
		// The extra button is shown only for products of set-of-items type, and its click hands
		// the item to the listener's onPaymentRemoved.
		if (product.isSetOfItemType()) {
			ViewHelper.setVisible(itemNoteButton, true);
		} else {
			ViewHelper.setVisible(itemNoteButton, false);
		}
		itemNoteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPaymentRemoved(item);
			}
		});

        // Quantity mode is the default: the toggle is checked, Enter is tagged "quantity" and mode
        // is 1, matching what toggleListener would set.
        quantityToggle.setChecked(true);
        enterButton.setTag(quantityToggle.getTag());
        mode = 1;

        setInputEnabled(true);
	}

	private void sendPriceToScale() {
		Log.info("registerEdit", "sending price to scale "
				+ item.priceWithTax);
		// Nothing is sent unless isScaleActive holds. A communication failure is shown and logged
		// but not rethrown, so editing continues.
		if (isScaleActive()) {
			try {
				scaleService.sendValue(item.priceWithTax);
			} catch (IOException e) {
				ViewHelper
						.showShortMessageCopy("Error communicating with scale");
				Log.errorWithThrowable("Scale", "Error sending price to scale", e);
			}
		}
	}

	/**
	 * Handles a status received from the scale. A stable weight is converted
	 * to the item's unit and, unless the quantity is locked, set as the item's
	 * quantity.
	 * */
	private void handleScaleStatus(ScaleReading status, boolean afterDelay) {
		// A null reading happens when the service has none yet; with the scale inactive, readings
		// are ignored entirely.
		if (status == null || !isScaleActive()) {
			return;
		}
		Boolean stable = status.stable;
        if (stable != null && stable && status.weight != null) {
            if (guiActive) {
                MeasureUnit measureUnit = MeasureUnit.findById(product.measureId);
                // The weight is taken as an integer and divided by the unit's quantity times 1000;
                // e.g. a weight of 1500 with unit quantity 1 gives a quantity of 1.5.
                Money newQuant = new Money(status.weight.intValue()).dividePrecision(measureUnit.quantity.multiply(new Money(1000)));

                // Values under 0.001 become zero and values over 100000 become 99999.99, so noise
                // and overload readings stay within a range the item accepts.
                if (newQuant.lessThan(0.001)) {
                    newQuant = Money.ZERO;
                }
                if (newQuant.greaterThan(100000)) {
                    newQuant = new Money(99999.99);
                }
                // Reapplying an unchanged weight is skipped, and getView must be non-null because
                // applyInput throws without a view.
                if (!item.quantity.equals(newQuant) && getView() != null) {
                    if (!item.dirty) {
                        Log.info("registerEdit", "new weight received: "
                                + newQuant);
                        setQuantity(newQuant);
                        // "quantity_scale" makes applyInput skip input parsing and only refresh,
                        // clear the input and resend the price.
                        applyInput("quantity_scale");
                    }
                }
                // Only live readings start the lock timer; immediate re-applications from the UI
                // do not.
                if (afterDelay) {
                    final Money stableQuant = newQuant;
                    // will select item when weight is stable for some time
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the quantity is still the same after 750 ms, the weight is taken
                            // as settled and the item is locked with dirty=true, which shows as
                            // the other icon.
                            if (item.quantity.equals(stableQuant)) {
                                item.dirty = true;
                                if (guiActive) {
                                    updateScaleButtons(getView());
                                }
                            }
                        }
                    }, 750);
                }
            }
        }
    }

	/**
	 * Find button by id and add button listener.
	 */
	private void setupNumberButton(View view, int rid, View.OnClickListener v) {
		Button b = (Button) view.findViewById(rid);
		b.setEnabled(true);
		// Every button gets numberListener, which reads the digit from the button's own text.
		b.setOnClickListener(numberListener);
	}

	/**
	 * This class is called when user clicked any numeric button. This inserts
	 * selected number to quantity text box
	 */
	private View.OnClickListener numberListener = new View.OnClickListener() {
		public void onClick(View view) {
			CharSequence text = ((Button) view).getText();
			// Only the first character of the label is used, so labels must start with the digit
			// or with the "." separator.
			appendCharacter(Character.valueOf(text.toString().charAt(0)));
			// Backspace is enabled only when there is text to remove.
			backspaceButton.setEnabled(inputText.getText().length() != 0);
		}
	};
	/**
	 *
	 * When user clicks enter, the input is applied to the field named by the
	 * button's tag.
	 *
	 */
	private View.OnClickListener enterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // A null tag means no toggle is checked, so Enter does nothing.
            if (v.getTag() != null)
                applyInput(v.getTag().toString());
		}
	};

    private View.OnClickListener toggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Clicks that arrive after the view is gone are ignored.
            if (getView() == null)
                return;

            ToggleButton b = (ToggleButton) view;
            // Makes the toggles act like radio buttons that can also all be off: only the clicked
            // one can stay checked, and only if the click left it checked.
            quantityToggle.setChecked(quantityToggle.equals(b) && b.isChecked());
            priceToggle.setChecked(priceToggle.equals(b) && b.isChecked());
            discountToggle.setChecked(discountToggle.equals(b) && b.isChecked());
            deliveryToggle.setChecked(deliveryToggle.equals(b) && b.isChecked());
            boolean isChecked = quantityToggle.isChecked() || priceToggle.isChecked()
                    || discountToggle.isChecked() || deliveryToggle.isChecked();

            if (isChecked) {
                // Enter then carries the clicked toggle's tag, so applyInput knows which field the
                // typed value is for.
                enterButton.setTag(view.getTag());
            } else {
                enterButton.setTag(null);
            }

            // At most one toggle is checked after the lines above, so at most one of these
            // assignments runs. When all are unchecked, mode keeps its previous value while the
            // keypad is disabled.
            if (discountToggle.isChecked()) {
                mode = 0;
            }
            if (quantityToggle.isChecked()) {
                mode = 1;
            }
            if (priceToggle.isChecked()) {
                mode = 2;
            }
            if (deliveryToggle.isChecked()) {
                mode = 3;
            }

            setInputEnabled(isChecked);
        }
    };

    /**
     * Removes the last character of the input.
     */
    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (inputText.getText().length() > 0) {
                String text = inputText.getText().toString();
                inputText.setText(text.substring(0, text.length() - 1));
            }
            backspaceButton.setEnabled(inputText.getText().length() != 0);
        }
    };

    /**
     * This class is used as onClickListener. It is added to "+" and "-"
     * buttons. Which button is clicked is defined by this.increase.
     */
    private class StepListener implements
            View.OnClickListener {

		private boolean increase;

        public StepListener(boolean isIncrease) {
            this.increase = isIncrease;
        }

        @Override
        public void onClick(View view) {
            if (mode == 1) {
			//for item quantity
				Money diff;

                // A nonzero default quantity on the product sets the step size; otherwise each
                // click moves the quantity by 1.
                if (product.defaultQuantity != null
						&& !product.defaultQuantity.equalTo(0)) {
					if (this.increase) {
                        diff = product.defaultQuantity;
                    } else {
                        diff = product.defaultQuantity.negate();
                    }
				} else {
					if (this.increase) {
						diff = Money.ONE;
					} else {
						diff = new Money(-1);
					}
                }

				// A step that would bring the quantity to zero or below is applied only when
				// negative quantities are allowed; otherwise the user is asked to delete the item.
				// E.g. quantity 1 minus 1 gives 0, which opens the delete dialog.
				if (item.quantity.add(diff).greaterThan(0)) {
					addQuantity(diff);
				} else {
					if (AppSettings.isAllowNegativeQty()) {
						addQuantity(diff);
					} else {
						confirmDelete();
					}
				}

				// The delivered balance must not exceed quantity minus paidAmount. If it does, it
				// is cut to that value with the fractional part dropped, e.g. 5 - 2.5 = 2.5 gives
				// a balance of 2.
				final Money undelivered = item.quantity.subtract(item.paidAmount);
				if ( item.balance.greaterThan(undelivered)) {
					item.balance = new Money(undelivered.longValue());
				}
			} else if (mode == 0) {
				//for discount
				try {
					// Discount moves in steps of 5 percentage points. It rises only while below
					// 100 and falls only while above 0, so one step can go past those limits by
					// less than 5.
					if (this.increase && item.getDiscountedQuantity().lessThan(Money.ONE_HUNDRED)) {
						item.setDiscountPercent(item.getDiscountedQuantity().add(new Money(5)));
					} else if (!this.increase && item.getDiscountedQuantity().greaterThan(0)) {
						item.setDiscountPercent(item.getDiscountedQuantity().subtract(new Money(5)));
					}
				} catch (BillingException e) {
					Log.warnWithThrowable("InvoiceEditFragment",
							"error changing discount on invoice item", e);
					ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
				}
			} else if (mode == 2) {
				//for price
				try {
					Money diff;
					if (this.increase) {
						// The price step is one tenth of the current price with tax, e.g. 20
						// becomes 22 or 18.
						diff = item.priceWithTax.divideScaled(new Money(10));
					} else {
						diff = item.priceWithTax.divideScaled(new Money(10)).negate();
					}
					final Money newPrice = item.priceWithTax.add(diff);
					final Money zeroPrice = Money.ZERO;
					// A result below zero is replaced with zero before being applied.
					if (newPrice.lessThan(zeroPrice)) {
						calculator.onItemChanged(item, zeroPrice);
					} else {
						calculator.onItemChanged(item, item.priceWithTax.add(diff));
					}
				} catch (BillingException e) {
					Log.warnWithThrowable("InvoiceEditFragment",
							"error changing price on invoice item", e);
					ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
				}
			} else if (mode == 3) {
				//for delivery
				final Money diff = item.quantity.subtract(item.paidAmount);
				// Delivery moves by whole units: it rises only while below quantity minus
				// paidAmount and falls only while above zero.
				if (this.increase && item.balance.lessThan(diff)) {
					item.balance = item.balance.add(new Money(1));
				} else if (!this.increase && item.balance.greaterThan(0)) {
					item.balance = item.balance.subtract(new Money(1));
				}
			}
            // Every click ends with a redraw, which also notifies the listener, even when nothing
            // changed.
            refreshValues();
        }
	}

	private void setInputEnabled(boolean enabled) {
		button0.setEnabled(enabled);
		button1.setEnabled(enabled);
		button2.setEnabled(enabled);
        button3.setEnabled(enabled);
		button4.setEnabled(enabled);
		button5.setEnabled(enabled);
		button6.setEnabled(enabled);
		button7.setEnabled(enabled);
		button8.setEnabled(enabled);
		button9.setEnabled(enabled);
        enterButton.setEnabled(enabled);
		decimalButton.setEnabled(enabled);

		// The +/- buttons are disabled in price mode (2) even when typing is allowed.
		if (enabled && (mode == 0 || mode == 1 || mode == 3)) {
			plusButton.setEnabled(true);
			minusButton.setEnabled(true);
		} else {
			plusButton.setEnabled(false);
			minusButton.setEnabled(false);
		}
	}

	/**
	 * Applies the typed input to the field named by the pressed button, then
	 * refreshes the values, clears the input and sends the price to the scale.
	 */
	private void applyInput(String pressedButton) {
		// Callers must ensure a view exists; handleScaleStatus checks getView before calling.
		if (getView() == null) {
			Log.error("InvoiceEditFragment",
					"GetView() returned null!");
			throw new RuntimeException("Can't write to view!");
		}

        // A note is saved and reported straight away; this path skips the refresh, the input
        // clearing and the price resend done at the end.
        if (pressedButton.equals("item_note")) {
            item.acNote = noteText.getText().toString();
            listener.onPaymentAdded(item);
			return;
		} else if (!pressedButton.equals("addItem") && !pressedButton.equals("quantity_scale")) {
            // Typed modes need input; with an empty field nothing is applied and nothing is
            // refreshed.
            if (inputText.getText().length() <= 0) {
                return;
            }
            try {
                // While the scale is active, a typed quantity is ignored and the input is only
                // cleared below.
                if (pressedButton.equals("quantity") && !isScaleActive()) {
					setQuantity(new Money(inputText.getText()
                            .toString()));
				} else if (pressedButton.equals("price")
						&& AppSettings.isAlwaysAvailable()) {//If gross price (with VAT) option is enabled
					if (AppSettings.isInputPriceWithoutTax()) {//if VAT is included in price
						Money price = new Money(inputText.getText()
								.toString());
						if (price.lessThan(0)) {
							price = Money.ZERO;
						}
						// This is the net value of the typed gross price. It is compared with
						// originalPriceCommission only to warn. The gross price is set even when it is lower.
						Money netPrice = calculator.computeTotal(
								item.taxGroupId, price, item.getOriginalPriceFeeOrZero(), item.originalPriceCommission);
						Money commissionPrice = item.originalPriceCommission;
						if (commissionPrice != null
								&& netPrice.lessThan(commissionPrice)) {
							ViewHelper.showLongMessage(getString(R.string.preference_vat_cost_info)
									+ Format.localCurrencyWithSymbol(item.originalPriceCommission)
									+ "!");
						}
						// The gross price is applied here even after the warning above; only the
						// branch below refuses prices under originalPriceCommission.
						calculator.onItemDeleted(item, price);
					} else {
						Money newPrice = new Money(
								inputText.getText().toString());
						// In this branch a price below originalPriceCommission only warns and is not applied.
						Money commissionPrice = item.originalPriceCommission;
						if (commissionPrice != null
								&& newPrice.lessThan(commissionPrice)) {
							ViewHelper.showLongMessage(getString(R.string.preference_vat_cost_info)
									+ Format.localCurrencyWithSymbol(item.originalPriceCommission)
									+ "!");
						} else {
							if (newPrice.lessThan(0)) {
								newPrice = Money.ZERO;
							}
							Money price = item.originalPriceCommission;
							if (price != null
									&& newPrice.lessThan(price)) {
								ViewHelper.showLongMessage(getString(R.string.preference_cost_info_lower2)
										+ Format.localCurrencyWithSymbol(item.originalPriceCommission)
										+ "!");
							} else {
								calculator.onItemChanged(item, newPrice);
							}
						}
					}
				} else if (pressedButton.equals("price")
						&& !AppSettings.isAlwaysAvailable()) {// If rather price without VAT is used
					Money newPrice = new Money(inputText.getText()
							.toString());
					Money commissionPrice = item.originalPriceCommission;
					if (commissionPrice != null
							&& newPrice.lessThan(commissionPrice)) {
						ViewHelper.showLongMessage(getString(R.string.preference_vat_cost_info)
								+ Format.localCurrencyWithSymbol(item.originalPriceCommission)
								+ "!");
					} else {
						// In this branch the typed price is limited to the range from zero to
						// originalPriceWithTax before it is applied.
						if (newPrice.greaterThan(item.originalPriceWithTax)) {
							newPrice = item.originalPriceWithTax;
						} else if (newPrice.lessThan(0)) {
							newPrice = Money.ZERO;
						}
						calculator.onItemInserted(item,
								newPrice);
					}
				} else if (pressedButton.equals("discount")) {
					// Input is a percentage and is clamped to 0..1. For example, 15 becomes 0.15,
					// and with a price of 200 the checked price is 170. It is refused if that
					// falls below originalPriceCommission.
					Money newDiscount = new Money(
							inputText.getText().toString()).dividePrecision(Money.ONE_HUNDRED);
					if (newDiscount.lessThan(0)) {
						newDiscount = Money.ZERO;
					} else if (newDiscount.greaterThan(1)) {
						// Values above 100 percent are limited to 1, e.g. 150 gives 1.5 and then
						// 1, which makes the checked price zero.
						newDiscount = Money.ONE;
					}
					final Money newPrice = item.originalPriceWithTax.multiply(BigDecimal.ONE
							.subtract(newDiscount));
                    Money commissionPrice = item.originalPriceCommission;
					if (commissionPrice != null
							&& newPrice.lessThan(commissionPrice)) {
						ViewHelper
								.showLongMessage(getString(R.string.preference_cost_info_lower2)
										+ Format.localCurrencyWithSymbol(item.originalPriceCommission)
										+ "!");
					} else {
						calculator.onItemUpdated(item, newDiscount);
					}
				}
			} catch (NumberFormatException e) {
				// A value the Money constructor cannot parse ends the call with a RuntimeException
				// instead of a message to the user.
				e.printStackTrace();
				throw new RuntimeException(
						"Error parsing number from cash register.", e);
			} catch (BillingException e) {
				// Billing rule violations are shown as a short message; the refresh and clearing
				// below still run.
				ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
			}
		}
		refreshValues();
		inputText.setText("");
		sendPriceToScale();
	}

	/**
	 * Stock of the item's product in the warehouse partner, as shown in the stock view; empty
	 * when there is no warehouse or no stock row.
	 */
	private String stockText() {
		Long warehouseId = Partner.getWarehousePartnerId();
		// Without a warehouse partner or a product id no lookup is made, and the text is empty.
		WarehouseStock stock = (warehouseId == null || item.productId == null) ? null
				: WarehouseStock.findByWarehouseAndProduct(warehouseId, item.productId);
		return stock == null || stock.quantity == null ? "" : quantityFormat.format(stock.quantity);
	}

	private boolean isScaleActive() {
		// The scale is used only when an item is loaded, a service is set and connected, the user
		// has not turned it off, and the product is marked as sold by scale.
		if (item != null && scaleService != null && !scaleOff && scaleService.isScaleConnected()
				&& product.scale) {
			return true;
		}
		return false;
	}

    @SuppressLint("SetTextI18n")
    private void refreshValues() {
        MeasureUnit measureUnit = MeasureUnit.findById(product.measureId);
        TextView tv = (TextView) rootView.findViewById(R.id.button_quantity_value);
        if (tv != null) {
            // The unit symbol comes from the product's measure unit and is appended only when a
            // quantity is present.
            tv.setText(quantityFormat.format(item.quantity) + (item.quantity == null ? "" : " " + measureUnit.measureRef));
        }
        tv = rootView.findViewById(R.id.button_price_value);
        if (tv != null) {
            // The price field shows the net original price or the gross original price depending
            // on the same setting that changes the labels in initViews.
            if (AppSettings.isInputPriceWithoutTax()) {
                tv.setText(Format.localCurrency(item.originalPrice));
            } else {
                tv.setText(Format.localCurrency(item.originalPriceWithTax));
            }
        }
        tv = rootView.findViewById(R.id.button_delivery_value);
        if (tv != null) {
            tv.setText(Format.localCurrency(item.priceWithTax));
        }

		// Discount is shown with two to four decimals, e.g. 5 becomes "5.00%".
		DecimalFormat discountFormat = new DecimalFormat();
		discountFormat.setMinimumFractionDigits(2);
		discountFormat.setMaximumFractionDigits(4);

		tv = rootView.findViewById(R.id.button_discount_value);
		if (tv != null) {
			tv.setText(discountFormat.format(item.getDiscountedQuantity())
					+ "%");
		}
        tv = rootView.findViewById(R.id.stock);
        if (tv != null) {
            tv.setText(stockText());
        }

        // Every redraw reports the item to the host, which keeps its view of the item in step with
        // each edit.
        listener.onPaymentAdded(item);
    }

	/**
	 * Gets called when trying to remove invoice item. Shows dialog asking for
	 * confirmation.
	 */
	private void confirmDelete() {
		if (getView() != null) {
			AlertDialog dialogBuilder = new AlertDialog.Builder(
					getView().getContext()).setMessage(getString(R.string.really_delete_invoice_item_question))
					.setPositiveButton(R.string.action_delete, deleteListener).setNegativeButton(R.string.action_cancel, deleteListener).create();
			dialogBuilder.show();
			// The colours are set after show, because getButton returns the buttons only once the
			// dialog is shown.
			dialogBuilder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
			dialogBuilder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
		}
	}

	/**
	 * When the removal is confirmed, deletes the invoice or order item on a
	 * background thread and then updates the register.
	 */
	DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				return;
			}

			// The lookup and removal run off the UI thread; every UI update afterwards is posted
			// back with runOnUiThread.
			new Thread(() -> delete()).start();
		}

		private void delete() {
			try {
				if(isOrder){
					// The record is looked up again by rowId, so a row that no longer exists is
					// skipped without error.
					final OrderItem data = OrderItem.findById(item.rowId);
					if (data != null) {
						data.delete();
					}
				} else {
					final InvoiceItem invoiceItem = InvoiceItem.findById(item.rowId);
					if (invoiceItem != null) {
						invoiceItem.removeFromInvoice();
					}
				}

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // The invoice is reloaded and the editor closed only when the host is
                            // a CashRegisterActivity; other hosts are left open.
                            if (getActivity() instanceof CashRegisterActivity) {
                                ((CashRegisterActivity) getActivity()).reloadInvoice(item.invoiceId);
                                closeEditor();
                            }
                        } catch (Exception e) {
                            Log.warnWithThrowable("InvoiceEditFragment", "Error updating UI after delete", e);
                            ViewHelper.showShortMessageCopy(e.getMessage());
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure during deletion is logged and shown on the UI thread, if the
                // fragment is still attached.
                Log.warnWithThrowable("InvoiceEditFragment", "Error deleting item", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> ViewHelper.showShortMessageCopy(e.getMessage()));
                }
            }
        }
    };

	/**
	 * Adds the value to the quantity of the invoice item. Called when user
	 * pressed + or -.
	 *
	 * @param value
	 *            to be added to invoice item
	 */
	protected void addQuantity(Money value) {
		// Step changes to quantity are ignored while the scale controls the quantity.
		if (!isScaleActive()) {
			setQuantity(item.quantity.add(value));
		}
	}

	/**
	 * If user pressed number button or decimal separator this method handles
	 * the appropriate input.
	 *
	 * @param c
	 *            character from button
	 */
	@SuppressLint("SetTextI18n")
	protected void appendCharacter(Character c) {
		if (Character.isDigit(c)
				|| ((".".equals(c.toString()) && !inputText.getText().toString().contains(".") && inputText.getText().length() > 0))) {
			String currText = inputText.getText().toString();
			// Before a separator any digit is appended. After it, the digits allowed depend on
			// mode: discount 2, quantity 3, price 4. E.g. in mode 0 "5.12" refuses another digit
			// because 1+2 < 4. In mode 3 no digit is accepted after the separator.
			if (!currText.contains(".")) {
				inputText.setText(inputText.getText().toString() + c);
			} else if (mode == 0
					&& currText.indexOf(".") + 2 >= currText.length()) {
				inputText.setText(inputText.getText().toString() + c);
			} else if (mode == 2
					&& currText.indexOf(".") + 4 >= currText.length()) {
				inputText.setText(inputText.getText().toString() + c);
			} else if (mode == 1
					&& currText.indexOf(".") + 3 >= currText.length()) {
				inputText.setText(inputText.getText().toString() + c);
			}
		}
	}

	/**
	 * Sets quantity of the invoice item to inserted value.
	 *
	 * @param quantity
	 *            of the invoice item
	 */
	private void setQuantity(Money quantity) {
		// Wholesale products are rounded to whole units, and a null quantity is treated as zero.
		if (product.wholesale && quantity != null) {
			quantity = quantity.roundToInteger();
		} else if (quantity == null) {
			quantity = Money.ZERO;
		}
		// Negative values become zero unless the setting allows them, which matches the check in
		// the quantity step.
		if (quantity.lessThan(0) && !AppSettings.isAllowNegativeQty()) {
			quantity = Money.ZERO;
		}

		if (checkStorage && AppSettings.isAlwaysEnabled() && AppSettings.isWarehouseBlockNegative()) {
			Invoice2 invoice = Invoice2.findById(item.invoiceId);
			// Only the difference from the current quantity is checked against the stock of the
			// item's invoice.
			Money quantityChange = quantity.subtract(item.quantity);
			WarehouseService.StockStatus stockStatus = WarehouseService.checkProductStock(product, quantityChange, invoice);
			if (stockStatus == WarehouseService.StockStatus.NOT_ENOUGH_STOCK) {
				ViewHelper.showShortToast(R.string.msg_not_enough_stock_reservation);
				// When an increase is refused, the old quantity is kept. In every other case the
				// new quantity is applied after the message.
				if (quantityChange.greaterThan(0)) {
					quantity = item.quantity;
				}
			}
		}

		try {
			// The handler method depends on whether negative quantities are allowed; a rule
			// violation is shown as a message and the item keeps whatever the handler left.
			if (AppSettings.isAllowNegativeQty()) {
				calculator.onItemRemoved(item, quantity);
			} else {
				calculator.onItemValidated(item, quantity);
			}
		} catch (BillingException e) {
			ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
		}
	}

	/**
	 * Returns true if user is working on phone; false, if on tablet.
	 *
	 * @return true, if working on phone
	 */
	public boolean isPhone() {
		return !getResources().getBoolean(R.bool.is_tablet);
	}

	/**
	 * Callback from DialogFragment.
	 *
	 * @param dialog
	 *            that has returned.
	 */
	@Override
	public void onConfirm(DialogFragment dialog) {
		// The "scale_switch" dialog's confirm turns the scale on and applies the last reading at
		// once; the "tagNote" dialog returns the edited note.
		if ("scale_switch".equals(dialog.getTag())) {
			scaleOff = false;
			updateScaleButtons(getView());

			if (scaleService != null) {
				handleScaleStatus(scaleService.getLastReading(), false);
			}
			sendPriceToScale();
		} else if ("tagNote".equals(dialog.getTag())) {
			item.acNote = ((NoteDialogFragment) dialog).getNote();
			noteText.setText(item.acNote);
			if (listener != null) {
				listener.onPaymentAdded(item);
			}
		}
	}

	/**
	 * Callback from DialogFragment.
	 */
	@Override
	public void onCancelled(DialogFragment dialog) {
	}

	/**
	 * Callback from DialogFragment.
	 *
	 * @param dialog
	 *            that has returned with neutral.
	 */
	@Override
	public void onOtherChosen(DialogFragment dialog) {
		if ("scale_switch".equals(dialog.getTag())) {
			// The neutral answer of the scale dialog turns the scale off; the +/- buttons come
			// back through updateScaleButtons.
			scaleOff = true;
			updateScaleButtons(getView());
		}
	}

    private void closeEditor() {
        Activity a = getActivity();
        // Closing is left to the host. Nothing happens if the activity is not a FragmentListener.
        if (a instanceof FragmentListener) {
            ((FragmentListener) a).onFragmentChanged(this);
        }
    }

    /**
     * Sets whether scale button should be visible or hidden.
     *
     * @param view view that holds the buttons
     */
    private void updateScaleButtons(View view) {
        // With the scale active, +/- are hidden and the lock button is shown. Its icon shows
        // whether dirty currently locks the quantity.
        if (isScaleActive()) {
			ViewHelper.setVisibilityById(view, R.id.btnPlus1, View.GONE);
            ViewHelper.setVisibilityById(view, R.id.btnMinus1, View.GONE);
            ViewHelper.setVisibilityById(view, R.id.select_quantity_button, View.VISIBLE);
            ImageButton selectQuantityButton = (ImageButton) view
                    .findViewById(R.id.select_quantity_button);
            if (item.dirty) {
                selectQuantityButton
                        .setImageResource(R.drawable.ic_action_background);
            } else {
                selectQuantityButton
                        .setImageResource(R.drawable.ic_action_collection);
            }
		} else {
			ViewHelper.setVisibilityById(view, R.id.btnPlus1, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.btnMinus1, View.VISIBLE);
			ViewHelper.setVisibilityById(view, R.id.select_quantity_button, View.GONE);
		}
	}

    @Override
    public void onStateChanged(ConnectionState connectionStatus) {
        // A reconnected scale gets the current price again, because it may have lost the earlier
        // value.
        if (connectionStatus == ConnectionState.CONNECTED) {
            sendPriceToScale();
        }
    }

	private void showNoteDialog() {
		NoteDialogFragment dialog =
				NoteDialogFragment
						.getInstance(getString(
								R.string.item_note), item.acNote,
								true);
		// The target fragment lets the dialog report back through onConfirm, where the "tagNote"
		// tag is matched.
		dialog.setTargetFragment(this, 1);
		dialog.show(getFragmentManager(), "tagNote");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 152 matches the scanner started from the barcode button in initViews.
		if (requestCode == 152 && resultCode == Activity.RESULT_OK
				&& data.hasExtra("SCAN_RESULT")) {
			item.acNote = data.getStringExtra("SCAN_RESULT");
			noteText.setText(item.acNote);
			listener.onPaymentAdded(item);
		}
		// This check is separate from the one above and runs for every OK scanner result; it
		// changes only the displayed note, not acNote.
		if (requestCode == 152 && resultCode == Activity.RESULT_OK) {
			String code = data.getStringExtra("SCANNED_BARCODE");
			noteText.setText(code);
			listener.onPaymentAdded(item);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// -1 is saved when the item has no rowId; onCreateView would then look up that id.
		if (item != null && item.rowId != null) {
			outState.putLong("invoiceId", item.rowId);
		} else {
			outState.putLong("invoiceId", -1L);
		}
		outState.putBoolean("isOrder", isOrder);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The service is read in initViews and registered as listener in onResume, so one set later
	 * takes effect from the next resume.
	 */
	public void setScaleService(ScaleService scale) {
		this.scaleService = scale;
	}

}
