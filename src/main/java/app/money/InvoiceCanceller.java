package app.money;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import app.entity.CashJournal;
import app.entity.Entity;
import app.model.Invoice2;
import app.entity.InvoicePayment;
import app.entity.InvoiceTax;
import app.entity.MoveItemEntity;
import app.entity.MoveVetInsurance;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.DocumentMode;

import db.DbSession;
import app.settings.AppSettings;
import app.util.FormatUtil;
import app.validation.VatNumberValidator;
import license.LoginManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cancellation (storno) of output and input invoices: creation of negative copies
 * and inverse warehouse postings.
 */
public class InvoiceCanceller {

    // ================================================================
    // Storno operations
    // ================================================================

    /**
     * Cancels the given invoice. Depending on the configured document mode either a new negative
     * document is created or the amounts of the invoice itself are negated.
     *
     * @param invoiceId The invoice to cancel.
     * @return Id of the storno document, or 0 if no storno was done.
     * @throws BillingException Exception is thrown if the invoice or its amounts are missing, the invoice type
     *                          is invalid, the invoice is already canceled, the user or journal is missing
     *                          or a runtime error occurs.
     */
    protected static long stornoInvoice ( long invoiceId ) throws BillingException {
        Log.debug( "Billing", "stornoInvoice start " + invoiceId );

        Invoice2 canceledInvoice = Invoice2.findById( invoiceId );
        // All three totals must be present before any storno path runs, even though the storno
        // methods themselves map a null total to Money.ZERO. A missing invoice gets the same "no
        // amounts" error.
        if (canceledInvoice == null || canceledInvoice.totalAmount == null || canceledInvoice.totalTax == null || canceledInvoice.totalAmountWithTax == null) {
            throw new BillingException( R.string.error_invoice_cancel_no_amounts );
        }
        // This stays null when no branch below matches, and the method then returns 0 without
        // touching the invoice.
        Long stornoDocument = null;

        try {

            // STORNO OUTPUT INVOICE do new canceled invoice
            if (canceledInvoice.invoiceType == InvoiceType.INVOICE || canceledInvoice.invoiceType == InvoiceType.VKR ) {
                // Only NEW_DOCUMENT and SAME_DOCUMENT are handled. Any other mode falls through
                // with no storno and a result of 0.
                if (AppSettings.getDocumentMode() == DocumentMode.NEW_DOCUMENT) {
                    stornoDocument = stornoOutputInvoice( canceledInvoice );
                }
                else if (AppSettings.getDocumentMode() == DocumentMode.SAME_DOCUMENT) {
                    stornoDocument = stornoOutputInvoiceInPlace( canceledInvoice );
                }
            }
            // STORNO INPUT INVOICE do new canceled invoice
            else if (canceledInvoice.invoiceType == InvoiceType.INCOMING_INVOICE) {
                if (AppSettings.getDocumentMode() == DocumentMode.NEW_DOCUMENT) {
                    stornoDocument = stornoIncomingInvoice( canceledInvoice );
                }
                else if (AppSettings.getDocumentMode() == DocumentMode.SAME_DOCUMENT) {
                    stornoDocument = stornoIncomingInvoiceInPlace( canceledInvoice );
                }
            }
            // STORNO INCOMING RETURN do new canceled invoice
            else if (canceledInvoice.invoiceType == InvoiceType.INCOMING_RETURN) {
                // Incoming returns ignore the document mode and always get a new negative
                // document.
                stornoDocument = stornoIncomingReturn( canceledInvoice );
            }
            // STORNO OUTPUT RECEIPT
            else if (canceledInvoice.invoiceType == InvoiceType.INTERNAL || canceledInvoice.invoiceType == InvoiceType.CASH_RECEIPT) {
                if (AppSettings.getDocumentMode() == DocumentMode.NEW_DOCUMENT) {
                    stornoDocument = stornoInternalDocument( canceledInvoice );
                }
                else if (AppSettings.getDocumentMode() == DocumentMode.SAME_DOCUMENT) {
                    stornoDocument = stornoInternalDocumentInPlace( canceledInvoice );
                }
            }

        } catch (RuntimeException e) {
            // Only runtime failures are reported to CrashMonitor and rewrapped as a generic cancel
            // error. A BillingException thrown by the checks inside the branches passes through
            // unchanged, with its own message.
            CrashReporter.reportException( e );
            throw new BillingException( R.string.error_invoice_cancel );
        } finally {
            // This runs on failure too, so the end log shows null when an exception escaped.
            Log.debug( "Billing", "stornoInvoice end " + stornoDocument );
        }

        // A result of 0 tells the caller that nothing was cancelled.
        return (stornoDocument == null) ? 0 : stornoDocument;
    }

    /**
     * Storno output invoice. Creates a new negative invoice.
     * @param parentInvoice Parent invoice.
     * @return Id of the storno invoice.
     * @throws BillingException returned if invoice type is not INVOICE or VKR (R.string.error_invoice_invalid_type),
     *  invoice is already canceled (R.string.error_invoice_already_canceled), no journal is open (R.string.error_invoice_cancel_no_journal),
     *  user is not logged in (R.string.error_invoice_missing_user) or operator tax number is not valid (R.string.error_invoice_invalid_user_oib).
     */
    private static long stornoOutputInvoice ( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoOutputInvoice start" );

        if (parentInvoice.invoiceType != InvoiceType.INVOICE && parentInvoice.invoiceType != InvoiceType.VKR) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        // The storno document is itself created with canceled set, so neither a cancelled invoice
        // nor its storno can be cancelled again.
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        // The storno is booked into the currently open cash journal, so one must exist before
        // anything is written.
        Entity openJournal = CashJournal.findOpen();
        if (openJournal == null) {
            throw new BillingException(R.string.error_invoice_cancel_no_journal);
        }
        // All preconditions are checked before the transaction starts, so a rejected call writes
        // nothing.
        if (LoginManager.getOrRestoreUser() == null) {
            throw new BillingException( R.string.error_invoice_missing_user );
        }

        // An invalid operator tax number blocks the storno only in Croatia. In other countries it
        // is logged and the storno goes ahead.
        VatNumberValidator validator = new VatNumberValidator( AppSettings.getCountry() );
        if (!validator.isValidVatNumber( LoginManager.getOrRestoreUser().taxNumber )) {
            if (AppSettings.getCountry() == Country.CROATIA) {
                throw new BillingException( R.string.error_invoice_invalid_user_oib );
            }
            else {
                Log.info( "Billing", "Porezni broj operatera je krivi: " + LoginManager.getOrRestoreUser().taxNumber );
            }
        }

        // Everything up to setSuccessful is one transaction. Any exception before that line skips
        // setSuccessful, and endTransaction2 still runs in the finally block.
        DbSession.beginTransaction2();

        try {

            // create new invoice object and set fields
            Invoice2 stornoInvoice = new Invoice2( parentInvoice );
            stornoInvoice.invoiceUid = FormatUtil.newUid();

            // The storno takes the journal and user current at cancellation time, not those of the
            // parent, and it is dated now.
            stornoInvoice.journalId = openJournal.entityId;
            stornoInvoice.userId = LoginManager.getOrRestoreUser().entityId;
            stornoInvoice.invoiceDate = new Date();

            // Each total is the parent total negated, so parent and storno sum to zero. For
            // example, 100.00 with 25.00 tax gives -100.00 and -25.00. A null parent total becomes
            // zero rather than staying null.
            stornoInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();
            stornoInvoice.totalAmountFee = (parentInvoice.totalAmountFee == null) ? Money.ZERO : parentInvoice.totalAmountFee.negate();
            stornoInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            stornoInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();

            // Fiscal codes are not carried over to the new document. Only in Serbia is the
            // parent's jirCode kept, in extraData.
            stornoInvoice.jirCode = null;
            if (AppSettings.getCountry() == Country.SERBIA ) {
                stornoInvoice.extraData = parentInvoice.jirCode;
            }
            stornoInvoice.zkiCode = null;
            // This is reset so that warehouse posting and printing are done for the storno itself.
            stornoInvoice.warehouseUpdated = false;
            stornoInvoice.printed = false;
            stornoInvoice.canceled = true;

            stornoInvoice.initTotals();
            stornoInvoice.save();

            // set parent as canceled
            parentInvoice.canceledByInvoiceId = stornoInvoice.rowId;
            // The parent is linked to its storno and marked canceled in the same transaction, so a
            // later cancel of the parent fails the canceled check.
            parentInvoice.canceled = true;
            stornoInvoice.paid = false;
            parentInvoice.save();

            // copy invoice items
            copyStornoItems( parentInvoice, stornoInvoice );

            // attach note
            stornoInvoice.note = BillingChecks.buildPrintText( stornoInvoice, false );
            // Refreshed again because the note is set after the earlier refresh.
            stornoInvoice.save();

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                // Posting from the storno's negated quantities reverses the parent's warehouse
                // movement. This only happens when the feature is available.
                WarehouseService.updateWarehouseByOutputInvoice( stornoInvoice.rowId );
            }

            // Reached only if nothing threw. The id returned is the new storno's, not the
            // parent's.
            DbSession.markTransactionSuccessful();
            return stornoInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoOutputInvoice end" );
        }
    }

    /**
     * Storno output invoice in place by negating its amounts.
     * @param parentInvoice Input parent invoice.
     * @return Id of the canceled parent invoice.
     * @throws BillingException returned if invoice type is not INVOICE or VKR (R.string.error_invoice_invalid_type),
     *  parentInvoice is already canceled (R.string.error_invoice_already_canceled), no journal is open (R.string.error_invoice_cancel_no_journal),
     *  user is not logged in (R.string.error_invoice_missing_user) or operator tax number is not valid (R.string.error_invoice_invalid_user_oib).
     */
    protected static long stornoOutputInvoiceInPlace ( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoOutputInvoice2 start" );

        // These are the same preconditions as stornoOutputInvoice. The open journal only has to
        // exist here; it is not assigned to the document.
        if (parentInvoice.invoiceType != InvoiceType.INVOICE && parentInvoice.invoiceType != InvoiceType.VKR) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        Entity openJournal = CashJournal.findOpen();
        if (openJournal == null) {
            throw new BillingException(R.string.error_invoice_cancel_no_journal);
        }
        if (LoginManager.getOrRestoreUser() == null) {
            throw new BillingException( R.string.error_invoice_missing_user );
        }
        VatNumberValidator validator = new VatNumberValidator( AppSettings.getCountry() );
        if (!validator.isValidVatNumber( LoginManager.getOrRestoreUser().taxNumber )) {
            if (AppSettings.getCountry() == Country.CROATIA) {
                throw new BillingException( R.string.error_invoice_invalid_user_oib );
            }
            else {
                Log.info( "Billing", "Porezni broj operatera je krivi: " + LoginManager.getOrRestoreUser().taxNumber );
            }
        }

        DbSession.beginTransaction2();

        try {
            // The parent itself is negated, so no second document exists and the returned id is
            // the parent's. Journal, user, date and fiscal codes stay as they were.
            parentInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();
            parentInvoice.totalAmountFee = (parentInvoice.totalAmountFee == null) ? Money.ZERO : parentInvoice.totalAmountFee.negate();
            parentInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            parentInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();
            // Cleared so the warehouse update below posts the now negative quantities.
            parentInvoice.warehouseUpdated = false;

            parentInvoice.canceled = true;
            parentInvoice.printed = false;
            parentInvoice.save();

            // negate invoice items
            negateItemAmounts( parentInvoice );

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                WarehouseService.updateWarehouseByOutputInvoice( parentInvoice.rowId );
            }

            DbSession.markTransactionSuccessful();
            return parentInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoOutputInvoice2 end" );
        }
    }

    /**
     * Creates a canceled copy of the internal document.
     * @param parentInvoice Input parent internal document.
     * @return Id of the canceled internal document (storno of parent internal document.)
     * @throws BillingException returned if invoice type is not INTERNAL or CASH_RECEIPT (R.string.error_invoice_invalid_type)
     *  or the document is already canceled (R.string.error_invoice_already_canceled).
     */
    private static long stornoInternalDocument( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoInternalDocument start" );

        // Unlike output invoices, internal documents need no open journal and no operator tax
        // number check.
        if (parentInvoice.invoiceType != InvoiceType.INTERNAL && parentInvoice.invoiceType != InvoiceType.CASH_RECEIPT) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        DbSession.beginTransaction2();

        try {
            Invoice2 stornoInvoice = new Invoice2( parentInvoice );
            stornoInvoice.invoiceUid = FormatUtil.newUid();

            stornoInvoice.userId = LoginManager.getOrRestoreUser().entityId;
            stornoInvoice.invoiceDate = new Date();

            stornoInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();
            stornoInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            stornoInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();

            // The storno does not reuse the parent's number or fiscal codes.
            stornoInvoice.invoiceNum = null;
            stornoInvoice.jirCode = null;
            stornoInvoice.zkiCode = null;
            stornoInvoice.warehouseUpdated = false;
            stornoInvoice.canceled = true;
            stornoInvoice.printed = false;
            stornoInvoice.paid = false;

            stornoInvoice.initTotals();
            stornoInvoice.save();

            // set parent as canceled
            parentInvoice.canceledByInvoiceId = stornoInvoice.rowId;
            parentInvoice.canceled = true;
            parentInvoice.save();

            // copy invoice items
            copyStornoItems( parentInvoice, stornoInvoice );

            // attach note
            stornoInvoice.note = BillingChecks.buildPrintText( stornoInvoice, false );
            stornoInvoice.save();

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                // Internal documents are posted by passing the entity itself rather than its id.
                WarehouseService.updateWarehouseByInvoice( stornoInvoice );
            }

            DbSession.markTransactionSuccessful();
            return stornoInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoInternalDocument end" );
        }

    }

    /**
     * Cancels the internal document in place by negating its amounts.
     * @param parentInvoice Input parent internal document.
     * @return Id of the canceled internal document.
     * @throws BillingException returned if invoice type is not INTERNAL or CASH_RECEIPT (R.string.error_invoice_invalid_type)
     *  or the document is already canceled (R.string.error_invoice_already_canceled).
     */
    protected static long stornoInternalDocumentInPlace ( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoInternalDocument2 start" );

        if (parentInvoice.invoiceType != InvoiceType.INTERNAL && parentInvoice.invoiceType != InvoiceType.CASH_RECEIPT) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        DbSession.beginTransaction2();

        try {
            parentInvoice.canceled = true;

            // Only these three totals are negated. totalAmountFee is left as it is.
            parentInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            parentInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();
            parentInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();

            parentInvoice.warehouseUpdated = false;
            parentInvoice.save();

            // negate invoice items
            negateItemAmounts( parentInvoice );

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                WarehouseService.updateWarehouseByInvoice( parentInvoice );
            }

            DbSession.markTransactionSuccessful();
            return parentInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoInternalDocument2 end" );
        }

    }

    /**
     * Storno incoming invoice. Creates a new negative invoice.
     * @param parentInvoice Input parent invoice.
     * @return Id of the storno invoice.
     * @throws BillingException returned if parentInvoice is an issued document (R.string.error_invoice_invalid_type)
     *  or is already canceled (R.string.error_invoice_already_canceled).
     */
    private static long stornoIncomingInvoice( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoInputInvoice start" );

        // Any document kind that is not an issued document is accepted here, not only
        // INCOMING_INVOICE.
        if (InvoiceType.isNotIncomming( parentInvoice.invoiceType )) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        DbSession.beginTransaction2();

        try {
            // create new invoice object and set fields
            Invoice2 stornoInvoice = new Invoice2( parentInvoice );
            stornoInvoice.invoiceUid = FormatUtil.newUid();

            stornoInvoice.userId = LoginManager.getOrRestoreUser().entityId;
            stornoInvoice.invoiceDate = new Date();

            stornoInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();
            stornoInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            stornoInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();

            stornoInvoice.invoiceNum = null;
            stornoInvoice.jirCode = null;
            stornoInvoice.zkiCode = null;
            stornoInvoice.warehouseUpdated = false;
            stornoInvoice.canceled = true;
            stornoInvoice.printed = false;
            stornoInvoice.paid = false;

            stornoInvoice.initTotals();
            stornoInvoice.save();

            // set parent as canceled
            parentInvoice.canceledByInvoiceId = stornoInvoice.rowId;
            parentInvoice.canceled = true;
            parentInvoice.save();

            // copy invoice items
            copyStornoItems( parentInvoice, stornoInvoice );

            // attach note
            stornoInvoice.note = BillingChecks.buildPrintText( stornoInvoice, false );
            stornoInvoice.save();

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                // Incoming invoices post through the input-invoice warehouse update.
                WarehouseService.updateWarehouseByInputInvoice( stornoInvoice.rowId );
            }

            DbSession.markTransactionSuccessful();
            return stornoInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoInputInvoice end" );
        }
    }

    /**
     * Cancels the incoming invoice in place by negating its amounts.
     * @param parentInvoice Input parent invoice which is canceled and returned.
     * @return Id of the parent invoice (canceled)
     * @throws BillingException returned if parentInvoice is an issued document (R.string.error_invoice_invalid_type)
     *  or is already canceled ( R.string.error_invoice_already_canceled ).
     */
    protected static long stornoIncomingInvoiceInPlace( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoInputInvoice2 start" );

        // This is the same kind check as stornoIncomingInvoice.
        if (InvoiceType.isNotIncomming( parentInvoice.invoiceType )) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        DbSession.beginTransaction2();

        try {
            parentInvoice.canceled = true;

            parentInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            parentInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();
            parentInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();

            parentInvoice.warehouseUpdated = false;
            parentInvoice.save();

            negateItemAmounts( parentInvoice );

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                // Posts the negated parent through the input-invoice warehouse update.
                WarehouseService.updateWarehouseByInputInvoice( parentInvoice.rowId );
            }

            DbSession.markTransactionSuccessful();
            return parentInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoInputInvoice2 end" );
        }
    }

    /**
     * Storno incoming return. Creates a new negative document.
     * @param parentInvoice Input parent incoming return.
     * @return Id of the storno document.
     * @throws BillingException returned if the type is not INCOMING_RETURN (R.string.error_invoice_invalid_type)
     *  or the document is already canceled (R.string.error_invoice_already_canceled).
     */
    private static long stornoIncomingReturn( Invoice2 parentInvoice ) throws BillingException {
        Log.debug( "Billing", "stornoIncomingReturn start" );

        // Only INCOMING_RETURN is accepted.
        if (InvoiceType.INCOMING_RETURN != parentInvoice.invoiceType) {
            throw new BillingException( R.string.error_invoice_invalid_type );
        }
        if (parentInvoice.canceled) {
            throw new BillingException( R.string.error_invoice_already_canceled);
        }
        DbSession.beginTransaction2();

        try {
            Invoice2 stornoInvoice = new Invoice2( parentInvoice );
            stornoInvoice.invoiceUid = FormatUtil.newUid();

            stornoInvoice.userId = LoginManager.getOrRestoreUser().entityId;
            stornoInvoice.invoiceDate = new Date();

            stornoInvoice.totalAmount = (parentInvoice.totalAmount == null) ? Money.ZERO : parentInvoice.totalAmount.negate();
            stornoInvoice.totalTax = (parentInvoice.totalTax == null) ? Money.ZERO : parentInvoice.totalTax.negate();
            stornoInvoice.totalAmountWithTax = (parentInvoice.totalAmountWithTax == null) ? Money.ZERO : parentInvoice.totalAmountWithTax.negate();

            stornoInvoice.invoiceNum = null;
            stornoInvoice.jirCode = null;
            stornoInvoice.zkiCode = null;
            stornoInvoice.warehouseUpdated = false;
            stornoInvoice.canceled = true;
            stornoInvoice.printed = false;
            stornoInvoice.paid = false;

            stornoInvoice.initTotals();
            stornoInvoice.save();

            // set parent as canceled
            parentInvoice.canceledByInvoiceId = stornoInvoice.rowId;
            parentInvoice.canceled = true;
            parentInvoice.save();

            // copy invoice items
            copyStornoItems( parentInvoice, stornoInvoice );

            // attach note
            stornoInvoice.note = BillingChecks.buildPrintText( stornoInvoice, false );
            stornoInvoice.save();

            // set warehouse
            if (AppSettings.isFeatureAvailable()) {
                // The storno of an incoming return is posted through the output-invoice warehouse
                // update.
                WarehouseService.updateWarehouseByOutputInvoice( stornoInvoice.rowId );
            }

            DbSession.markTransactionSuccessful();
            return stornoInvoice.rowId;

        } finally {
            DbSession.endTransaction2();
            Log.debug( "Billing", "stornoInputInvoice end" );
        }
    }


    /**
     * Copies items, taxes, payments and veterinary insurance of the parent invoice
     * to the storno invoice with negated amounts.
     * @param parentInvoice Parent invoice.
     * @param stornoInvoice Storno invoice.
     */
    private static void copyStornoItems( Invoice2 parentInvoice, Invoice2 stornoInvoice ) {

        // Copy invoice items
        List<MoveItemEntity> items = MoveItemEntity.listByInvoice(parentInvoice.rowId );
        // Each parent item gets a copy with a fresh uid that points at the storno. The parent
        // items are left unchanged. A null quantity becomes zero. totalPriceWithTax is negated
        // without a null check, so a null value throws here and stornoInvoice reports it as a
        // cancel error.
        for (MoveItemEntity item : items) {
            MoveItemEntity stornoItem = new MoveItemEntity( item );
            stornoItem.uid = FormatUtil.newUid();
            stornoItem.invoiceId = stornoInvoice.rowId;
            stornoItem.quantity = (item.quantity != null ? item.quantity.negate() : Money.ZERO );
            stornoItem.totalPriceWithTax = item.totalPriceWithTax.negate();
            stornoItem.refreshSyncStatus();
        }

        // Copy taxes
        List<InvoiceTax> taxes = InvoiceTax.findByInvoice( parentInvoice.rowId );
        // Tax lines are copied with negated base and tax. For example, base 80.00 and tax 20.00
        // become -80.00 and -20.00, and null amounts become zero.
        for( InvoiceTax tax: taxes ) {
            InvoiceTax stornoTax = new InvoiceTax( tax );
            stornoTax.uid = FormatUtil.newUid();
            stornoTax.invoiceId = stornoInvoice.rowId;
            stornoTax.baseAmount = (tax.baseAmount == null) ? Money.ZERO : tax.baseAmount.negate();
            stornoTax.taxAmount = (tax.taxAmount == null) ? Money.ZERO : tax.taxAmount.negate();
            stornoTax.updateSyncStatus();
        }

        // Copy payments
        ArrayList<InvoicePayment> payments = parentInvoice.getPayments();
        stornoInvoice.getPayments();
        // Payment copies are merged into the storno rather than saved one by one. payment.amount
        // must not be null. returnAmount is negated only when present.
        for (InvoicePayment payment : payments) {
            InvoicePayment stornoPayment = new InvoicePayment( payment );
            stornoPayment.invoiceId = stornoInvoice.rowId;
            stornoPayment.amount = payment.amount.negate();
            if (payment.returnAmount != null) {
                stornoPayment.returnAmount = payment.returnAmount.negate();
            }
            // Each storno payment is dated at cancellation time, not at the parent payment's date.
            stornoPayment.paymentDate = new Date();
            stornoInvoice.mergePayment( stornoPayment );
        }
        // One refresh after all payments are merged.
        stornoInvoice.save();

        // Copy veterinary insurance
        MoveVetInsurance insurance = parentInvoice.getVetInsurance();
        if (insurance != null) {
            // The insurance copy keeps name, policy number and factor, and only the amount is
            // negated.
            MoveVetInsurance stornoInsurance = new MoveVetInsurance( stornoInvoice.rowId );
            stornoInsurance.insuranceName = insurance.insuranceName;
            stornoInsurance.insurancePolicyNumber = insurance.insurancePolicyNumber;
            stornoInsurance.insuranceAmount = (insurance.insuranceAmount == null) ? Money.ZERO : insurance.insuranceAmount.negate();
            stornoInsurance.insuranceFactor = insurance.insuranceFactor;
            stornoInsurance.markReady();
        }

    }

    /**
     * Negates all amounts on parent invoice
     * - item amounts
     * - tax amounts
     * - payment amounts
     * @param parentInvoice Parent invoice.
     */
    private static void negateItemAmounts( Invoice2 parentInvoice ) {

        // Negate items
        List<MoveItemEntity> items = MoveItemEntity.listByInvoice( parentInvoice.rowId );
        // In place, the item quantity and totalPriceWithTax are negated.
        for (MoveItemEntity item : items) {
            item.quantity = (item.quantity != null ? item.quantity.negate() : Money.ZERO );
            if (item.totalPriceWithTax != null) {
                item.totalPriceWithTax = item.totalPriceWithTax.negate();
            }
            item.refreshSyncStatus();
        }

        // Negate taxes
        List<InvoiceTax> taxes = InvoiceTax.findByInvoice( parentInvoice.rowId );
        // The same null-to-zero rule as for copied tax lines.
        for( InvoiceTax tax: taxes ) {
            tax.baseAmount = (tax.baseAmount == null) ? Money.ZERO : tax.baseAmount.negate();
            tax.taxAmount = (tax.taxAmount == null) ? Money.ZERO : tax.taxAmount.negate();
            tax.updateSyncStatus();
        }

        // Negate payments
        ArrayList<InvoicePayment> payments = parentInvoice.getPayments();
        // payment.amount must not be null. returnAmount is negated only when present.
        for (InvoicePayment payment : payments) {
            payment.amount = payment.amount.negate();
            if (payment.returnAmount != null) {
                payment.returnAmount = payment.returnAmount.negate();
            }
            payment.refreshSyncStatus();
        }

    }

}
