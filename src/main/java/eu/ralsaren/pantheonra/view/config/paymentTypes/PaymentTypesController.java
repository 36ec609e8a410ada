/*
 * Shows every payment type as a row and saves the user's choices. render builds row models from
 * PaymentType.query(), marking rows with the stored preferred and active types. It gives that same
 * list to SelectablePaymentTypeAdapter, which edits the rows in place as switches and checkboxes
 * change. save then reads the edited list back into AppSettings, so it relies on render having
 * filled _m first.
 */
package eu.ralsaren.pantheonra.view.config.paymentTypes;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.view.IfragmentController;

import java.util.List;

public class PaymentTypesController implements IfragmentController {

    private Fragment _f;
    private Activity _a;
    private View _v;
    private SelectablePaymentTypeMapper _mapper = SelectablePaymentTypeMapper.getInstance();
    private List<SelectablePaymentTypePM> _m;
    private ListView paymentTypesList;
    private SelectablePaymentTypeAdapter adapter;

    @Override
    public void render(Fragment frag, View view) {
        this._v = view;
        this._f = frag;
        this._a = this._f.getActivity();
        // _m is shared by reference with the adapter, so toggles in the list mutate these objects
        // directly and save sees them without any copying back.
        this._m = _mapper.getList(PaymentType.query(), AppSettings.getPreferredPaymentType(), AppSettings.getActivePaymentTypes());

        this.paymentTypesList = (ListView) _v.findViewById(R.id.listViewItems);
        adapter = new SelectablePaymentTypeAdapter(_a, R.layout.list_item_config_payment_type, _m);
        paymentTypesList.setAdapter(adapter);

        paymentTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {

            }
        });
    }

    /**
     * Stores a null preferred code when no row is marked default, for example after the default
     * row was disabled in the list.
     */
    protected void save() {
        AppSettings.setPreferredPaymentType(getPrefferedPaymentTypeCode(), true);
        AppSettings.setActivePaymentTypes(_mapper.getEnabledPaymentTypeList(_m), true);
    }

    /**
     * Returns the first default row's code; the adapter clears every other row's default flag when
     * one is checked, so normally at most one matches.
     */
    private String getPrefferedPaymentTypeCode() {
        for (SelectablePaymentTypePM pm : _m) {
            if (pm.isDefault) {
                return pm.paymentType.code;
            }
        }
        return null;
    }
}
