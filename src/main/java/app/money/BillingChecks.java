/*
 * Static billing helpers for a cash register. Date guards compare the current time or an invoice
 * date against the invoice's journal start, the last paid invoice and the configured business
 * year. Most of these guards log a warning and return false instead of throwing. Factories fill
 * invoices, receipts and orders from settings and the logged-in user. openJournal and
 * closeAllJournals run their database work between beginTransaction2 and endTransaction2, and mark
 * the transaction successful only after every step completes. buildPrintText assembles note text
 * from stored print texts. Refusals from the document and journal methods arrive as a
 * BillingException carrying a string resource id.
 */
package app.money;

import android.text.TextUtils;

import db.DbQuery;
import db.DbSession;
import app.entity.CashDeposit;
import app.entity.CashJournal;
import app.entity.DocTypeEntity;
import app.entity.Entity;
import app.model.Invoice2;
import app.entity.InvoicePayment;
import app.entity.MoveItemEntity;
import app.entity.Order;
import app.entity.PartnerEntity;
import app.entity.PaymentType;
import app.entity.PrintText;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import app.enums.DocumentType;
import eu.ralsaren.pantheonra.enums.OrderType;
import app.enums.Sequence;
import app.settings.AppSettings;
import app.util.FormatUtil;
import error.AppException;
import license.LoginManager;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BillingChecks {

    /**
     * Compares against 00:00:01 on the reference date's day in the default time zone, not against
     * the reference instant itself. With a reference of 14:30, any check time from 00:00:01 that
     * day onward counts as not before, and 00:00:00 counts as before. Milliseconds are not reset,
     * so they carry over from the reference.
     */
    private static boolean isBeforeStartOfDay(Date checkDate, Date referenceDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        return checkDate.before(calendar.getTime());
    }

    /**
     * Returns false for a missing or zero-epoch invoice date without consulting the journal.
     * Otherwise it returns true unless the current time falls before the start of the journal's
     * start day. The journal found by journalId has its startDate read without a null check.
     */
    public static boolean isSystemDateAfterJournalStart(Invoice2 invoice) {
        if(invoice.invoiceDate != null && invoice.invoiceDate.getTime() != 0L) {
            CashJournal journal = CashJournal.findById(invoice.journalId);
            Date systemDate = new Date();
            if(isBeforeStartOfDay(systemDate, journal.startDate)) {
                Log.warn("Billing", String.format(Locale.US, "System date is before journal start date (%s and %s)!", new Object[]{FormatUtil.formatDateLong(systemDate), FormatUtil.formatDateLong(journal.startDate)}));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same guard as isSystemDateAfterJournalStart, but it tests the invoice's own date instead of
     * the current time.
     */
    public static boolean isInvoiceDateAfterJournalStart(Invoice2 invoice) {
        if(invoice.invoiceDate != null && invoice.invoiceDate.getTime() != 0L) {
            CashJournal journal = CashJournal.findById(invoice.journalId);
            if(isBeforeStartOfDay(invoice.invoiceDate, journal.startDate)) {
                Log.warn("Billing", String.format(Locale.US, "Invoice date is before journal start date (%s and %s)!", new Object[]{FormatUtil.formatDateLong(invoice.invoiceDate), FormatUtil.formatDateLong(journal.startDate)}));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the invoice date only for presence; both real tests use the current time. First, the
     * current time must not fall before the day of the last paid invoice, and this test is skipped
     * when no paid invoice exists. Second, the calendar year must equal the business year.
     */
    public static boolean isInvoiceDateValid(Invoice2 invoice) {
        if(invoice.invoiceDate != null && invoice.invoiceDate.getTime() != 0L) {
            Date systemDate = new Date();
            Invoice2 lastInvoice = Invoice2.findLastPaid();
            if(lastInvoice != null && isBeforeStartOfDay(systemDate, lastInvoice.invoiceDate)) {
                Log.warn("Billing", String.format(Locale.US, "System date is before last invoice date (%s and %s)!", new Object[]{FormatUtil.formatDateLong(systemDate), FormatUtil.formatDateLong(lastInvoice.invoiceDate)}));
                return false;
            }
            int appYear = AppSettings.getBusinessYear();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(systemDate);
            int systemYear = calendar.get(Calendar.YEAR);
            // With business year Y and a device clock in Y+1, invoicing is refused until the
            // business year moves. openJournal moves it when isNewYear is true.
            if(appYear != systemYear) {
                Log.warn("Billing", String.format(Locale.US, "Business year and system year are not the same (%d and %d)! Prevent invoice!", new Object[]{Integer.valueOf(appYear), Integer.valueOf(systemYear)}));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * yearEnd is 31 December 23:59:00 of the current year, since Calendar months count from 0. The
     * method returns false only when the time is strictly after that, in the last minute of the
     * year. Exactly 23:59:00 still returns true.
     */
    protected static boolean isNotNearYearEnd() {
        Calendar current = Calendar.getInstance();
        int currentYear = current.get(Calendar.YEAR);
        GregorianCalendar yearEnd = new GregorianCalendar(currentYear, 11, 31, 23, 59);
        GregorianCalendar newYearStart = new GregorianCalendar(currentYear + 1, 0, 1, 0, 0);
        if(current.after(yearEnd) && current.before(newYearStart)) {
            Log.warn("Billing", "Almost midnight! Prevent new journal!");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true at the first payment whose type, looked up by id, is in paymentTypes. An empty
     * payment list gives false. The contains test relies on PaymentType equality.
     */
    private static boolean anyItemInList(ArrayList<InvoicePayment> payments, ArrayList<PaymentType> paymentTypes) {
        for(InvoicePayment payment:payments){
			if(paymentTypes.contains(PaymentType.findById(payment.paymentTypeId))) {
				return true;
			}
		}
		return false;
    }

    /**
     * For each open journal, revenue is the summed total with tax of its 'I' moves. Cash revenue
     * is the amount minus any returned amount, over payments whose method is 'G'. The loop also
     * stamps the end time, stores closingBalance as cash left in the register, and resets the sync
     * status.
     */
    public static void closeAllJournals(Money closingBalance) throws BillingException {
        Log.debug("Billing", "closeAllJournalsAndCommit start cashLeftInRegister=" + closingBalance);
        DbSession.beginTransaction2();
        try {
            for (CashJournal journal : CashJournal.findAllOpen()) {
				String journalIdArg[] = new String[]{Long.toString(journal.entityId)};
                Money revenue = DbQuery.queryEntity("SELECT sum(i.total_amount_with_tax) " + " FROM tRA_Move i" + " WHERE invoice_type='I' AND i.journal_id=? ", journalIdArg);
                // SUM over no matching rows yields null, which is stored as zero.
                if(revenue == null) {
                    revenue = new Money(0);
                }
                journal.totalRevenue = revenue;
                Money cashSale = DbQuery.queryEntity("SELECT SUM(ipt.amount - coalesce (ipt.return_amount, 0))  " + " FROM tRA_Move i  " + " JOIN tRA_MoveCash ipt ON ipt.invoice_id=i.invoice_id  " + " JOIN tRA_SetPayMet pt ON pt.payment_type_id=ipt.payment_type_id AND pt.payment_method='G' WHERE invoice_type='I'   " + " AND i.journal_id=?", journalIdArg);
                if(cashSale == null) {
                    cashSale = new Money(0);
                }
                journal.cashRevenue = cashSale;
                Date endDate = getJournalEndTime(journal.startDate);
                journal.endDate = endDate;
                // This happens only when the clock reads earlier than the journal start within the
                // same year. In every other case getJournalEndTime returns now or a year end that
                // is not earlier than the start. The throw skips markTransactionSuccessful.
                if(endDate.before(journal.startDate)) {
                    throw new BillingException(R.string.error_journal_end_time);
                }
                journal.cashLeftInRegister = closingBalance;
                journal.resetSyncStatus();
            }

            DbSession.markTransactionSuccessful();
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new BillingException(R.string.error_journal_open);
        } finally {
            Log.debug("Billing", "closeAllJournalsAndCommit end");
            DbSession.endTransaction2();
            Log.debug("Billing", "closeAllJournalsAndCommit ended");
        }

    }

    /**
     * Creates and saves a fresh document of the same type through createDocument, so it gets a new
     * uid, the current date and the open journal; no other header field is copied. Each item is
     * duplicated with a new uid, attached to the copy's rowId, which is read after save(), and has
     * its sync status refreshed. The calculator chosen by settings then sets the storno flag on
     * the copy.
     */
    public static Invoice2 copyInvoice(Invoice2 invoice) throws BillingException {
        Invoice2 copiedDocument = createDocument(invoice.invoiceType);
        copiedDocument.save();
        for (MoveItemEntity item : invoice.getItems()) {
            MoveItemEntity newItem = new MoveItemEntity(item);
            newItem.uid = FormatUtil.newUid();
            newItem.invoiceId = copiedDocument.rowId;
            newItem.refreshSyncStatus();
        }

        StornoOperations calculator = PolicyFactory.createCalculator();
        calculator.setStornoFlag(copiedDocument, true);
        return copiedDocument;
    }

    /**
     * An invoice or cash receipt needs an open journal. In Serbian fiscal training the stored type becomes
     * TRAINING, but the switch and the document-type lookup still use the requested type.
     */
    public static Invoice2 createDocument(InvoiceType type) throws BillingException {
        Entity cashJournal = CashJournal.findOpen();
        // Other types, such as incoming invoices, need no open journal, so cashJournal may be
        // null. It is dereferenced only in the CASH_RECEIPT and INVOICE branches, which this check
        // covers.
        if((type == InvoiceType.INVOICE || type == InvoiceType.CASH_RECEIPT) && cashJournal == null) {
            throw new BillingException(R.string.toast_open_register_first);
        } else {
            Invoice2 invoice = new Invoice2();
            invoice.invoiceUid = FormatUtil.newUid();
            invoice.invoiceType = type;
            invoice.invoiceDate = new Date();
            invoice.warehouseId = PartnerEntity.findFirstWarehouseId();
            // Starts as the restored user. The INVOICE branch replaces it with the current user
            // when someone is logged in.
            invoice.userId = LoginManager.getOrRestoreUser().entityId;
            invoice.inPdv = AppSettings.isCompanyVat();
            if(AppSettings.getCountry()==Country.SERBIA && AppSettings.isFiscalTraining()) {
                invoice.invoiceType = InvoiceType.TRAINING;
            }

            switch(type) {
            case INCOMING_INVOICE:
            case INCOMING_RETURN:
                invoice.deliveryDate = invoice.invoiceDate;
                break;
            case CASH_RECEIPT:
                invoice.journalId = cashJournal.entityId;
                break;
            case INVOICE:
                invoice.journalId = cashJournal.entityId;
                invoice.deliveryDate = null;
                invoice.paymentDate = null;
                invoice.printed = false;
                if(LoginManager.getCurrentUser()!=null) {
                    invoice.userId = LoginManager.getCurrentUser().entityId;
                }

                // Runs after the training switch, so under Serbian fiscal training the
                // invoice-type filter in buildPrintText sees TRAINING. With includeAllPaymentTypes
                // true, payments are never read. INVOICE then falls into default, which only
                // breaks.
                invoice.note = buildPrintText(invoice, true);
			default:
                break;
            }

            // Types with no mapping get null here, and anDocTypeId keeps its default.
            if(getDefaultDocumentType(type)!=null) {
                invoice.anDocTypeId = getDefaultDocumentType(type).entityId;
            }
			return invoice;
        }
    }

    /**
     * Refuses to create an order when no warehouse exists. createFiscalDocument runs while userId
     * still holds the restored user. userId is switched to the current login only afterwards, and
     * clerkId keeps the restored user in every case.
     */
    public static Order createOrder(OrderType orderType) throws BillingException {
        if(PartnerEntity.findFirstWarehouse()==null) {
            throw new BillingException(R.string.error_missing_warehouse);
        } else {
            Order order = new Order();
            order.uid = FormatUtil.newUid();
            order.orderType = orderType;
            order.orderTime = new Date();
            order.warehouseId = PartnerEntity.findFirstWarehouseId();
            order.clerkId = order.userId = LoginManager.getOrRestoreUser().entityId;
            order.inPdv = AppSettings.isCompanyVat();
            order.companyUnitId = AppSettings.getCompanyUnit().entityId;
            order.deviceId = AppSettings.getPosDevice().entityId;
            Entity docTypeEntity = DocTypeEntity.findByType(DocumentType.ORDER);
            if(docTypeEntity != null) {
                order.docTypeId = docTypeEntity.entityId;
            }
            order.createFiscalDocument();
            if(LoginManager.getCurrentUser()!=null) {
                order.userId = LoginManager.getCurrentUser().entityId;
            }

			return order;
        }
    }

    /**
     * Raises a missing or earlier delivery or payment date to the invoice date, and keeps later
     * dates. invoiceDate must be non-null, because Date.before(null) throws.
     */
    public static void adjustDates(Invoice2 invoice) {
        if(invoice.deliveryDate == null || invoice.deliveryDate.before(invoice.invoiceDate)) {
            invoice.deliveryDate = invoice.invoiceDate;
        }
        if(invoice.paymentDate == null || invoice.paymentDate.before(invoice.invoiceDate)) {
            invoice.paymentDate = invoice.invoiceDate;
        }
    }

    /**
     * INVOICE and VKR share one document type, and both incoming kinds map to ULAZNI. Any type
     * without a case, TRAINING included, gives null. A null argument throws in the switch.
     */
    public static DocTypeEntity getDefaultDocumentType(InvoiceType documentType) {
        DocTypeEntity docType;
        switch(documentType) {
        case CASH_RECEIPT:
            docType = DocTypeEntity.findByType(DocumentType.PRIJEM);
            break;
        case INVOICE:
        case VKR:
            docType = DocTypeEntity.findByType(DocumentType.IZLAZNI_POS);
            break;
        case INCOMING_INVOICE:
            docType = DocTypeEntity.findByType(DocumentType.ULAZNI);
            break;
        case INCOMING_RETURN:
            docType = DocTypeEntity.findByType(DocumentType.ULAZNI);
            break;
        case INTERNAL:
            docType = DocTypeEntity.findByType(DocumentType.IZDATNICA);
            break;
        case ISSUE_SLIP:
            docType = DocTypeEntity.findByType(DocumentType.INTERNA_IZDATNICA);
            break;
        default:
            docType = null;
        }
        return docType;
    }

    // A journal opened in a previous year is closed at the last second of that year.
    private static Date getJournalEndTime(Date startDate) {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = new Date();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(currentDate);
        int currentYear = calendar.get(Calendar.YEAR);
        if(startYear != currentYear) {
            Log.debug("Billing", "journal start year (" + String.valueOf(startYear) + ") different from end year (" + String.valueOf(currentYear) + ")");
            // Milliseconds from currentDate are kept. A journal started in year Y and closed in
            // Y+1 therefore ends at 31 December Y 23:59:59 plus under one second.
            calendar.set(startYear, 11, 31, 23, 59, 59);
            return calendar.getTime();
        } else {
            return currentDate;
        }
    }

    /**
     * Joins the text of each print text that lists the invoice's type, matches its canceled state,
     * and is shown as a note. Unless includeAllPaymentTypes is true, the print text must also
     * share a payment type with one of the invoice's payments. A print text whose data fails to
     * parse is logged and skipped. No match gives null, not an empty string.
     */
    protected static String buildPrintText(Invoice2 invoice, boolean includeAllPaymentTypes) {
        StringBuilder message = new StringBuilder();
        String separator = "";
        for (PrintText note : PrintText.findAll()) {
            try {
                if(note.getInvoiceTypes().contains(invoice.invoiceType) && (includeAllPaymentTypes || anyItemInList(invoice.getPayments(), note.getPaymentTypes())) && matchesPrintFlag(invoice.canceled, note.getCanceled()) && note.isShowAsNote()) {
                    // separator is empty before the first match, so the result has newlines only
                    // between texts.
                    message.append(separator);
                    separator = "\n";
                    message.append(note.text);
                }
            } catch (AppException e) {
                Log.error("Billing", "error parsing data from printtext");
            }
        }
        String result = message.toString();
        if(!TextUtils.isEmpty(result)) {
            return result;
        } else {
            return null;
        }
    }

    public static boolean isRegisterReady() {
        // Only Montenegro has a condition: the register is ready when CashDeposit.findLatestAfter
        // finds nothing. Every other country is always ready.
        return AppSettings.getCountry()==Country.MONTENEGRO ?CashDeposit.findLatestAfter()==null:true;
    }

    protected static boolean isNewYear() {
        Calendar calendar = Calendar.getInstance();
        // A clock behind the business year also gives false.
        return calendar.get(Calendar.YEAR) > AppSettings.getBusinessYear();
    }

    /**
     * Refuses a negative opening amount and the final minute of the year. It then creates a
     * journal started now, with the given shift and amount, zero cash left, the PRIJEM document
     * type when one exists, and a number from JournalNumber for the current year.
     */
    public static void openJournal(Sequence journalShift, Money initialAmount) throws BillingException {
        Log.debug("Billing", "openJournalAndCommit start shift=" + journalShift + ", initial_amount=" + initialAmount);
        if(initialAmount.lessThan(0)) {
            throw new BillingException(R.string.error_journal_open_amount);
        } else if(!isNotNearYearEnd()) {
            throw new BillingException(R.string.error_journal_open_new_year);
        } else {
            // Runs outside the transaction, so the new business year stays set even if creating
            // the journal fails. After it, isInvoiceDateValid's year test passes again.
            if(isNewYear()) {
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                Log.info("Billing", "openJournalAndCommit DETECTED NEW YEAR! Automatically setting year to " + currentYear);
                AppSettings.setBusinessYear(currentYear, true);
                CrashReporter.reportMessage("setBusinessYear " + currentYear);
            }

            DbSession.beginTransaction2();
            try {
                DocTypeEntity docTypeEntity = DocTypeEntity.findByType(DocumentType.PRIJEM);
                CashJournal journal = new CashJournal();
                journal.uid = FormatUtil.newUid();
                journal.shift = journalShift;
                journal.startDate = new Date();
                journal.initialAmount = initialAmount;
                journal.cashLeftInRegister = Money.ZERO;
                if(docTypeEntity!=null) {
                    journal.docTypeId = docTypeEntity.entityId;
                    journal.docType = docTypeEntity.docType;
                }

                journal.journalNum = JournalNumber.forCurrentYear().getNumber();
                journal.key = "";
                journal.resetSyncStatus();
                DbSession.markTransactionSuccessful();
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new BillingException(R.string.error_journal_open);
            } finally {
                Log.debug("Billing", "openJournalAndCommit end");
                DbSession.endTransaction2();
                Log.debug("Billing", "openJournalAndCommit ended");
            }

        }
    }

    /**
     * Sets the invoice date to now, then lifts delivery and payment dates so neither is earlier.
     */
    public static void refreshInvoiceDate(Invoice2 invoice) {
        invoice.invoiceDate = new Date();
        adjustDates(invoice);
    }

    public static long cancelInvoiceById(long invoiceId) throws BillingException {
		long stornoInvoice = InvoiceCanceller.stornoInvoice(invoiceId);
        return stornoInvoice;
    }

    // Flag 1: canceled invoices only, 2: non-canceled only, 3: both.
    private static boolean matchesPrintFlag(boolean invoiceCanceled, byte noteFlag) {
        // Any other flag value, 0 included, matches nothing.
        return noteFlag==1 && invoiceCanceled || noteFlag==2 && !invoiceCanceled || noteFlag==3;
    }
}
