/*
 * Shows every stored print text as an editable row and saves the edits back. Each row holds a text
 * field, a show-as-note checkbox, a remove button, and three buttons that open multi-choice
 * dialogs for invoice types, payment types and canceled display. Each of those buttons records its
 * row's entity in pendingInvoice, and onConfirm uses the dialog's tag to decide which setting to
 * write back to that entity. Text and checkbox edits stay in the views until onPause copies them
 * into the entities and saves each one, while removing a row deletes its entity at once.
 */
package eu.ralsaren.pantheonra.view.config;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.model.PaymentType;
import app.model.PrintTextEntity;


import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.Format;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import app.ui2.BaseActivity;

import error.AppException;

import java.util.ArrayList;

import app.dialog.FullDialogListener;
import app.dialog.MultiChoiceDialogFragment;

public class ConfigPrintTextActivity extends BaseActivity implements FullDialogListener {
	private ArrayList<PrintTextEntity> invoices;
	private LinearLayout rowContainer;
	/**
	 * Holds the rows in the order they were added, which is the reverse of their on-screen order.
	 * saveRows and hasEmptyField walk this list.
	 */
	private ArrayList<RelativeLayout> rows;
	/**
	 * The entity whose dialog was opened last, shared by all three dialogs. It is still set after
	 * a dialog is cancelled.
	 */
	private PrintTextEntity pendingInvoice;
	
	/**
	 * Inflates one row and tags every control with the entity, so the shared listeners can recover
	 * it from the clicked view alone.
	 */
	private void addRow(LinearLayout parent, PrintTextEntity s, boolean animate) {
		RelativeLayout item = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.row_config_print_text, parent, false);

		ViewHelper.setTextById(item, R.id.text, s.text);
		
		Button invoiceTypeButton = (Button) item.findViewById(R.id.invoice_type);
		invoiceTypeButton.setOnClickListener(invoiceTypeListener);
		invoiceTypeButton.setTag(s);

		Button paymentTypeButton = (Button) item.findViewById(R.id.payment_type);
		paymentTypeButton.setOnClickListener(paymentTypeListener);
		paymentTypeButton.setTag(s);
		
		Button CanceledButton = (Button) item.findViewById(R.id.canceled);
		CanceledButton.setOnClickListener(canceledListener);
		CanceledButton.setTag(s);
		
		ImageButton removeButton = (ImageButton) item.findViewById(R.id.cancel);
		removeButton.setOnClickListener(removeRowListener);
		removeButton.setTag(s);
				
		try {
			// If reading the flag fails, the row is still added and the checkbox keeps its layout
			// default.
			ViewHelper.setCheckedInView(item, R.id.show_as_note_on_receipt, s.isShowAsNote());
		} catch (AppException e) {
			ViewHelper.showShortMessageCopy(e.getMessage());
			Log.debugWithThrowable("ConfigPrintTextActivity", "error parsing show as note from json", e);
		}
        
		item.setTag(s);
		
		// Index 0 puts each new row at the top of the container. Loaded rows therefore end up in
		// reverse order, with the last one on top.
		parent.addView(item, 0);
		this.rows.add(item);
		// Focus moves to the text field of the row just added.
		item.findViewById(R.id.text).requestFocus();
	}
	    
	private View.OnClickListener invoiceTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final PrintTextEntity s = (PrintTextEntity) view.getTag();
			try{
				ArrayList<InvoiceType> config = s.getInvoiceTypes();
				ArrayList<MultiChoiceDialogFragment.Item> invoiceTypes = new ArrayList<>();
		        for (InvoiceType i: InvoiceType.values()) {
		        	// The item id is the enum ordinal, so onConfirm can turn it back into a value
		        	// with InvoiceType.values(). An item is pre-checked when the entity already
		        	// contains that type.
		        	invoiceTypes.add(new MultiChoiceDialogFragment.Item((long) i.ordinal(), i.toString(), config.contains(i)));
		        }
		        DialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.invoice_type), invoiceTypes);
		    	dialog.show(getFragmentManager(), "tag_invoice_type");
			
				pendingInvoice = s;
			} catch (AppException e) {
				ViewHelper.showShortMessageCopy(e.getMessage());
				Log.debugWithThrowable("ConfigPrintTextActivity", "error parsing invoice types from json", e);
			}
		}
	};
	
	private View.OnClickListener paymentTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final PrintTextEntity s = (PrintTextEntity) view.getTag();
			try{
				ArrayList<PaymentType> config = s.getPaymentTypes();
				ArrayList<MultiChoiceDialogFragment.Item> paymentTypes = new ArrayList<>();		                	
	        	for (PaymentType p: PaymentType.findAll()) {
	        		// The item id is the payment type's rowId, which onConfirm passes to
	        		// PaymentType.findById.
	        		paymentTypes.add(new MultiChoiceDialogFragment.Item(p.rowId, p.toString(), config.contains(p)));
	        	}		                
	        	DialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.payment_type), paymentTypes);
		    	dialog.show(getFragmentManager(), "tag_payment_type");
		    	pendingInvoice = s;
		    	
			} catch (AppException e) {
				ViewHelper.showShortMessageCopy(e.getMessage());
				Log.debugWithThrowable("ConfigPrintTextActivity", "error parsing payment types from json", e);
			}
		}
	};
	
	private View.OnClickListener canceledListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final PrintTextEntity s = (PrintTextEntity) view.getTag();
			try{
				// option 0 is stored in bit 1, option 1 in bit 2
				byte config = s.getCanceled();
				ArrayList<MultiChoiceDialogFragment.Item> canceled = new ArrayList<>();
				// For example, config 3 checks both items, config 2 checks only the second, and
				// config 0 checks neither.
				canceled.add(new MultiChoiceDialogFragment.Item(0L, getString(R.string.show_on_invoice), (config & 1) == 1));
            	canceled.add(new MultiChoiceDialogFragment.Item(1L, getString(R.string.show_on_canceled_invoice), (config & 2) == 2));	                	
            	DialogFragment dialog = MultiChoiceDialogFragment.newInstance(getString(R.string.show_on_invoice), canceled);
        		dialog.show(getFragmentManager(), "tag_canceled");	        	
                pendingInvoice = s;				
			} catch (AppException e) {
				ViewHelper.showShortMessageCopy(e.getMessage());
				Log.debugWithThrowable("ConfigPrintTextActivity", "error parsing canceled from json", e);
			}
		}
	};
	        
    @Override
	public void onConfirm(DialogFragment dialog) {
    	// All three dialogs report here, and the tag they were shown with picks the branch. A tag
    	// that matches none of them changes nothing.
    	if("tag_invoice_type".equals(dialog.getTag())) {
    		if(pendingInvoice != null) {
                ArrayList<Long> it =  ((MultiChoiceDialogFragment) dialog).getSelectedIds();
                ArrayList<InvoiceType> invoiceTypes = new ArrayList<InvoiceType>();
                // The cast back to int indexes values(), which reverses the ordinal ids set when
                // the dialog was built.
                for (long i: it) invoiceTypes.add(InvoiceType.values()[(int)i]);
                try {
					pendingInvoice.setInvoiceTypes(invoiceTypes);
				} catch (AppException e) {
					ViewHelper.showShortMessageCopy(e.getMessage());
					Log.debugWithThrowable("ConfigPrintTextActivity", "error setting invoice types", e);
				}
    		}
    	} else if("tag_payment_type".equals(dialog.getTag())) {
    		if(pendingInvoice != null) {
				ArrayList<Long> pt =  ((MultiChoiceDialogFragment) dialog).getSelectedIds();
                ArrayList<PaymentType> paymentTypes = new ArrayList<PaymentType>();                                    
                for (long p: pt) paymentTypes.add(PaymentType.findById(p));
                try {
					pendingInvoice.setPaymentTypes(paymentTypes);
				} catch (AppException e) {
					ViewHelper.showShortMessageCopy(e.getMessage());
					Log.debugWithThrowable("ConfigPrintTextActivity", "error setting payment types", e);
				}
    		}
		} else if("tag_canceled".equals(dialog.getTag())) {
			if(pendingInvoice != null) {
				// selected options are combined into a bit mask
				byte canceled = 0;
				ArrayList<Long> canceledCategories =  ((MultiChoiceDialogFragment) dialog).getSelectedIds();
				for(long mode: canceledCategories) {
					// For example, selecting both options gives 1 + 2 = 3, selecting only option 1
					// gives 2, and selecting none stores 0.
					if(mode == 0) canceled += 1;
					else if(mode == 1) canceled += 2;
				}
            	try {
					pendingInvoice.setCanceled(canceled);
				} catch (AppException e) {
					ViewHelper.showShortMessageCopy(e.getMessage());
					Log.debugWithThrowable("ConfigPrintTextActivity", "error setting canceled", e);
				}
			}			
        }
	}
	
	/**
	 * Neither callback changes the entity, so nothing is written when the dialog is dismissed
	 * without confirming.
	 */
	@Override
	public void onOtherChosen(DialogFragment dialog) {}
	
	@Override
	public void onCancelled(DialogFragment dialog) {}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_config_print_text);
		setHelpTarget(ConfigActivity.class);
		// Loads every stored entity before building the views. The rows list must exist before
		// loadRows runs, because addRow appends to it.
		this.invoices = PrintTextEntity.findAll();
		this.rows = new ArrayList<>();
		this.loadRows();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST is the id that onOptionsItemSelected checks to add a row.
		MenuItem mi = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.add_meal);
		mi.setIcon(R.drawable.ic_add);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			// A new row is added only if no existing row has empty text. Otherwise hasEmptyField
			// has already moved focus to the empty row.
			if (!this.hasEmptyField()) {
				PrintTextEntity invoice = new PrintTextEntity();
				// The new entity gets a fresh uid but is not stored until saveRows runs in
				// onPause.
				invoice.printTextUid = Format.getNewUid();
				this.addRow(this.rowContainer, invoice, true);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean hasEmptyField() {
		// Rows are checked in list order, so the oldest empty row gets focus.
		for (RelativeLayout row : this.rows) {
			if (TextUtils.isEmpty(ViewHelper.readText(row, R.id.text))) {
				row.findViewById(R.id.text).requestFocus();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every time the activity leaves the foreground, the text and checkbox values in the views
		// are written to their entities and saved.
		this.saveRows();
	}
	
	private void saveRows() {
		for (RelativeLayout row : this.rows) {
			PrintTextEntity saved = (PrintTextEntity) row.getTag();
			saved.text = ViewHelper.readText(row, R.id.text);
			try {
				// A failure here is only logged, and the entity is still saved with its new text.
				saved.setShowAsNote(ViewHelper.isCheckedInView(row, R.id.show_as_note_on_receipt));
			} catch (AppException e) {
				Log.debugWithThrowable("ConfigPrintTextActivity", "error setting show as note", e);
			}
			saved.save();
		}
	}
	
	private void loadRows() {
		// The row container must be looked up before any addRow call uses it.
		this.rowContainer = (LinearLayout) this.findViewById(R.id.sub_meals_container);
		for (PrintTextEntity s : this.invoices) {
			this.addRow(this.rowContainer, s, false);
		}
	}
	
	private View.OnClickListener removeRowListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PrintTextEntity s = (PrintTextEntity) view.getTag();
			// The entity is deleted at once, with no confirmation and no wait for onPause.
			s.delete();
			final RelativeLayout row = (RelativeLayout) 
					view.getParent();
			// Removing the row from the list keeps saveRows from saving the deleted entity again.
			ConfigPrintTextActivity.this.rows.remove(row);
			ConfigPrintTextActivity.this.rowContainer.removeView(row);
		}
	};
}
