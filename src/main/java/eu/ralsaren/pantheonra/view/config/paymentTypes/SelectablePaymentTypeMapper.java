/*
 * Converts PaymentType entities into the mutable row models used by the payment-type settings
 * list, and back again. Rows are built with default and enabled flags either all false, or taken
 * from a preferred code and a list of enabled types. getEnabledPaymentTypeList reverses this by
 * collecting the types whose rows are enabled. The mapper has no fields, so its single lazily
 * created instance is only a shared entry point.
 */
package eu.ralsaren.pantheonra.view.config.paymentTypes;

import eu.ralsaren.pantheonra.entity.PaymentType;

import java.util.ArrayList;
import java.util.List;

public class SelectablePaymentTypeMapper {

    private SelectablePaymentTypeMapper() {
    }

    private static SelectablePaymentTypeMapper _instance;

    /**
     * Created on the first call; since the mapper holds no state, every caller gets identical
     * behaviour.
     */
    public static SelectablePaymentTypeMapper getInstance(){
        if(_instance == null){
            _instance = new SelectablePaymentTypeMapper();
        }
        return _instance;
    }

    public SelectablePaymentTypePM get(PaymentType paymentType, boolean isDefault, boolean isEnabled) {
        SelectablePaymentTypePM pm = new SelectablePaymentTypePM();
        pm.isDefault = isDefault;
        pm.isEnabled = isEnabled;
        pm.paymentType = paymentType;

        return pm;
    }

    /**
     * Every row starts neither default nor enabled.
     */
    public List<SelectablePaymentTypePM> getList(List<PaymentType> list) {
        List<SelectablePaymentTypePM> result = new ArrayList<SelectablePaymentTypePM>();

        for (PaymentType paymentType : list) {
            result.add(get(paymentType, false, false));
        }

        return result;
    }

    public List<SelectablePaymentTypePM> getList(List<PaymentType> list, String prefferedPaymentTypeCode, List<PaymentType> enabledList) {
        List<SelectablePaymentTypePM> result = new ArrayList<SelectablePaymentTypePM>();

        for (PaymentType paymentType : list) {
            // A row is default when its code equals the preferred code, so a null preferred code
            // marks no row; enabled uses List.contains, so matching depends on PaymentType.equals.
            // Example: types A, B, C with preferred "B" and enabled [A, B] give A enabled, B
            // default and enabled, C neither.
            result.add(get(paymentType, paymentType.code.equals(prefferedPaymentTypeCode), enabledList.contains(paymentType)));
        }

        return result;
    }

    /**
     *
     * @param values PaymentTypeMapper list to retrieve the PaymentType list from
     * @return List of PaymentTypes that are marked 'enabled' in the PaymentTypeMapper list
     */
    public List<PaymentType> getEnabledPaymentTypeList(List<SelectablePaymentTypePM> values) {
        // Keeps the input order; the result is empty only when no row is enabled.
        List<PaymentType> result = new ArrayList<PaymentType>();

        for (SelectablePaymentTypePM pm : values) {
            if (pm.isEnabled) result.add(pm.paymentType);
        }

        return result;
    }

}
