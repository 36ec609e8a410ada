/*
 * Edits the component products of the product behind one invoice item, and reprices that item from
 * them. onCreateView takes the invoice item id from saved state or from the arguments, loads that
 * item and its Product as entity, builds one row per part through writeForm and loadParts, then
 * reprices. Each row in layoutParts carries its ProductSetItem as its tag. readParts rebuilds the
 * parts from those tags plus the measure and quantity on screen, and saveEntity stores them on the
 * product inside a transaction. Quantity edits, row removal, picker selection and the save button
 * each call save(); when the returned FormState allows it, they call updatePrice, which applies
 * the parts' total to the invoice through the storno calculator.
 */
package app.invoice;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import db.DbQuery;
import db.DbSession;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.entity.Invoice2;
import app.entity.Measure;
import app.entity.MoveItemEntity;
import app.entity.Product;
import app.entity.ProductSetItem;
import app.masterdetail.BaseDetailFragment;
import app.money.BillingException;
import app.money.Money;
import app.money.PolicyFactory;
import app.money.StornoOperations;
import app.productdetail.ProductSelectionDialogFragment;
import app.state.FormState;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceAddDynamicProductFragment extends
        BaseDetailFragment<Product> implements
        ProductSelectionDialogFragment.ProductSelectionListener,
        FullDialogListener {

    /**
     * Holds the most recently created instance until it is destroyed; every newInstance call
     * overwrites it.
     */
    private static InvoiceAddDynamicProductFragment m_instance;

    /**
     * Invoice item being edited. It is loaded in onCreateView, updatePrice reads its invoiceId and
     * passes it to negateSummary, and its entityId is kept across recreation under "invoiceId".
     */
    private MoveItemEntity m_invoiceWrapper;

	private View  m_rootView;
	
    /**
     * Calculator from PolicyFactory that updatePrice uses to apply the parts' total to the invoice
     * item and to flag the invoice.
     */
    private StornoOperations priceService = PolicyFactory.createCalculator();
    
    /**
     * Stores the invoice item id under DYNAMIC_PRODUCT_ID; onCreateView reads it only when there
     * is no saved state.
     */
    public static InvoiceAddDynamicProductFragment newInstance(long dynamicProductId) {
        m_instance = new InvoiceAddDynamicProductFragment();
        Bundle args = new Bundle();
        args.putLong(DYNAMIC_PRODUCT_ID, dynamicProductId);
        m_instance.setArguments(args);
        return m_instance;
    }

    @Override
    protected String getEntityKey() { return "product_id"; }

    @Override
    protected void readForm(Product entity, View currentView) {}

    @Override
    protected boolean canEdit() {
   		return false;
    }
    
    /**
     * Argument key for the invoice item id; saved state uses the separate key "invoiceId".
     */
    private static final String DYNAMIC_PRODUCT_ID = "itemId";
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	//should be no options menu
    }
    
	@Override
    public void onCancelled(DialogFragment dialog) { }

    @Override
    public void onOtherChosen(DialogFragment dialog) { }
	    
	/**
	 * If the hosting activity was started for a result, only a warning toast is shown. Otherwise
	 * the picker dialog gets the ids of all tagged part rows, plus this product's own id when it
	 * has one.
	 */
	private void showProductPicker(View currentView) {
	   	ComponentName caller = getActivity().getCallingActivity();		
	
	   	if (caller != null) {
	    	Toast.makeText(getActivity(), getString(R.string.toast_compound_item_warning),
	    			Toast.LENGTH_SHORT).show();
	    } else {
	    	ArrayList<Long> part_ids = new ArrayList<Long>();
			
	   		ViewGroup ll = (ViewGroup) currentView.findViewById(R.id.layoutParts);
			// Rows whose tag is not a ProductSetItem add no id.
			for (int i = 0; i < ll.getChildCount(); i++) {
				Object partObj = ll.getChildAt(i).getTag();
				if(partObj != null && partObj instanceof ProductSetItem) {
					ProductSetItem part = (ProductSetItem) partObj;
					part_ids.add(part.childProductId);
				}
			}
			
			if (entity.entityId != null) {
				part_ids.add(entity.entityId);
			}
			
			// The boxed list is unboxed into a primitive array because the dialog factory takes
			// long[].
			long [] part_ids_array  = new long [part_ids.size()];
			
			int i = 0;
			for (long id : part_ids) {
				part_ids_array[i++] = id;
			}
			
    		ProductSelectionDialogFragment.newInstance(this,
    				getActivity().getString(R.string.title_choose_product),
    				part_ids_array).show(getFragmentManager(),
                    "selectProduct");
    	}
	}
	    
	private int getPartCount(View v) {
		ViewGroup ll = (ViewGroup) v.findViewById(R.id.layoutParts);
		return ll.getChildCount();
	}
	
	// view -> entity
	private ArrayList<ProductSetItem> readParts(View v) {
		ArrayList<ProductSetItem> parts = new ArrayList<ProductSetItem>();		
		ViewGroup ll = (ViewGroup) v.findViewById(R.id.layoutParts);
		for (int i = 0; i < ll.getChildCount(); i++) {
			Object partObj = ll.getChildAt(i).getTag();
			if(partObj != null && partObj instanceof ProductSetItem) {
				// Builds a new item from the tag instead of writing into it, and then re-tags the
				// row with it, so the next read starts from these values.
				ProductSetItem part = new ProductSetItem((ProductSetItem) partObj);
				part.measureId = ViewUtils.readSpinnerItemId(ll.getChildAt(i), R.id.measure, Measure.class);
				part.quantity = ViewUtils.readNumber(ll.getChildAt(i), R.id.quantity);
				parts.add(part);	
				ll.getChildAt(i).setTag(part);		
			} else {
				// Rows with any other tag are logged and left out of the result.
				Log.error("InvoiceAddDyncamicProductFragment", "Unexpected product part tag " + partObj);
			}
		}
		
		return parts;
	}

    /**
     * One watcher is shared by every part row's quantity field. Non-empty text saves and possibly
     * reprices; cleared text skips saving and only hands the entity to listener.setValue.
     */
    private TextWatcher quantityWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        	if (s != null && s.length() > 0)
        	{
	            FormState fstate = save();
	            // Reduces to enabled || !visible; for example, enabled=false with visible=false
	            // still reprices, while enabled=false with visible=true does not.
	            if(fstate.enabled || !fstate.enabled && !fstate.visible) {
	            	updatePrice();
	            }
        	} else {
        		if (listener != null) {
        	        listener.setValue(entity);
        		}
        	}
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
 
        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
        }
    };
	
	/**
	 * Fills the given part's measureId with the product's measure when it is unset. The spinner
	 * lists only measures of the same unit as the part's measure.
	 */
	private void addPartView(ProductSetItem part, final ViewGroup ll) {
		Product pr = Product.findById(part.childProductId);
		if (part.measureId == null)
			part.measureId = pr.measureId;
		Measure m = Measure.findById(part.measureId);
		ArrayList<Measure> measures = Measure.findByUnit(m.unit);
		final RelativeLayout rl = (RelativeLayout) this.getActivity()
				.getLayoutInflater()
				.inflate(R.layout.item_product_part, ll, false);
		ViewUtils.setViewText(rl, R.id.name, pr.name);
		ViewUtils.setNumberText(rl, R.id.quantity, part.quantity);
		ViewUtils.fillSpinnerFromListById(rl, R.id.measure, this.getActivity(),
				measures, m);
		ImageButton btnRemove = (ImageButton) rl.findViewById(R.id.removePart);
		// The remove button's tag holds its row, so the shared click handler can find and detach
		// that row.
		btnRemove.setTag(rl);
		btnRemove.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final View vv = (View) v.getTag();
				// Only removes when the row has a sibling; for the last remaining row a warning
				// toast is shown instead, so this button never empties the list.
				if(((ViewGroup)vv.getParent()).getChildCount() > 1) {
					((ViewGroup)vv.getParent()).removeView(vv);
					
					FormState fstate = save();
					if(fstate.enabled || !fstate.enabled && !fstate.visible) {
						updatePrice();
					}			
				} else {
					ViewUtils.showShortToastById(R.string.toast_product_regulation_warning2);
				}
			}

		});
		EditText et = (EditText) rl.findViewById(R.id.quantity);
		et.addTextChangedListener(quantityWatcher);
		rl.setTag(part);
		ll.addView(rl);
	}
    
    /**
     * Sums quantity × priceWithTax over the parts the entity holds (set by saveEntity), not over
     * the rows as currently shown. For example, 2 × 1.50 and 1 × 3.00 give 6.00, and no parts give
     * Money.ZERO. The total goes to negateSummary, the item is written back into its invoice, and
     * the invoice gets its storno flag.
     */
    private void updatePrice() {
		// recalculate
		Money amount = Money.ZERO;
		for (ProductSetItem part : entity.getParts()) {
			Product pr = Product.findById(part.childProductId);
            amount = amount.add(part.quantity.multiply(pr.priceWithTax));
        }
        
        // change
        try {     	
        	priceService.negateSummary(m_invoiceWrapper, amount);
        	Invoice2 invoice = Invoice2.findById(m_invoiceWrapper.invoiceId);  
        	invoice.updateItem(m_invoiceWrapper, true);
        	
	        priceService.setStornoFlag(invoice, true);

	        // removeValue is reached only when no BillingException was thrown; on failure the
	        // error is logged and its message is toasted.
	        if(listener != null) 	
	        	listener.removeValue(entity);

        } catch (BillingException e) {
        	Log.errorWithThrowable("InvoiceAddDyncamicProductFragment",
        			"error changing price on invoice item", e);
        	ViewUtils.showShortCharSequenceToast(e.getLocalizedMessage());
        }
    }
    
    /**
     * Clears existing rows first, so calling writeForm again (as onConfirm does) rebuilds the list
     * instead of appending duplicates.
     */
    private void loadParts(Product entity, View currentView) {
        ViewGroup ll = (ViewGroup) currentView.findViewById(R.id.layoutParts);
        ll.removeAllViews();
      
        Iterator<ProductSetItem> it = entity.getParts().iterator();
    	while (it.hasNext()) {
          ProductSetItem part = it.next();
          addPartView(part, ll);
        }
    }
    
    @Override
    protected void writeForm(Product product, View currentView) {
        if (product == null)
            return;

        Log.debug("InvoiceAddDyncamicProductFragment", "writeToView start");
       
        ImageButton addPartImgBtn = (ImageButton) currentView
                .findViewById(R.id.addPart);
        addPartImgBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the fragment's view at click time rather than the view passed to
                        // writeForm.
                        showProductPicker(getView());
                    }

                });
        
        final Button discard = (Button) currentView.findViewById(R.id.discard);

        final Button save = (Button) currentView.findViewById(R.id.save);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormState fstate = save();
                // Same FormState test as elsewhere; on success it reprices and then passes the
                // entity to listener.addValue.
                if(fstate.enabled || !fstate.enabled && !fstate.visible) {
                	updatePrice();
                	listener.addValue(entity);	
                }
                
            }
        });

        discard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	// With unsaved part changes, as reported by isEditMode, the user must confirm
            	// first; otherwise the entity goes straight to listener.setValue.
            	if (isEditMode()) {
            		String message = getString(R.string.label_dynamic_product_cancel);
	            	DialogFragment confirmDialog = ConfirmDialogFragment.
            				newInstance(getString(R.string.label_dynamic_product_cancel_title),
	            					  	message);
	            	// Targets this fragment, which implements the dialog's listener interface, so
	            	// onConfirm receives the answer.
	            	confirmDialog.setTargetFragment(InvoiceAddDynamicProductFragment.this, CONFIRM_DIALOG);
	                confirmDialog.show(getFragmentManager(), "cancel_dialog");
            	} else {
            		listener.setValue(entity);	
            	}
            }
        });
        
        loadParts(entity, currentView);
    }
    
    @Override
    public void onConfirm(DialogFragment dialog) {
    	String dialogTag = dialog.getTag();
    	if (dialogTag.equals("cancel_dialog")) {
			writeForm(entity, getView());
    	    listener.setValue(entity);
    	}
    }
    
    @Override
    public void onProductSelected(Product item) {
    	if(item != null) {
    		//if quantity null : set to default qty of master product
	    	ProductSetItem ps = entity.findPartById(item.entityId);
	    	if(ps == null) {
	    		ps = new ProductSetItem();
	    	}
	        ps.childProductId = item.entityId;
	        ps.productId = entity.entityId;
	        ps.quantity = (entity.defaultQuantity == null ? Money.ONE : entity.defaultQuantity);
	        ps.measureId = item.measureId;
	        // Without a view nothing is added and no repricing happens.
	        if (getView() != null) {
		        addPartView(ps, (LinearLayout) getView().findViewById(R.id.layoutParts));
		        FormState fstate = save();
		        if(fstate.enabled || !fstate.enabled && !fstate.visible) {
		        	updatePrice();
		        }	        
	        }
		}
	}

    @Override
    protected boolean isEditMode() {
    	// check only part-related changes
        if(entity == null) {
        	Log.debug("InvoiceAddDyncamicProductFragment", "entity null in isDirty check? something went wrong?");
        	return false;
        }
        
        if(entity.entityId == null) {
        	Log.debug("InvoiceAddDyncamicProductFragment", "dirty new entity");
        	return true;
        } else {
    		boolean partsDirty = !Product.sameParts(readParts(getView()), entity.getParts());
    		Log.debug("InvoiceAddDyncamicProductFragment", "partsDirty " + partsDirty + ": " + String.valueOf(entity));
        	return partsDirty;
        }
    }
    
    @Override
    protected FormState saveEntity() {
        if (entity == null) return null;
        FormState fstate = new FormState(entity, true, false);
        readForm(entity, getView());
        final ArrayList<ProductSetItem> parts = readParts(getView());
        DbSession.beginTransaction2();
        try {
            entity.setParts(parts);
            DbSession.markTransactionSuccessful();
        } finally {
            DbSession.endTransaction2();
        }
        // The product id is exposed under the same key that getEntityKey returns.
        fstate.putLong("product_id", entity.entityId);
        if (listener != null)
            listener.addValue(entity);
        return fstate;
    }
    
    // add part on confirm
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_PART && resultCode == Activity.RESULT_OK) {
            Long partId = data.getLongExtra("result", -1) < 0 ? null : data
                    .getLongExtra("result", -1);
            if (partId == null)
                return;
            if (getView() != null) {
                LinearLayout ll = (LinearLayout) getView().findViewById(R.id.layoutParts);
                ProductSetItem ps = new ProductSetItem();
                ps.childProductId = partId;
                ps.productId = entity.entityId;
                ps.quantity = Money.ONE;
                addPartView(ps, ll);
            }
        }
    }
    
    /**
     * Has the same value as CONFIRM_DIALOG; one is compared against activity results and the other
     * is given as a dialog target code.
     */
    static private final int CHOOSE_PART = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// "invoiceId" holds the invoice item's entityId, or -1, as written by onSaveInstanceState.
		long dynamicProductId = savedInstanceState != null ? 
			savedInstanceState.getLong("invoiceId")
			: getArguments().getLong(DYNAMIC_PRODUCT_ID);
	
		// The product found here becomes entity, which every other method reads.
		m_invoiceWrapper = MoveItemEntity.findById(dynamicProductId); 
		entity = Product.findById(m_invoiceWrapper.productId);
		
		m_rootView = inflater.inflate(R.layout.fragment_invoice_add_dynamic_product, container, false);
		
		// The price is recomputed each time the view is created.
		writeForm(entity, m_rootView);
		updatePrice();
		
    	return m_rootView;
    }
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_instance == this)
            m_instance = null;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		// Without an item or item id, -1 is stored.
		if(m_invoiceWrapper != null 
				&& m_invoiceWrapper.entityId != null)
			outState.putLong("invoiceId", m_invoiceWrapper.entityId);
		else 
			outState.putLong("invoiceId", -1);
	    super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onPause() {
    	super.onPause();
    	
        if (getView() != null) {
    		ViewGroup ll = (ViewGroup) getView().findViewById(R.id.layoutParts);
    		
    		// The watcher is removed from the quantity field of a freshly inflated row that is
    		// never added to the list.
    		final RelativeLayout rl = (RelativeLayout) this.getActivity()
    				.getLayoutInflater()
    				.inflate(R.layout.item_product_part, ll, false);
    		
        	EditText et = (EditText) rl.findViewById(R.id.quantity);
        	et.removeTextChangedListener(quantityWatcher);
        }
	}
	
    /**
     * Request code given to the cancel confirmation dialog as its target code.
     */
    private static final int CONFIRM_DIALOG = 101;

    @Override
    protected boolean isSaveable() {
    	int count = getPartCount(getView());
    	
    	if(entity != null && entity.entityId != null) {
			String sql = "SELECT COUNT(*) FROM tRA_SetProdSt WHERE child_product_id=:p";
			Integer refCount = DbQuery.queryInteger(sql, new String[] { "" + entity.entityId });
			// A null count is treated like zero, so it does not block.
			if (refCount != null && refCount > 0) {
				ViewUtils
						.showShortToastById(R.string.toast_product_regulation_warning);
				return false;
			}
    	}
    	ArrayList<ProductSetItem> parts = readParts(getView());
		for (ProductSetItem ps : parts)
			if (ps.quantity == null || ps.quantity.isEqualTo(Money.ZERO) || ps.quantity.isLessThan(Money.ZERO)) {
				ViewUtils.showShortCharSequenceToast(getString(
					R.string.toast_product_regulation_warning4, Product.findById(ps.childProductId).name));
				return false;
			}
		return true;
    }
}
