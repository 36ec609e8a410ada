/*
 * Dialog that shows and edits an order's header: partner, creation and delivery dates, clerk and
 * order number. getInstance loads the order into one shared instance, and onCreateView binds
 * views, wires the partner picker, the two date pickers and the clerk spinner, restores the order
 * id, then renders. Each edit goes through onActivityResult for the partner, onDateSet for the
 * dates and onItemSelected for the clerk. Each of these writes the order, commits it and calls
 * update to redraw. Delivered orders get their controls disabled. render also masks the partner
 * for users without GDPR access and logs access for users who have it.
 */
package eu.ralsaren.pantheonra.view.order.orderdetail;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.OrderNumber;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.util.ViewUtil;
import eu.ralsaren.pantheonra.view.BackableActivity;
import eu.ralsaren.pantheonra.view.IModelView;
import eu.ralsaren.pantheonra.view.IfragmentSwitcher;
import eu.ralsaren.pantheonra.view.UserAdapter;
import eu.ralsaren.pantheonra.view.dialog.DatePickerDialogFragment;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

import java.util.Calendar;
import java.util.List;

public class OrderPropertiesFragment extends DialogFragment implements IModelView, DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener {

    private static final String DATE_PICKER_DATE_FROM = "datePicker_dateFrom";
    private static final String DATE_PICKER_DATE_TO = "datePicker_dateTo";
    private static final String ORDER_ID = "orderId";

    /**
     * Shared static instance. getInstance swaps in the order. Date pickers report back to the
     * fragment that opened them.
     */
    private static OrderPropertiesFragment _instance;
    private View _v;
    private Order _m;
    private TextView partnerTxt, deadlineTxt, creationDateTxt, orderNumberTxt;
    private Spinner spinner;
    private View deliveredInfo, partnerHolder, clerkHolder;
    private List<User> _mUsers;
    private UserAdapter userAdapter;
    /**
     * Spinner position chosen by the last update; it stays INVALID_POSITION until update has run
     * once.
     */
    private int _shownClerkPos = AdapterView.INVALID_POSITION;


    public static OrderPropertiesFragment getInstance(Long orderId) {
        if (_instance == null)
            _instance = new OrderPropertiesFragment();

        // The order is replaced on every call, including on an instance that is already shown.
        _instance._m = Order.get(orderId);
        return _instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _v = inflater.inflate(R.layout.fragment_order_details_properties, container, false);
        // getDialog is null when the fragment is embedded rather than shown as a dialog, and then
        // no title feature is requested.
        if (getDialog() != null)
            getDialog().getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

        Button b = (Button) _v.findViewById(R.id.closeButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        partnerTxt = (TextView) _v.findViewById(R.id.partner);
        deadlineTxt = (TextView) _v.findViewById(R.id.to_date);
        creationDateTxt = (TextView) _v.findViewById(R.id.from_date);
        orderNumberTxt = (TextView) _v.findViewById(R.id.order_num);
        spinner = (Spinner) _v.findViewById(R.id.clerk_spinner);
        deliveredInfo = _v.findViewById(R.id.delivered_info);
        partnerHolder = _v.findViewById(R.id.partnerHolder);
        clerkHolder = _v.findViewById(R.id.clerkHolder);

        partnerHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen partner comes back through onActivityResult, where request code 101
                // is handled.
                PartnerActivity.startForResponse(getActivity(), OrderPropertiesFragment.this);
            }
        });

        deadlineTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both pickers open at the order's creation date; only the tag passed to show
                // differs.
                DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(_m.order_uts, OrderPropertiesFragment.this);
                f.show(getFragmentManager(), DATE_PICKER_DATE_TO);
            }
        });

        creationDateTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(_m.order_uts, OrderPropertiesFragment.this);
                f.show(getFragmentManager(), DATE_PICKER_DATE_FROM);
            }
        });

        // The users are loaded once, and spinner positions index this list; update relies on the
        // same order when it searches for the clerk.
        _mUsers = User.query();
        userAdapter = new UserAdapter(getActivity(), R.layout.simple_spinner_dropdown_item, _mUsers);
        userAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(userAdapter);
        // The listener is attached before render, so the first selection events can fire early;
        // onItemSelected filters them.
        spinner.setOnItemSelectedListener(this);

        // A saved id overrides the order set by getInstance; Bundle.getLong yields 0 if the id was
        // never saved.
        if (savedInstanceState != null) {
            Long orderId = savedInstanceState.getLong(ORDER_ID);
            _m = Order.get(orderId);
        }

        render(_m);
        return _v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            if (((BackableActivity) getActivity()).isPhone()) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (_m != null && _m.id != null)
            outState.putLong(ORDER_ID, _m.id);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // partner chosen in PartnerActivity
            case 101:
                if (resultCode == Activity.RESULT_OK) {
                    // Any negative result clears the partner, including the -1 default when the
                    // extra is missing; for example, 42 sets partner 42 and -1 sets null.
                    _m.setPartnerID(data.getLongExtra("result", -1) < 0L ? null : data.getLongExtra("result", -1));
                    _m.saveAndCommit();
                    update();
                }
                break;
        }
    }


    private void close() {
        Object activity = getActivity();
        if (activity instanceof IModelView)
            ((IModelView) activity).update();
        if (activity instanceof IfragmentSwitcher)
            ((IfragmentSwitcher) activity).removeFragment(this);
        dismiss();
    }

    @Override
    public void render(Object model) {
        // The argument must be an Order; it replaces the current order before the fields are
        // drawn.
        _m = (Order) model;
        update();
        if (_m.partner_id != null) {
            Partner partner = Partner.get(_m.partner_id);
            // Only partners that report a GDPR permission are affected: a GDPR user's view writes
            // an access log entry on every render, and any other user sees the partner field
            // masked after update has filled it.
            if (partner.checkGDPRPermission()) {
                if (Login.getCurrentUser().is_gdpr){
                    PartnerDataLog.createPartnerDataLog(Login.getCurrentUser(),partner);
                }
                else{
                    ViewUtil.maskSensitiveData(_v, R.id.partner);
                }
            }
        }
    }

    @Override
    public void update() {

        // Views are bound in onCreateView, so before that update does nothing.
        if (spinner == null)
            return;

        partnerTxt.setText(_m.getPartnerName());
        deadlineTxt.setText(Format.localDate(_m.delivery_uts));
        creationDateTxt.setText(Format.localDate(_m.order_uts));

        if (_m.getOrderNumber() != null)
            orderNumberTxt.setText(_m.getOrderNumber().toString());

        // With several matches the last one wins; with no match the spinner keeps its previous
        // selection.
        for (int i = 0; i < _mUsers.size(); i++) {
            User u = _mUsers.get(i);
            if (u.equals(_m.getClerkUser())) {
                spinner.setSelection(i);
            }
        }
        // Recording the shown position lets onItemSelected ignore the event caused by
        // setSelection. Example: update selects 2, the listener fires with 2 and returns, and a
        // user pick of 4 saves that clerk.
        _shownClerkPos = spinner.getSelectedItemPosition();

        // Once the order is delivered, the partner, dates and clerk can no longer be changed here.
        partnerHolder.setEnabled(!_m.isDelivered());
        clerkHolder.setEnabled(!_m.isDelivered());
        partnerTxt.setEnabled(!_m.isDelivered());
        deadlineTxt.setEnabled(!_m.isDelivered());
        creationDateTxt.setEnabled(!_m.isDelivered());
        spinner.setEnabled(!_m.isDelivered());

        ViewUtil.setVisibility(_v, R.id.delivered_info, _m.isDelivered());

        OrderNumber orderNumber = _m.getOrderNumber();
        if (orderNumber != null) {
            orderNumberTxt.setText(_m.getOrderNumber().toString());
        }
    }

    @Override
    public void updateDeleted() {
        update();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance keeps the current time of day, and the month is zero-based in both
        // DatePicker and Calendar.
        c.set(year, monthOfYear, dayOfMonth);
        // The tag is compared by reference, so only this constant object selects the creation
        // date; any other tag, null included, sets the delivery date.
        if (view.getTag() == DATE_PICKER_DATE_FROM)
            _m.order_uts = c.getTime();
        else
            _m.delivery_uts = c.getTime();

        _m.saveAndCommit();
        update();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Selection events can arrive before an order is set. Events for the position shown by
        // update are ignored; any other event stores the clerk and commits.
        if (_m == null || pos == _shownClerkPos)
            return;

        // The clerk is read from the spinner's selected item rather than from pos, so it comes
        // from the current user list.
        User user = (User) parent.getSelectedItem();
        _m.clerk_id = user.id;
        _m.saveAndCommit();
        update();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only when this object is still the shared instance, keeping any newer one
        // intact.
        if (_instance == this) {
            _instance = null;
        }
    }
}
