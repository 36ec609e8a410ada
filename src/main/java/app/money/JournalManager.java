/*
 * Coordinates the cash-register journal lifecycle and the creation of billing documents. Journals
 * (CashRegister rows) are opened with a starting amount and closed with revenue totals computed in
 * SQL. Both steps run inside a DbSession transaction that is marked successful only when every
 * step finishes. Invoices and orders are created with fresh uids, the session user, the warehouse
 * and the VAT flag from AppSettings. Several checks compare the device clock against the business
 * year, the last paid invoice and the journal start to refuse invalid dates, and year-end handling
 * rolls the business year forward on opening and clamps cross-year journal end times.
 */
package app.money;

import eu.ralsaren.pantheonra.enums.DocTypeType;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.Shift;
import app.model.CashDeposit;
import app.model.CashRegister;
import app.model.DocType;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.Order;
import app.model.Partner;
import app.model.PaymentType;
import app.model.PrintTextEntity;

import app.enums.Country;
import eu.ralsaren.pantheonra.enums.OrderType;

import app.config.AppSettings;
import app.mode.SessionManager;
import error.AppException;
import eu.ralsaren.pantheonra.util.Format;

import db.DbQuery;
import db.DbSession;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class JournalManager {
    /**
     * Checks a local-time window strictly after 31 December 23:59:00 and before 1 January 00:00:00
     * of the next year; months are zero-based, so 11 is December. At 23:59:30 on the last day this
     * returns false; once 1 January arrives the current year has advanced, so the window lies a
     * year ahead.
     */
    protected static boolean isNotAlmostMidnight() {
        final Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);

        GregorianCalendar almostMidnightEven = new GregorianCalendar(year, 11, 31, 23, 59, 0);
        GregorianCalendar almostMidnightOdd = new GregorianCalendar(year + 1, 0, 1, 0, 0, 0);

        boolean almostMidnight = calendar.after(almostMidnightEven) && calendar.before(almostMidnightOdd);

        if (almostMidnight) Log.warn("Billing", "Almost midnight! Prevent new journal!");
        return !almostMidnight;
    }

    /**
     * True only when the clock year exceeds the stored business year; a clock behind the stored
     * year returns false.
     */
    protected static boolean isNewYearDue() {
        final Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int settingsYear = AppSettings.getBusinessYear();

        return year > settingsYear;
    }

    /**
     * Retries until no other row holds the uid. A match on the invoice's own rowId counts as free,
     * while an unsaved invoice with a null rowId collides with any match.
     */
    public static void ensureUniqueInvoiceUid(Invoice2 invoice) {
        int attempts = 0;
        Entity existing = invoice.get(invoice.invoiceUid);

        while (existing != null && (invoice.rowId == null || !existing.rowId.equals(invoice.rowId))) {
            invoice.invoiceUid = Format.getNewUid();
            existing = invoice.get(invoice.invoiceUid);
            // The count rises after each regeneration and the limit check follows the lookup, so
            // the eleventh regeneration throws whatever its lookup found.
            attempts++;
            if (attempts > 10) {
                throw new IllegalStateException("Failed to generate unique invoice_uid after 10 attempts.");
            }
        }
    }

    /**
     * Delivery date defaults to the invoice date; payment date defaults to it and is raised to it
     * when earlier. Needs invoiceDate set whenever paymentDate is non-null, since Date.before
     * rejects null.
     */
    public static void updateInvoiceDates(Invoice2 invoice) {
        if (invoice.deliveryDate == null)
            invoice.deliveryDate = invoice.invoiceDate;
        if (invoice.paymentDate == null || invoice.paymentDate.before(invoice.invoiceDate))
            invoice.paymentDate = invoice.invoiceDate;
    }

    public static void stampInvoiceDate(Invoice2 invoice) {
        // Must precede updateInvoiceDates, which derives both other dates from invoiceDate.
        invoice.invoiceDate = new Date();
        updateInvoiceDates(invoice);
    }

    /**
     * INVOICE and VKR share IZLAZNI_POS, and INCOMING_INVOICE and INCOMING_RETURN share ULAZNI;
     * any type without a case, TRAINING among them, returns null.
     */
    public static DocType getDocumentType(InvoiceType type) {
        DocType entity = null;
        switch (type) {
            case INVOICE:
                entity = DocType.findByType(DocTypeType.IZLAZNI_POS);
                break;
            case ISSUE_SLIP:
                entity = DocType.findByType(DocTypeType.INTERNA_IZDATNICA);
                break;
            case INCOMING_INVOICE:
                entity = DocType.findByType(DocTypeType.ULAZNI);
                break;
            case INTERNAL:
                entity = DocType.findByType(DocTypeType.IZDATNICA);
                break;
            case CASH_RECEIPT:
                entity = DocType.findByType(DocTypeType.PRIJEM);
                break;
            case INCOMING_RETURN:
                entity = DocType.findByType(DocTypeType.ULAZNI);
                break;
            case VKR:
                entity = DocType.findByType(DocTypeType.IZLAZNI_POS);
                break;
        }
        return entity;
    }

    /**
     * A journal that started in a different calendar year than now ends at 23:59:59 on 31 December
     * of its start year; otherwise it ends now. Milliseconds carry over from the current time,
     * since set does not clear them.
     */
    private static Date getJournalEndDate(Date journalStart) {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date();

        calendar.setTime(journalStart);
        int sy = calendar.get(Calendar.YEAR);
        calendar.setTime(currentDate);
        int ey = calendar.get(Calendar.YEAR);

        if (sy != ey) {
            Log.debug("Billing", "journal start year (" + String.valueOf(sy) + ") different from end year (" + String.valueOf(ey) + ")");
            calendar.set(sy, 11, 31, 23, 59, 59);
            return calendar.getTime();
        }
        return currentDate;
    }

    /**
     * Delegates entirely to InvoiceStorno.stornoInvoice and returns its result unchanged.
     */
    public static long computeJournalTotal(long journalId) throws AppException {
        return InvoiceStorno.stornoInvoice(journalId);
    }

    public static void closeAllJournalsAndCommit(Money cashLeftInRegister) throws AppException {
        Log.debug("Billing", "closeAllJournalsAndCommit start cashLeftInRegister=" + cashLeftInRegister);

        // One transaction covers all open journals. markTransactionSuccessful is reached only
        // after every journal is saved, so any exception leaves it unmarked when endTransaction2
        // runs in finally.
        DbSession.beginTransaction2();
        try {
            final List<CashRegister> journals = CashRegister.findAllOpen();

            for (CashRegister journal : journals) {
                String[] queryParameters = {Long.toString(journal.rowId)};

                // Revenue sums total_amount_with_tax over this journal's rows with invoice_type
                // 'I'; SUM over no rows gives null, which is mapped to zero below.
                final Money totalAmount = DbQuery.queryEntity(
                        "SELECT sum(i.total_amount_with_tax) " +
                                " FROM tRA_Move i" +
                                " WHERE invoice_type='I' AND i.journal_id=? ", queryParameters);
                journal.totalRevenue = totalAmount == null ? new Money(0) : totalAmount;

                // Cash revenue counts only payments whose type has payment_method 'G', net of
                // return_amount, with a null return treated as 0; for example, 50 paid and 10
                // returned adds 40.
                final Money cashRevenue = DbQuery.queryEntity(
                        "SELECT SUM(ipt.amount - coalesce (ipt.return_amount, 0)) " +
                                "  FROM tRA_Move i " +
                                "  JOIN tRA_MoveCash ipt ON ipt.invoice_id=i.invoice_id " +
                                "  JOIN tRA_SetPayMet pt ON pt.payment_type_id=ipt.payment_type_id AND pt.payment_method='G'" +
                                " WHERE invoice_type='I'    AND i.journal_id=?", queryParameters);
                journal.cashRevenue = cashRevenue == null ? new Money(0) : cashRevenue;

                journal.endTime = getJournalEndDate(journal.startTime);
                // Rejects an end time earlier than the start, as happens when the device clock is
                // set before the journal start.
                if (journal.endTime.before(journal.startTime)) {
                    throw new AppException(R.string.error_invalid_local_date);
                }
                // Every open journal receives the same cashLeftInRegister amount.
                journal.cashLeft = cashLeftInRegister;

                journal.save();
            }
            DbSession.markTransactionSuccessful();
        } catch (RuntimeException ex) {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_commit);
        } finally {
            Log.debug("Billing", "closeAllJournalsAndCommit end");
            DbSession.endTransaction2();
            Log.debug("Billing", "closeAllJournalsAndCommit ended");
        }
    }

    public static void openJournalAndCommit(Shift shift, Money initialAmount) throws AppException {
        Log.debug("Billing", "openJournalAndCommit start shift=" + shift + ", initial_amount=" + initialAmount);

        // Zero is allowed; only a negative starting amount is rejected, before any state changes.
        if (initialAmount.lessThan(0))
            throw new AppException(R.string.error_invalid_initial_amount);

        if (!isNotAlmostMidnight())
            throw new AppException(R.string.error_almost_midnight);

        // The business year is advanced before the transaction begins and outside it, so the
        // journal is created after the new year is set.
        if (isNewYearDue()) {
            int newYear = Calendar.getInstance().get(Calendar.YEAR);

            Log.info("Billing", "openJournalAndCommit DETECTED NEW YEAR! Automatically setting year to " + newYear);

            AppSettings.setBusinessYear(newYear, true);
            CrashReporter.reportMessage("setBusinessYear " + newYear);
        }

        DbSession.beginTransaction2();
        try {
            DocType documentType = DocType.findByType(DocTypeType.PRIJEM);

            CashRegister cashRegister = new CashRegister();
            cashRegister.uid = Format.getNewUid();
            cashRegister.shift = shift;
            cashRegister.startTime = new Date();
            cashRegister.initialAmount = initialAmount;
            cashRegister.cashLeft = Money.ZERO;
            // Without a PRIJEM document type the journal is saved with neither doc type field set.
            if (documentType != null) {
                cashRegister.docTypeId = documentType.rowId;
                cashRegister.docType = documentType.docType;
            }
            // Called after any business-year rollover above.
            cashRegister.journalNum = JournalNumber.forCurrentYear().getNumber();
            cashRegister.key = "";
            cashRegister.save();
            DbSession.markTransactionSuccessful();
        } catch (RuntimeException ex) {
            CrashReporter.reportException(ex);
            throw new AppException(R.string.error_commit);
        } finally {
            Log.debug("Billing", "openJournalAndCommit end");
            DbSession.endTransaction2();
            Log.debug("Billing", "openJournalAndCommit ended");
        }
    }

    /**
     * Joins, one per line with no leading newline, the texts of all print-text entries shown as
     * notes that match the invoice type and canceled state. When amount is true the payment-type
     * filter is skipped; otherwise at least one invoice payment must have a listed type. Returns
     * null rather than an empty string, and an entry that raises AppException is logged and
     * skipped.
     */
    protected static String buildPrintText(Invoice2 invoice, boolean amount) {
        StringBuilder builder = new StringBuilder();
        String delimiter = "";

        List<PrintTextEntity> printTexts = PrintTextEntity.findAll();
        for (PrintTextEntity printTextEntity : printTexts) {
            try {
                if (printTextEntity.getInvoiceTypes().contains(invoice.invoiceType)
                        && (amount || hasMatchingItem(invoice.getPayments(), printTextEntity.getPaymentTypes()))
                        && isPaymentCompatible(invoice.canceled, printTextEntity.getCanceled())
                        && printTextEntity.isShowAsNote()) {
                    builder.append(delimiter);
                    delimiter = "\n";
                    builder.append(printTextEntity.text);
                }
            } catch (AppException ex) {
                Log.error("Billing", "error parsing data from printtext");
            }
        }

        String text = builder.toString();
        return !TextUtils.isEmpty(text) ? text : null;
    }

    /**
     * Only Montenegro is checked: it passes when CashDeposit.findNextInitial finds nothing, and
     * other countries always pass.
     */
    public static boolean isJournalCheckPassed() {
        if (AppSettings.getCountry() == Country.MONTENEGRO) {
            return CashDeposit.findNextInitial() == null;
        }
        return true;
    }

    /**
     * Fails before building anything when no warehouse partner exists.
     */
    public static Order createOrder(OrderType orderType) throws AppException {
        if (Partner.findWarehouse() == null) {
            throw new AppException(R.string.orders_no_warehouse);
        }

        Order order = new Order();
        order.orderUid = Format.getNewUid();
        order.orderType = orderType;
        order.orderUts = new Date();
        order.warehouseId = Partner.getWarehousePartnerId();
        order.userId = SessionManager.getCurrentUser().rowId;
        // Clerk is copied from the logged-in user before the operator override below, so an
        // operator changes userId but not clerkId.
        order.clerkId = order.userId;
        order.isInPdv = AppSettings.isCompanyVat();
        order.companyUnitId = AppSettings.getCompanyUnit().rowId;
        order.deviceId = AppSettings.getPosDevice().rowId;

        Entity orderDate = DocType.findByType(DocTypeType.ORDER);
        if (orderDate != null) {
            order.docTypeId = orderDate.rowId;
        }

        order.assignCustomerKey();

        if (SessionManager.getOperator() != null) {
            order.userId = SessionManager.getOperator().rowId;
        }

        return order;
    }

    /**
     * Beyond the null or zero-epoch check, this looks at the current clock, not the invoice date.
     * It fails when now falls before the day of the last paid invoice, or when the clock year
     * differs from the business year.
     */
    public static boolean isInvoiceDateAllowed(Invoice2 invoice) {
        if (invoice.invoiceDate == null || invoice.invoiceDate.getTime() == 0) {
            return false;
        }

        Date now = new Date();
        Invoice2 lastInvoice = Invoice2.findLastPaid();
        if (lastInvoice != null) {
            if (isBeforeStartOfDay(now, lastInvoice.invoiceDate)) {
                Log.warn("Billing", String.format(Locale.US,
                        "System date is before last invoice date (%s and %s)!",
                        Format.localDate(now), Format.localDate(lastInvoice.invoiceDate)));
                return false;
            }
        }

        int businessYear = AppSettings.getBusinessYear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        int newYear = calendar.get(Calendar.YEAR);
        if (businessYear != newYear) {
            Log.warn("Billing", String.format(Locale.US,
                    "Business year and system year are not the same (%d and %d)! Prevent invoice!",
                    businessYear, newYear));
            return false;
        }

        return true;
    }

    /**
     * Expects the invoice's journal to exist, and fails when the invoice date falls on an earlier
     * day than the journal start.
     */
    public static boolean isInvoiceDateValid(Invoice2 invoice) {
        if (invoice.invoiceDate == null || invoice.invoiceDate.getTime() == 0) {
            return false;
        }

        CashRegister journal = CashRegister.findById(invoice.journalId);
        if (isBeforeStartOfDay(invoice.invoiceDate, journal.startTime)) {
            Log.warn("Billing", String.format(Locale.US,
                    "Invoice date is before journal start date (%s and %s)!",
                    Format.localDate(invoice.invoiceDate), Format.localDate(journal.startTime)));
            return false;
        }

        return true;
    }

    /**
     * Works like isInvoiceDateValid but compares the current clock with the journal start; the
     * invoice date is only checked for being set.
     */
    public static boolean isSystemDateValidForJournal(Invoice2 invoice) {
        if (invoice.invoiceDate == null || invoice.invoiceDate.getTime() == 0) {
            return false;
        }

        CashRegister journal = CashRegister.findById(invoice.journalId);
        Date now = new Date();
        if (isBeforeStartOfDay(now, journal.startTime)) {
            Log.warn("Billing", String.format(Locale.US,
                    "System date is before journal start date (%s and %s)!",
                    Format.localDate(now), Format.localDate(journal.startTime)));
            return false;
        }

        return true;
    }

    /**
     * Compares against 00:00:01 of the reference day, keeping the reference's milliseconds. With a
     * reference at 14:30, a date at 09:00 the same day is not before it, while any time on the
     * previous day is.
     */
    private static boolean isBeforeStartOfDay(Date date, Date reference) {
        Calendar refDay = Calendar.getInstance();
        refDay.setTime(reference);
        refDay.set(Calendar.HOUR_OF_DAY, 0);
        refDay.set(Calendar.MINUTE, 0);
        refDay.set(Calendar.SECOND, 1);
        return date.before(refDay.getTime());
    }

    /**
     * printTextCanceled 1 matches canceled invoices, 2 matches non-canceled ones and 3 matches
     * either; any other value never matches.
     */
    private static boolean isPaymentCompatible(boolean canceled, byte printTextCanceled) {
        return printTextCanceled == 1 && canceled
                || printTextCanceled == 2 && !canceled
                || printTextCanceled == 3;
    }

    /**
     * Stops at the first payment whose looked-up type is in the list; no payments gives false.
     */
    private static boolean hasMatchingItem(ArrayList<InvoicePayment> items, ArrayList<PaymentType> paymentTypes) {
        for (InvoicePayment payment : items) {
            if (paymentTypes.contains(PaymentType.findById(payment.paymentTypeId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * INVOICE and CASH_RECEIPT require an open journal and attach to it; other types can be
     * created without one.
     */
    public static Invoice2 createInvoice(InvoiceType invoiceType) throws AppException {
        Entity cashRegister = CashRegister.findOpen();
        if ((invoiceType == InvoiceType.INVOICE || invoiceType == InvoiceType.CASH_RECEIPT) && cashRegister == null) {
            throw new AppException(R.string.error_journal_not_closed);
        }

        Invoice2 invoice = new Invoice2();
        invoice.invoiceUid = Format.getNewUid();
        // Only these countries look up existing rows for uid collisions; elsewhere the fresh uid
        // is used as generated.
        if (AppSettings.getCountry() == Country.MONTENEGRO || AppSettings.getCountry() == Country.SLOVENIA) {
            ensureUniqueInvoiceUid(invoice);
        }
        invoice.invoiceType = invoiceType;
        invoice.invoiceDate = new Date();
        invoice.warehouseId = Partner.getWarehousePartnerId();
        invoice.userId = SessionManager.getCurrentUser().rowId;
        invoice.inPdv = AppSettings.isCompanyVat();

        // Serbian training mode replaces the stored type, but the branches below test the
        // requested invoiceType, so a training invoice still gets the INVOICE journal, note and
        // document type.
        if (AppSettings.getCountry() == Country.SERBIA && AppSettings.isFiskalTraining()) {
            invoice.invoiceType = InvoiceType.TRAINING;
        }

        if (invoiceType == InvoiceType.INVOICE) {
            invoice.journalId = cashRegister.rowId;
            // Both dates stay null here; updateInvoiceDates fills null dates from invoiceDate.
            invoice.deliveryDate = null;
            invoice.paymentDate = null;
            invoice.printed = false;
            if (SessionManager.getOperator() != null) {
                invoice.userId = SessionManager.getOperator().rowId;
            }

            // Called with amount true, so print texts are chosen without the payment-type filter.
            invoice.note = JournalManager.buildPrintText(invoice, true);
        } else if (invoiceType == InvoiceType.INCOMING_INVOICE || invoiceType == InvoiceType.INCOMING_RETURN) {
            invoice.deliveryDate = invoice.invoiceDate;
        } else if (invoiceType == InvoiceType.CASH_RECEIPT) {
            invoice.journalId = cashRegister.rowId;
        }

        if (getDocumentType(invoiceType) != null) {
            invoice.anDocTypeId = getDocumentType(invoiceType).rowId;
        }

        return invoice;
    }

    /**
     * Copies only the type and items: through createInvoice, the copy gets a new uid, the current
     * date and the current session user. It is saved first so its rowId exists for the items, each
     * item gets a fresh uid, and the billing strategy is then told the document changed.
     */
    public static Invoice2 copyInvoice(Invoice2 invoice) throws AppException {
        Invoice2 invoiceCopy = createInvoice(invoice.invoiceType);
        invoiceCopy.save();

        final List<InvoiceItem> items = invoice.getItems();
        for (InvoiceItem invoiceItem : items) {
            InvoiceItem item = new InvoiceItem(invoiceItem);
            item.uid = Format.getNewUid();
            item.invoiceId = invoiceCopy.rowId;
            item.save();
        }

        final InvoiceHandler billingStrategy = BillingFactory.createBillingStrategy();
        billingStrategy.onDocumentChanged(invoiceCopy, true);

        return invoiceCopy;
    }
}
