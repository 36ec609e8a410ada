/*
 * Lists the permissions that can be checked against a user. Each holds two Android string resource
 * ids: one naming the permission and one for the message shown when it is denied.
 */
package eu.ralsaren.pantheonra.security;

import eu.ralsaren.pantheonra.R;

/**
 * Each permission pairs a string resource for its display name with one for the message shown when
 * it is denied. SessionManager.hasPermission checks these (by name) against the current user.
 */
public enum Permission {
    /**
     * Constant order decides ordinal() and values() order, so inserting or reordering constants
     * changes both.
     */
    JOURNAL_OPEN (R.string.sec_journal_open, R.string.sec_journal_open_err),
    JOURNAL_CLOSE (R.string.sec_journal_close, R.string.sec_journal_close_err),
    // Prodajna kasa
    CASH_REGISTER(R.string.sec_cash_register, R.string.sec_cash_register_err),
    CANCEL_INVOICE(R.string.sec_cancel_invoice, R.string.sec_cancel_invoice_err),
    // Konfiguracija
    PAYMENT_TYPE(R.string.sec_payment_type, R.string.sec_payment_type_err),
    MEASURE(R.string.sec_measure, R.string.sec_measure_err),
    TAX(R.string.sec_tax, R.string.sec_tax_err),
    TAX_GROUP(R.string.sec_tax_group, R.string.sec_tax_group_err),
    USER(R.string.sec_user, R.string.sec_user_err),
    PARTNER(R.string.sec_partner, R.string.sec_partner_err),
    PRODUCT(R.string.sec_product, R.string.sec_product_err),
    PRODUCT_GROUP(R.string.sec_product_group, R.string.sec_product_group_err),
    PRODUCT_CATEGORY(R.string.sec_product_category, R.string.sec_product_category_err),
    INVOICE(R.string.sec_invoice, R.string.sec_invoice_err),
    INCOMING_INVOICE(R.string.sec_incoming_invoice, R.string.sec_incoming_invoice_err),
    ZONE(R.string.sec_zone, R.string.sec_zone_err),
    CONFIGURATION(R.string.sec_config, R.string.sec_config_err),
    RESTORE_BACKUP(R.string.sec_backup_restore, R.string.sec_backup_restore_err),
    // Pregled prostora
    ORDER(R.string.sec_order, R.string.sec_order_error),
    ORDER_CREATE(R.string.sec_order_create, R.string.sec_order_create_error)
    ;


    private int nameId;
    private int errId;
    /**
     * The first argument is the display-name resource and the second the error-text resource;
     * every constant passes them in that order.
     */
    Permission(int nameId, int errId) { this.nameId = nameId; this.errId = errId; }

    /**
     * The int is only a resource id; pass it to a Context's getString to get the localized text.
     */
    public int getNameId() { return nameId; }
    public int getErrId() { return errId; }
}
