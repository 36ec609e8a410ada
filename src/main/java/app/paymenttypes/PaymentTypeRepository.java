package app.paymenttypes;

import app.model.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages payment items/entities
 */
public class PaymentTypeRepository {

    private static PaymentTypeRepository instance = null;

    // Singleton
    private PaymentTypeRepository() {
    }

    /**
     * Created on the first call. Every later call returns the same object.
     */
    public static PaymentTypeRepository getInstance() {
        if (instance == null) {
            instance = new PaymentTypeRepository();
        }

        return instance;
    }

    /**
     * Create a new PaymentTypeItem instance with the given attributes
     * @param paymentType Payment type
     * @param isDefault Is this item the default?
     * @param enabled Is this item enabled?
     * @return New PaymentTypeItem instance
     */
    public PaymentTypeItem createItem(PaymentType paymentType, boolean isDefault, boolean enabled) {
        // Plain factory. The flags are copied as given, with no check that a default item is also
        // enabled.
        PaymentTypeItem item = new PaymentTypeItem();
        item.isDefault = isDefault;
        item.enabled = enabled;
        item.paymentType = paymentType;

        return item;
    }

    /**
     * Gets enabled payment types from the list of payment items
     * @param items List of PaymentTypeItems
     * @return List of enabled payment types
     */
    public List<PaymentType> getEnabledTypes(List<PaymentTypeItem> items) {
        // Keeps the order of items. The list is empty if nothing is enabled.
        List<PaymentType> enabledItems = new ArrayList<>();

        for (PaymentTypeItem item : items) {
            if (item.enabled) {
                enabledItems.add(item.paymentType);
            }
        }

        return enabledItems;
    }

    /**
     * Creates payment item list from given list of payment types
     * @param allItems All payment types
     * @param defaultCode Code of the default payment type
     * @param enabledItems Enabled payment types
     * @return List of payment items
     */
    public List<PaymentTypeItem> buildItems(List<PaymentType> allItems, String defaultCode, List<PaymentType> enabledItems) {
        // The output order follows allItems. The adapter indexes rows by position in this list.
        List<PaymentTypeItem> items = new ArrayList<>();
        for (PaymentType item : allItems) {
            // A null defaultCode matches no item, so no row starts as default.
            boolean isDefault = item.code.equals(defaultCode);
            // Membership depends on PaymentType.equals.
            boolean enabled = enabledItems.contains(item);
            items.add(createItem(item, isDefault, enabled));
        }

        return items;
    }
}
