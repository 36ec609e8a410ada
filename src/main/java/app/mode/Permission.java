package app.mode;

import eu.ralsaren.pantheonra.R;

/**
 * User permissions
 */
public enum Permission{
    /** Open the journal */
    JOURNAL_OPEN(R.string.user_key_journal_open_title,R.string.user_key_journal_open_description),
    /** Close the journal */
    JOURNAL_CLOSE(R.string.user_key_journal_close_title,R.string.user_key_journal_close_description),
    /** Manage the cash register */
    CASH_REGISTER(R.string.user_key_cash_register_title,R.string.user_key_cash_register_description),
    /** Cancel invoices */
    CANCEL_INVOICE(R.string.user_key_cancel_invoice_title,R.string.user_key_cancel_invoice_description),
    /** Manage types of payment */
    PAYMENT_TYPE(R.string.user_key_payment_type_title,R.string.user_key_payment_type_description),
    /** Manage the measuring units */
    MEASURE(R.string.user_key_measure_title,R.string.user_key_measure_description),
    /** Manage taxes */
    TAX(R.string.user_key_tax_title,R.string.user_key_tax_description),
    /** Manage tax groups */
    TAX_GROUP (R.string.user_key_tax_group_title,R.string.user_key_tax_group_description),
    /** Manage application users */
    USER(R.string.user_key_user_title,R.string.user_key_user_description),
    /** Manage partners */
    PARTNER(R.string.user_key_partner_title,R.string.user_key_partner_description),
    /** Manage products */
    PRODUCT(R.string.user_key_product_title,R.string.user_key_product_description),
    /** Manage product groups */
    PRODUCT_GROUP(R.string.user_key_product_group_title,R.string.user_key_product_group_description),
    /** Manage product categories */
    PRODUCT_CATEGORY(R.string.user_key_product_category_title,R.string.user_key_product_category_description),
    /** Manage invoices */
    INVOICE(R.string.user_key_invoice_title,R.string.user_key_invoice_description),
    /** Manage incoming invoices */
    INCOMING_INVOICE(R.string.user_key_incoming_invoice_title,R.string.user_key_incoming_invoice_description),
    /** Manage zones */
    ZONE(R.string.user_key_zone_title,R.string.user_key_zone_description),
    /** Modify the configuration */
    CONFIGURATION(R.string.user_key_configuration_title,R.string.user_key_configuration_description),
    /** Restore backups */
    RESTORE_BACKUP(R.string.user_key_restore_backup_title,R.string.user_key_restore_backup_description),
    /** Orders */
    ORDER(R.string.user_key_order_title,R.string.user_key_order_description),
    /** Create orders */
    ORDER_CREATE(R.string.user_key_order_create_title,R.string.user_key_order_create_description);

    /** Id in the strings xml for the permission title */
    private int titleResId;
    /** Id in the strings xml for the permission description */
    private int descriptionResId;

    /**
     * Takes the title resource id first, then the description id. Both are Android string resource
     * ids, not text, so callers resolve them through a Context or Resources.
     */
    Permission(int titleId,int descriptionResId){
        this.titleResId=titleId;
        this.descriptionResId=descriptionResId;
    }

    /**
     * Getter for the description resource Id
     * @return R.string value of the resource
     */
    public int getDescriptionResId() {
        // Returns the integer resource id; the text comes from Context.getString with this id and
        // follows the device locale.
        return descriptionResId;
    }
};
