/*
 * Static helpers for the point-of-sale billing layer: opening and closing cash-register journals,
 * building new invoice and order objects, checking invoice dates, and composing invoice notes.
 * Journal open and close run inside a DbSession transaction (begin, success, end) and rethrow
 * runtime failures as BusinessError after reporting them. New invoices and orders take their
 * defaults from AppSettings, the logged-in user or cashier, and the DocType matching their type,
 * and are returned unsaved. Date checks compare the invoice date or the current time with the open
 * journal's start, the last finished invoice and the stored business year. Notes are assembled
 * from PrintText rules filtered by invoice type, payment type and cancel state.
 */
package eu.ralsaren.pantheonra.businesslogic;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.database.DbUtil;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.Product;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.OrderType;
import eu.ralsaren.pantheonra.enums.Shift;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Has no instance state; every member is static.
 */
public class Billing {
    /**
     * Tag for most log calls here; insertInvoiceTaxes and getJournalEndDate pass literal tags
     * instead.
     */
    private static final String LOG = "Billing";

    public static Long getLatestInvoiceID() {
        // SQL MAX returns NULL when tRA_Move has no rows, so no invoice id exists yet in that
        // case.
        return DbQuery.queryLong("SELECT MAX(invoice_id) FROM tRA_Move", null);
    }

    @Deprecated
    public static void recalculateInvoicePrices(long invoiceId) {
        // Resets the gross total, then for each item copies the product's current net and gross
        // price and adds price_with_tax times quantity. For example, items 2 × 5.00 and 1 × 3.50
        // give 13.50. The net total_amount is not recomputed.
        Log.debug(LOG, "recalculateInvoicePrices start");
        // Item and invoice saves share one session. success() is reached only if no exception
        // escapes the loop.
        DbSession.begin();
        try {
            Invoice invoice = Invoice.get(invoiceId);
            invoice.total_amount_with_tax = BDecimal.ZERO;
            ArrayList<InvoiceItem> invoiceItems = InvoiceItem.queryInvoiceItemsForInvoice(invoiceId);
            for (InvoiceItem ii : invoiceItems) {
                Product product = Product.get(ii.product_id);
                ii.price = product.price;
                ii.price_with_tax = product.price_with_tax;
                invoice.total_amount_with_tax = invoice.total_amount_with_tax.add(ii.price_with_tax.multiply(ii.quantity));
                ii.save();
            }
            invoice.save();
            DbSession.success();
        } finally {
            DbSession.end();
        }
        Log.debug(LOG, "recalculateInvoicePrices End");
    }

    @Deprecated
    public static void insertInvoiceTaxes(long invoiceId) {
        // Writes one tRA_MoveTax row per tax reached through each item's tax group. One item can
        // feed several taxes.
        Log.debug("insertInvoiceTaxes", "Start");
        DbSession.begin();
        try {
            String[] args = new String[]{Long.toString(invoiceId)};

            // Rounding is applied to the grouped sum, not to each item. For example, three items
            // at 10.00 with factor 0.2 give base 30.00 and tax 6.00.
            String sql = "INSERT INTO tRA_MoveTax (invoice_id, tax_id, base_amount, tax_amount)"
                    + "SELECT i.invoice_id, t.tax_id, round(sum(ii.price * ii.quantity),2) osnovica, round(sum(ii.price * ii.quantity*t.factor),2) iznos_poreza"
                    + " FROM tRA_Move i "
                    + " 	JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id "
                    + " 	JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id "
                    + " 	  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id "
                    + " 	    JOIN tRA_SetTax t on t.tax_id=tgt.tax_id "
                    + "WHERE i.invoice_id=? "
                    + "GROUP BY i.invoice_id, t.tax_id, t.tax_ref, t.factor*100 "
                    + "ORDER BY t.tax_ref";
            DbSession dbSession = DbSession.getSession();
            // Executes directly on the session's database, so it is part of the same
            // begin/success/end bracket.
            dbSession.soloDb().execSQL(sql, args);

            DbSession.success();
        } finally {
            DbSession.end();
        }
        Log.debug("insertInvoiceTaxes", "End");
    }

    public static long stornoInvoice(long id) throws BusinessError {
        // Delegates to BillingStorno; the id returned is whatever that method produces.
        return BillingStorno.stornoInvoice(id);
    }


    public static void openJournalAndCommit(Shift shift, BDecimal initialAmount) throws BusinessError {
        // Validation and the business-year roll-over run before the transaction opens. Only the
        // journal insert is inside begin/success/end.
        Log.debug(LOG, "openJournalAndCommit start shift=" + shift + ", initial_amount=" + initialAmount);

        // Zero is allowed as an opening amount; only negative values are rejected.
        if (initialAmount.below(0)) {
            throw new BusinessError(R.string.error_journal_open_amount);
        }

        //check if new year is detected
        if (!checkNewYear()) {
            throw new BusinessError(R.string.error_journal_open_new_year);
        }
        // This fires when the calendar year has passed the stored business year. The setting is
        // changed outside the transaction, so it stays changed even if the journal save below
        // fails.
        if (isNewBusinessYear()) {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            Log.info(LOG, "openJournalAndCommit DETECTED NEW YEAR! Automatically setting year to " + year);
            AppSettings.setBusinessYear(year, true);
            CrashReporter.reportMessage("setBusinessYear " + year);
        }

        DbSession.begin();
        try {
            // If no PRIJEM doc type is configured, the journal is saved without anDocTypeId and
            // acDocType.
            DocType docType = DocType.getByType(DocTypeType.PRIJEM);

            Journal journal = new Journal();
            journal.journal_uid = Format.getNewUid();
            journal.shift = shift;
            journal.start_uts = new Date();
            journal.initial_amount = initialAmount;
            journal.cash_left_in_register = BDecimal.ZERO;
            if (docType != null) {
                journal.anDocTypeId = docType.id;
                journal.acDocType = docType.acDocType;
            }

            // The number is taken inside the open session, just before the save that uses it.
            JournalNumber journalNumber = JournalNumber.getNextJournalNumber();
            journal.anJournalNum = journalNumber.getNumber();
            journal.acKey = "";

            journal.save();
            DbSession.success();
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BusinessError(R.string.error_journal_open);
        } finally {
            Log.debug(LOG, "openJournalAndCommit end");
            DbSession.end();
            Log.debug(LOG, "openJournalAndCommit ended");
        }
    }

    /**
     * If it is 31.12. after 23:59h you can't open journal.
     *
     * @return true if it is possible to open journal
     */
    protected static boolean checkNewYear() {
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // month is zero based
        Calendar trigger = new GregorianCalendar(thisYear, 11, 31, 23, 59, 0);
        Calendar newYearDay = new GregorianCalendar(thisYear + 1, 0, 1, 0, 0, 0);
        // The window is strictly after 23:59:00 on 31 December and before midnight. At 23:59:30
        // opening is refused, while at 23:58:59 it is allowed.
        if (now.after(trigger) && now.before(newYearDay)) {
            Log.warn(LOG, "Almost midnight! Prevent new journal!");
            return false;
        }
        return true;
    }

    /**
     * Only a calendar year greater than the stored one counts. A business year set ahead of the
     * calendar returns false.
     */
    protected static boolean isNewBusinessYear() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int businessYear = AppSettings.getBusinessYear();
        return year > businessYear;
    }

    /**
     * True means no initial deposit was found for today. Outside Montenegro no lookup is done and
     * the result is always true.
     */
    public static boolean isFirstCashDepositeNotExists() {
        boolean firstInvoiceOfTheDay = true;
        if(AppSettings.getCountry() == Country.MONTENEGRO) {
            CashDeposit cashDeposit = CashDeposit.getTodaysInitialDepostite();
            if (cashDeposit != null) {
                firstInvoiceOfTheDay = false;
            }
        }
        return firstInvoiceOfTheDay;
    }

    public static boolean isCashDepositAmountAllowed(double cashLeftInRegister) {
        // The limit is inclusive, so an amount equal to the configured maximum is allowed.
        return cashLeftInRegister <= AppSettings.getMaxDeposit();
    }

    public static void closeAllJournalsAndCommit(BDecimal cashLeftInRegister) throws BusinessError {
        // Every open journal gets the same cashLeftInRegister and an end time, plus revenue totals
        // computed from its own invoices. All saves share one session.
        Log.debug(LOG, "closeAllJournalsAndCommit start cashLeftInRegister=" + cashLeftInRegister);

        DbSession.begin();
        try {
            ArrayList<Journal> journals = Journal.queryOpenJournals();
            for (Journal journal : journals) {
                String[] args = new String[]{Long.toString(journal.id)};
                String sql = "SELECT sum(i.total_amount_with_tax) " +
                        " FROM tRA_Move i" +
                        " WHERE invoice_type='I'" +
                        "  AND i.journal_id=? ";
                // SUM over no matching invoices yields NULL, which is stored as zero below.
                BDecimal totalRevenue = DbQuery.queryBDecimalFromInt(sql, args);
                BDecimal zero = new BDecimal(0);
                journal.total_revenue = totalRevenue != null ? totalRevenue : zero;

                // Cash revenue counts only payments whose type has payment_method 'G', net of
                // change returned. For example, amount 50 with return_amount 5 adds 45, and a NULL
                // return_amount counts as 0.
                sql = "SELECT SUM(ipt.amount - coalesce(ipt.return_amount, 0)) " +
                        "  FROM tRA_Move i " +
                        "  JOIN tRA_MoveCash ipt ON ipt.invoice_id=i.invoice_id " +
                        "  JOIN tRA_SetPayMet pt ON pt.payment_type_id=ipt.payment_type_id AND pt.payment_method='G'" +
                        " WHERE invoice_type='I' " +
                        "   AND i.journal_id=?";
                BDecimal cashRevenue = DbQuery.queryBDecimalFromInt(sql, args);
                journal.cash_revenue = cashRevenue != null ? cashRevenue : zero;

                // Normally this is the current time. A journal spanning a year change is capped at
                // the end of its start year.
                journal.end_uts = getJournalEndDate(journal.start_uts);
                // This can happen when the device clock is earlier than the recorded start. The
                // BusinessError thrown here leaves the loop before success() is called.
                if (journal.end_uts.before(journal.start_uts)) {
                    throw new BusinessError(R.string.error_journal_end_time);
                }

                journal.cash_left_in_register = cashLeftInRegister;
                journal.save();
            }
            DbSession.success();
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BusinessError(R.string.error_journal_open);
        } finally {
            Log.debug(LOG, "closeAllJournalsAndCommit end");
            DbSession.end();
            Log.debug(LOG, "closeAllJournalsAndCommit ended");
        }
    }

    @Deprecated
    public static void checkCaclulationsOld(Invoice invoice) throws BusinessError {
        // Compares the stored invoice totals with totals rebuilt from the items, then each
        // computed tax base with the rows stored in tRA_MoveTax. The first mismatch beyond the
        // tolerance throws BusinessError.
        double tolerance = AppSettings.getRecalculationTolerance();
        Log.debug(LOG, "checkCaclulations tolerance=" + tolerance);
        if (invoice == null || invoice.id == null) {
            throw new BusinessError(R.string.error_invoice_not_found);
        }
        SQLiteDatabase db = DbSession.getDb();
        // Net amounts exclude fees on both sides: total_amount_fee on the header and
        // original_price_fee on each item. Each item line is rounded to 2 decimals before summing.
        String sql = "SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount " +
                "     ,i.total_amount_with_tax invoice_amount_with_tax " +
                "     ,SUM(ROUND(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)), 2)) calc_total " +
                "     ,SUM(ROUND(ii.quantity * ii.price_with_tax, 2)) calc_total_with_tax " +
                "  FROM tRA_Move i " +
                "  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id " +
                " WHERE i.invoice_id=? " +
                " GROUP BY i.total_amount, i.total_amount_with_tax";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + invoice.id});
        try {
            // The inner join returns no row when the invoice has no items, so an empty invoice
            // fails here.
            if (!cursor.moveToFirst()) {
                throw new BusinessError(R.string.error_invoice_calc_no_rows);
            }
            double invoice_amount = DbUtil.getDouble0(cursor, "invoice_amount");
            double invoice_amount_with_tax = DbUtil.getDouble0(cursor, "invoice_amount_with_tax");
            double calc_total = DbUtil.getDouble0(cursor, "calc_total");
            double calc_total_with_tax = DbUtil.getDouble0(cursor, "calc_total_with_tax");

            Log.debug(LOG, "invoice_amount=" + invoice_amount
                    + ", calc_total=" + calc_total
                    + ", invoice_amount_with_tax=" + invoice_amount_with_tax
                    + ", calc_total_with_tax=" + calc_total_with_tax);

            // With tolerance 0.01, a stored 10.00 against a computed 10.02 differs by 0.02 and
            // throws. The difference is passed as a raw double string.
            if (notSame(invoice_amount, calc_total, tolerance)) {
                throw new BusinessError(
                        R.string.error_invoice_calc_bad_total_arg,
                        "" + Math.abs(invoice_amount - calc_total));
            }
            if (notSame(invoice_amount_with_tax, calc_total_with_tax, tolerance)) {
                throw new BusinessError(
                        R.string.error_invoice_calc_bad_total_with_tax_arg,
                        "" + Math.abs(invoice_amount_with_tax - calc_total_with_tax));
            }
        } finally {
            cursor.close();
        }

        // For a company outside VAT, taxes of type 'V' are left out of the recomputed breakdown.
        sql = "SELECT t.tax_id" +
                "     ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity, 2)) base_amount " +
                "      ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity * t.factor, 2)) tax_amount " +
                "  FROM tRA_Move i" +
                "  JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id" +
                "  JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id" +
                "  JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id" +
                "  JOIN tRA_SetTax t on t.tax_id=tgt.tax_id" +
                " WHERE i.invoice_id=? " +
                (invoice.is_in_pdv ? "" : " AND t.tax_type!='V' ") +
                " GROUP BY t.tax_id";

        HashMap<Long, Double> taxBaseCalc = new HashMap<>();
        HashMap<Long, Double> taxAmountCalc = new HashMap<>();

        Cursor c2 = db.rawQuery(sql, new String[]{"" + invoice.id});
        try {
            for (boolean hasItem = c2.moveToFirst(); hasItem; hasItem = c2.moveToNext()) {
                Long tax_id = DbUtil.getLong(c2, "tax_id");
                Double base_amount = DbUtil.getDouble(c2, "base_amount");
                Double tax_amount = DbUtil.getDouble(c2, "tax_amount");
                taxBaseCalc.put(tax_id, base_amount);
                taxAmountCalc.put(tax_id, tax_amount);
            }
        } finally {
            c2.close();
        }

        sql = "SELECT * FROM tRA_MoveTax WHERE invoice_id=?";
        HashMap<Long, Double> taxBaseDb = new HashMap<>();
        HashMap<Long, Double> taxAmountDb = new HashMap<>();
        c2 = db.rawQuery(sql, new String[]{"" + invoice.id});
        try {
            for (boolean hasItem = c2.moveToFirst(); hasItem; hasItem = c2.moveToNext()) {
                Long tax_id = DbUtil.getLong(c2, "tax_id");
                Double base_amount = DbUtil.getDouble(c2, "base_amount");
                Double tax_amount = DbUtil.getDouble(c2, "tax_amount");
                taxBaseDb.put(tax_id, base_amount);
                taxAmountDb.put(tax_id, tax_amount);
            }
        } finally {
            c2.close();
        }

        // Only tax ids found by the recomputation are checked. A tax id present only in
        // tRA_MoveTax is never compared, and a missing stored row counts as 0. Tax amounts are
        // logged but only the base is compared.
        for (Long taxId : taxBaseCalc.keySet()) {
            double taxBaseCalcAmount = taxBaseCalc.get(taxId) != null ? taxBaseCalc.get(taxId) : 0.0;
            double taxBaseDbAmount = taxBaseDb.get(taxId) != null ? taxBaseDb.get(taxId) : 0.0;
            double taxAmountCalcAmount = taxAmountCalc.get(taxId) != null ? taxAmountCalc.get(taxId) : 0.0;
            double taxAmountDbAmount = taxAmountDb.get(taxId) != null ? taxAmountDb.get(taxId) : 0.0;

            Log.debug(LOG, "tax_base_calc=" + taxBaseCalcAmount
                    + ", tax_base_db=" + taxBaseDbAmount
                    + ", tax_amount_calc=" + taxAmountCalcAmount
                    + ", tax_amount_db=" + taxAmountDbAmount);

            if (notSame(taxBaseCalcAmount, taxBaseDbAmount, tolerance)) {
                throw new BusinessError(R.string.error_invoice_calc_bad_tax_base_arg,
                        "" + Math.abs(taxBaseCalcAmount - taxBaseDbAmount));
            }
        }
    }

    /**
     * Keeps drawing new invoice_uids while another invoice already holds the current one. A hit on
     * the invoice's own id is not a clash.
     */
    public static void doesUidExists(Invoice inv) {
        String uid = inv.invoice_uid;
        // The lookup is by uid string and yields null when no invoice has that uid.
        Invoice invoicer = inv.get(uid);

        int i = 0;
        // For an unsaved invoice (id null), any existing invoice with the uid counts as a clash.
        while (invoicer != null && !(inv.id != null && invoicer.id.equals(inv.id))) {
            inv.invoice_uid = Format.getNewUid();
            invoicer = inv.get(inv.invoice_uid);
            i++;

            // The counter is checked after each new uid is drawn and looked up. The eleventh draw
            // throws regardless of its lookup result.
            if(i>10) {
                throw new IllegalStateException("Failed to generate unique invoice_uid after 10 attempts.");
            }
        }
    }

    private static boolean notSame(double d1, double d2, double tolerance) {
        // The comparison is strict: a difference exactly equal to the tolerance counts as the
        // same.
        return Math.abs(d1 - d2) > tolerance;
    }

    public static Invoice createNewInvoice(InvoiceType type) throws BusinessError {
        // Fetches the open journal once. INVOICE and CASH_RECEIPT then store its id, and the check
        // below guarantees it is non-null for those types.
        Journal journal = Journal.getOpenJournal();
        // An open journal is required for INVOICE and CASH_RECEIPT.
        if ((type == InvoiceType.INVOICE || type == InvoiceType.CASH_RECEIPT) && journal == null) {
            throw new BusinessError(R.string.toast_open_register_first);
        }

        Invoice inv = new Invoice();
        // A fresh uid is checked for collisions only for Montenegro and Slovenia.
        inv.invoice_uid = Format.getNewUid();

        if(AppSettings.getCountry() == Country.MONTENEGRO || AppSettings.getCountry() == Country.SLOVENIA) {
            doesUidExists(inv);
        }

        inv.invoice_type = type;
        inv.invoice_uts = new Date();
        inv.warehouse_id = Partner.getMainWarehouseId();
        inv.user_id = Login.getCurrentUser().id;
        inv.is_in_pdv = AppSettings.isCompanyVat();

        // fix for serbian Fiscal training only
        if(AppSettings.getCountry() == Country.SERBIA && AppSettings.isFiskalTraining()) {
            inv.invoice_type = InvoiceType.TRAINING;
        }

        if (type == InvoiceType.INVOICE) {
            inv.journal_id = journal.id;
            inv.delivery_uts = null;
            inv.payment_uts = null;
            inv.is_printed = false;
            // A current cashier replaces the logged-in user as the invoice's user.
            if (Login.getCurrentCashier() != null) inv.user_id = Login.getCurrentCashier().id;
            // Payment types are ignored here, so only invoice type and cancel state decide which
            // PrintText entries join the note.
            inv.note = Billing.getNote(inv, true);
        } else if (type == InvoiceType.INCOMING_INVOICE || type == InvoiceType.INCOMING_RETURN) {
            inv.delivery_uts = inv.invoice_uts;
        } else if (type == InvoiceType.CASH_RECEIPT) {
            inv.journal_id = journal.id;
        }

        // getDocTypeForInvoiceType is called twice, and each call does its own DocType lookup.
        if (getDocTypeForInvoiceType(type) != null) {
            inv.anDocTypeId = getDocTypeForInvoiceType(type).id;
        }
        return inv;
    }

    public static Invoice createInvoiceCopy(Invoice source) throws BusinessError {
        // The copy goes through createNewInvoice, so the same open-journal requirement applies. It
        // is saved first so that its id exists before items point at it.
        Invoice invoice = Billing.createNewInvoice(source.invoice_type);
        invoice.save();

        for (InvoiceItem ii : source.getInvoiceItems()) {
            // Only items are copied, each under a new uid. Totals are rebuilt afterwards by the
            // recalculation step.
            InvoiceItem newItem = new InvoiceItem(ii);
            newItem.invoice_item_uid = Format.getNewUid();
            newItem.invoice_id = invoice.id;
            newItem.save();
        }

        BillingFactory.getBillingCalculations().recalculateInvoice(invoice, true);

        return invoice;
    }


    public static Order createNewOrder(OrderType type) throws BusinessError {
        // A main warehouse is required before any field is filled.
        if (Partner.getMainWarehouse() == null) {
            throw new BusinessError(R.string.error_missing_warehouse);
        }

        Order order = new Order();
        order.order_uid = Format.getNewUid();
        order.order_type = type;
        order.order_uts = new Date();
        order.warehouse_id = Partner.getMainWarehouseId();
        order.user_id = Login.getCurrentUser().id;
        order.clerk_id = order.user_id;
        order.is_in_pdv = AppSettings.isCompanyVat();
        order.company_unit_id = AppSettings.getCompanyUnit().rowId;
        order.device_id = AppSettings.getPosDevice().rowId;
        DocType docType = DocType.getByType(DocTypeType.ORDER);
        if (docType != null) {
            order.anDocTypeId = docType.id;
        }
        // Numbering runs after the other fields are set. The cashier override below comes after
        // numbering, so makeOrderNumber sees the logged-in user's id.
        order.makeOrderNumber();

        if (Login.getCurrentCashier() != null) order.user_id = Login.getCurrentCashier().id;
        return order;
    }


    /**
     * Types not listed, such as TRAINING, return null. INCOMING_INVOICE and INCOMING_RETURN share
     * ULAZNI, and INVOICE and VKR share IZLAZNI_POS.
     */
    public static DocType getDocTypeForInvoiceType(InvoiceType type) {
        DocType dt = null;
        switch (type) {
            case INVOICE:
                dt = DocType.getByType(DocTypeType.IZLAZNI_POS);
                break;
            case INCOMING_INVOICE:
                dt = DocType.getByType(DocTypeType.ULAZNI);
                break;
            case INCOMING_RETURN:
                dt = DocType.getByType(DocTypeType.ULAZNI);
                break;
            case ISSUE_SLIP:
                dt = DocType.getByType(DocTypeType.INTERNA_IZDATNICA);
                break;
            case INTERNAL:
                dt = DocType.getByType(DocTypeType.IZDATNICA);
                break;
            case CASH_RECEIPT:
                dt = DocType.getByType(DocTypeType.PRIJEM);
                break;
            case VKR:
                dt = DocType.getByType(DocTypeType.IZLAZNI_POS);
                break;
            default:
                // nothing
                break;
        }
        return dt;
    }


    public static void setInvoiceDates(Invoice inv) {
        // Stamps the current time, then fills missing delivery and payment dates from it.
        inv.invoice_uts = new Date();
        fixInvoiceDates(inv);
    }


    public static boolean checkInvoiceDateJournal(Invoice invoice) {
        // A null or epoch-zero invoice date returns false without looking up the journal.
        if (invoice.invoice_uts != null && invoice.invoice_uts.getTime() != 0) {
            Journal journal = Journal.get(invoice.journal_id);
            // The comparison is by day. An invoice dated earlier on the journal's start day still
            // passes, while one dated the previous day fails.
            if (beforeDatesNotTime(invoice.invoice_uts, journal.start_uts)) {
                Log.warn(LOG, String.format(Locale.US,
                        "Invoice date is before journal start date (%s and %s)!",
                        Format.localDateTime(invoice.invoice_uts), Format.localDateTime(journal.start_uts)));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same day-level test as checkInvoiceDateJournal, but the current time is checked. The invoice
     * date only decides whether the check runs.
     */
    public static boolean checkCurrentDateJournal(Invoice invoice) {
        if (invoice.invoice_uts != null && invoice.invoice_uts.getTime() != 0) {
            Journal journal = Journal.get(invoice.journal_id);
            Date now = new Date();
            if (beforeDatesNotTime(now, journal.start_uts)) {
                Log.warn(LOG, String.format(Locale.US,
                        "System date is before journal start date (%s and %s)!",
                        Format.localDateTime(now), Format.localDateTime(journal.start_uts)));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Fails when today is earlier than the day of the last finished invoice, or when the calendar
     * year differs from the stored business year. When no finished invoice exists, only the year
     * test applies.
     */
    public static boolean checkInvoiceDateLastInvoiceAndBusinessYear(Invoice invoice) {
        if (invoice.invoice_uts != null && invoice.invoice_uts.getTime() != 0) {
            Date now = new Date();
            Invoice lastInvoice = Invoice.queryLastFinishedInvoice();
            if(lastInvoice != null) {
                if (beforeDatesNotTime(now, lastInvoice.invoice_uts)) {
                    Log.warn(LOG, String.format(Locale.US,
                            "System date is before last invoice date (%s and %s)!",
                            Format.localDateTime(now), Format.localDateTime(lastInvoice.invoice_uts)));
                    return false;
                }
            }

            int businessYear = AppSettings.getBusinessYear();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            int currentYear = cal.get(Calendar.YEAR);
            if(businessYear != currentYear) {
                Log.warn(LOG, String.format(Locale.US,
                        "Business year and system year are not the same (%d and %d)! Prevent invoice!",
                        businessYear, currentYear));
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Builds a cutoff of 00:00:01 on the day of two and tests one against it; milliseconds are
     * carried over from two. With two at 14:30 on a given day, 23:00 on the day before gives true
     * and 08:00 on the same day gives false.
     */
    private static boolean beforeDatesNotTime(Date one, Date two) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(two);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 1);
        return one.before(cal.getTime());
    }

    public static void fixInvoiceDates(Invoice inv) {
        // A missing delivery date takes the invoice date.
        if (inv.delivery_uts == null) {
            inv.delivery_uts = inv.invoice_uts;
        }
        // A payment date before the invoice date is raised to it. For example, payment on the 1st
        // with invoice on the 3rd becomes the 3rd.
        if (inv.payment_uts == null || inv.payment_uts.before(inv.invoice_uts)) {
            inv.payment_uts = inv.invoice_uts;
        }
    }

    /**This method generate text for note based on paymentType, InvoiceType and "canceled"
     * @param invoice is invoice for which a note is generated.
     * @param ignorePaymentType if true note is not based on paymentType.
     * @return note text, or null if it is empty
     */
    protected static String getNote(Invoice invoice, boolean ignorePaymentType){
        StringBuilder note = new StringBuilder();
        String delimiter = "";

        // Entries are appended in query order and joined by a newline, and the delimiter stays
        // empty before the first one. An entry must match all three conditions and have showAsNote
        // set.
        ArrayList<PrintText> textList = PrintText.query(); //get all PrintText
        for (PrintText text : textList) {
            try {
                if (text.getInvoiceTypes().contains(invoice.invoice_type) // if notes is relevant for invoice type it is posible to be add a nete
                        && (ignorePaymentType || checkPaymentTypes(invoice.getPaymentTypes(), text.getPaymentTypes())) // check if paymentType is setup for insert
                        && checkCanceled(invoice.is_canceled, text.getCanceled())) { //check on canceled
                    if (text.getShowAsNote()) { //insert a text
                        note.append(delimiter);
                        delimiter = "\n";
                        note.append(text.text);
                    }
                }
            } catch (PantheonError e) {
                Log.error(LOG, "error parsing data from printtext");
            }
        }
        String noteString = note.toString();
        // An empty builder, meaning nothing matched, returns null rather than an empty string.
        if (!TextUtils.isEmpty(noteString))  return noteString;
        else return null;
    }
    /**This method make comparison between payment types requered for text to be inserted when note is created and
     * payment types on invoice.
     * @param invoicePaymentTypes are from invoice
     * @param textPaymentTypes are from printTex
     * @return true only if match one
     */
    private static boolean checkPaymentTypes(ArrayList<InvoicePaymentType> invoicePaymentTypes, ArrayList<PaymentType> textPaymentTypes){
        // Returns true at the first invoice payment whose PaymentType is in the text's list,
        // relying on PaymentType's contains/equals. No payments means false.
        for (InvoicePaymentType invoicePaymentType : invoicePaymentTypes) {
            long paymentTypeId = invoicePaymentType.payment_type_id;
            PaymentType paymentType = PaymentType.get(paymentTypeId);
            if (textPaymentTypes.contains(paymentType)) return true;
        }
        return false;
    }
    /**This method checks if canceled value is true and if printText canceled requirements is match this invoice.
     * @param invoiceIsCanceled is property from invoice
     * @param textIsCanceled comes from printText
     * @return true only if match one.
     */
    private static boolean checkCanceled(boolean invoiceIsCanceled, byte textIsCanceled){
        // Codes: 1 matches only canceled invoices, 2 only non-canceled ones, and 3 both. Any other
        // value never matches, so the text is skipped.
        return (textIsCanceled == 1 && invoiceIsCanceled) || (textIsCanceled == 2 && !invoiceIsCanceled) || (textIsCanceled == 3);
    }

    /**
     * Returns the current time, unless the journal began in another calendar year. In that case it
     * returns 23:59:59 on 31 December of the start year, keeping the current time's milliseconds.
     * A journal opened late in one year and closed after New Year is therefore dated to its start
     * year's last second.
     */
    private static Date getJournalEndDate(Date startJournalDate){
        Calendar cal = Calendar.getInstance();
        Date endJournalDate = new Date();
        cal.setTime(startJournalDate);
        int startYear = cal.get(Calendar.YEAR);
        cal.setTime(endJournalDate);
        int thisYear = cal.get(Calendar.YEAR);
        if(startYear != thisYear){
            Log.debug("Billing", "journal start year (" +  String.valueOf(startYear) + ") different from end year (" + String.valueOf(thisYear) + ")");
            cal.set(startYear, 11, 31, 23, 59, 59); // make now a end of the year of start
            endJournalDate = cal.getTime(); //end of the year of start

        }
        return endJournalDate;
    }
}
