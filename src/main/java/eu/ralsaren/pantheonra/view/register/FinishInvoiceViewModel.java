/*
 * Backs the invoice-finishing screen. The constructor loads the invoice, its vet insurance
 * deposit, the users that can be picked as operator and the payment-type buttons. refreshAll must
 * then run once to fill the activity. After that, each change (operator, partner subject,
 * discount, payment rows, deposit percent) is written to the invoice at once, and the totals are
 * redrawn through showDiscount, showTotalAmount and showRemaining. finish saves the form fields
 * and runs the field validations. proceedToFinish and performFinish then run the payment, licence,
 * stock, year and journal checks before the view is told to take payment.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.PrinterType;
import app.ui.adapter.PaymentTypeAdapter;
import app.money.BillingException;
import app.money.BillingFactory;
import app.money.InvoiceHandler;
import app.money.JournalManager;
import app.money.Money;
import app.money.WarehouseService;
import app.config.AppSettings;
import app.enums.Country;
import app.model.CashRegister;
import app.model.Currency2;
import app.model.Entity;
import app.model.Invoice2;
import app.model.InvoiceItem;
import app.model.InvoicePayment;
import app.model.MoveSubject;
import app.model.MoveVetInsurance;
import app.model.Partner;
import app.model.PaymentType;
import app.model.UserEntity;
import app.mode.LicenseManager;
import app.mode.SessionManager;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import eu.ralsaren.integrationlibrary.PaymentMethod;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.payment.PaymentService;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import emv.ProcessStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * ViewModel for FinishInvoiceActivity.
 * Holds the payment rows, discount and vet insurance deposit of the invoice
 * and runs the checks before the invoice is finished.
 */
class FinishInvoiceViewModel implements PaymentTypeAdapter.PaymentTypeListener {

    /**
     * Activity that receives every display call and supplies the form field values; it also serves
     * as the context for the user adapter, date formatting and string lookups.
     */
    private FinishInvoiceActivity view;

    /**
     * Invoice being finished, readable within the package; most methods dereference it without a
     * null check, and each mutator saves it with saveInTransaction right after changing it.
     */
    Invoice2 invoice;
    /**
     * Billing strategy that recomputes item and document amounts after a discount or deposit
     * change; getRemainingAmount creates a separate one on each call instead of using this field.
     */
    private InvoiceHandler invoiceProcessor = BillingFactory.createBillingStrategy();
    /**
     * Vet insurance deposit; non-null only when vet insurance is in use, and its insuranceAmount
     * is taken off the shown total and, for an account-type insurance payment, off the remaining
     * amount.
     */
    private MoveVetInsurance deposit;
    /**
     * Single-choice list adapter over invoiceTypes; its positions are what selectRow receives for
     * highlighting the operator.
     */
    private ArrayAdapter<UserEntity> adapter;
    /**
     * Users offered as operator: either just the current user or the users visible to the current
     * user, as chosen in the constructor.
     */
    private ArrayList<UserEntity> invoiceTypes = new ArrayList<UserEntity>();
    /**
     * Adapter for the payment-type buttons, holding the invoice's payment list; it is notified
     * after payment rows change so the button states follow.
     */
    private final PaymentTypeAdapter itemAdapter;
    /**
     * Payment whose amount the amount dialog edits; set by selectPaymentItem or setEditingItem and
     * consumed by applyItemAmount, which clears it after an update.
     */
    private InvoicePayment editingItem = null;
    /**
     * Printer type read once when the object is built; isDorvovanMode and performFinish compare
     * against it, while finish reads the setting again.
     */
    private PrinterType terminalType = AppSettings.getPrinterType();

    /**
     * Static flag shared by every instance; the Dorvovan checks need it together with the country
     * and the printer type.
     */
    public static boolean dorvovanEnabled = false;

    // === Constructor ===

    FinishInvoiceViewModel(long invoiceId, FinishInvoiceActivity view) {
        // findById may return null; the next step only replaces a missing invoice in Dorvovan
        // mode, and every later line assumes an invoice is present.
        invoice = Invoice2.findById(invoiceId);
        // The fallback to the newest invoice applies only when the lookup found nothing, since
        // isDorvovanMode needs invoice to be null. Field initializers have already set terminalType
        // at this point.
        if (isDorvovanMode() && invoice == null) {
            invoice = Invoice2.findAllNewestFirst();
        }
        JournalManager.stampInvoiceDate(invoice);

        this.view = view;

        // With vet insurance on, a stored deposit is reused or a new one built for the id. With it
        // off, any stored deposit is deleted and dropped, so it no longer reduces any total.
        if (AppSettings.isVetInsuranceUse()) {
            deposit = MoveVetInsurance.findByInvoiceId(invoiceId);
            if (deposit == null) {
                deposit = new MoveVetInsurance(invoiceId);
            }
        } else {
            deposit = MoveVetInsurance.findByInvoiceId(invoiceId);
            if (deposit != null) {
                deposit.deleteInTransaction();
                deposit = null;
            }
        }

        // When bills are closed with a PIN, only the current user is offered; otherwise the list
        // is replaced with the users visible to the current user's row id.
        if (AppSettings.isPinBillClose()) {
            invoiceTypes.add(SessionManager.getCurrentUser());
        } else {
            invoiceTypes = UserEntity.findVisibleUsers(
                SessionManager.getCurrentUser().rowId
            );
        }

        adapter = new ArrayAdapter<UserEntity>(
            view, android.R.layout.simple_list_item_single_choice, invoiceTypes
        );

        ArrayList<PaymentType> list = AppSettings.getActivePaymentTypes();
        String preferredType = AppSettings.getPreferredPaymentType();
        // When a preferred type is set and forced, the active list is cut down to that single
        // type, so only its button appears.
        if (TextUtils.isEmpty(preferredType) == false && AppSettings.isForcePaymentType()) {
            list.clear();
            list.add(PaymentType.findByCode(preferredType));
        }
        // Passing this as listener routes button checks and unchecks to onPaymentTypeSelected and
        // onPaymentTypeDeselected.
        itemAdapter = new PaymentTypeAdapter(
            view, R.layout.adapter_finish_invoice_buttons,
            list, invoice.getPayments(), this
        );
    }

    // === initialization ===

    void refreshAll() {
        // Fields are filled in this order: the operator first, because it may save userId, then
        // payment rows, which can create a payment, and then the amounts computed from them.
        // Listeners are set up last, after every field holds its value.
        initUserSelection();
        initPaymentRows();
        showDeposit();
        showDiscount();
        showTotalAmount();
        showRemaining();
        view.setupListeners();
    }

    /**
     * If the session has no operator, the first offered user becomes the operator. An invoice
     * without a user, or with a user not in the offered list, is given the operator through
     * setInvoiceType; otherwise its own user is only highlighted.
     */
    private void initUserSelection() {
        UserEntity operator = SessionManager.getOperator();
        if (operator == null && invoiceTypes.size() > 0) {
            operator = invoiceTypes.get(0);
            SessionManager.assignOperator(operator);
        }

        Long userId = invoice.userId;
        if (userId == null) {
            setInvoiceType(operator, false);
        } else {
            UserEntity invoiceUser = UserEntity.findById(userId);
            if (!invoiceTypes.contains(invoiceUser)) {
                setInvoiceType(operator, false);
            } else {
                int position = adapter.getPosition(invoiceUser);
                view.selectRow(invoiceUser != null ? invoiceUser.toString() : null, position);
            }
        }
    }

    /**
     * An invoice with no payments and no deposit gets one payment of the preferred type for the
     * whole remaining amount, if such a type is set. Otherwise the stored payments are shown as
     * rows, with the vet insurance type adjusted as below.
     */
    private void initPaymentRows() {
        if (invoice.getPayments().size() == 0 && deposit == null) {
            String preferredType = AppSettings.getPreferredPaymentType();
            if (!TextUtils.isEmpty(preferredType)) {
                onPaymentTypeSelected(PaymentType.findByCode(preferredType), null);
            }
            return;
        } else {
            // With an account-type insurance payment and no positive deposit amount, stored
            // payments are shown unchanged.
            if (isAccountPayment() && (deposit == null || deposit.insuranceAmount == null ||
                    !deposit.insuranceAmount.greaterThan(Money.ZERO))) {
                for (InvoicePayment p : invoice.getPayments()) {
                    view.addInvoiceRow(p, false);
                }
                return;
            }
            PaymentType pt = null;
            if (AppSettings.getVetInsurancePaymentType() != null) {
                pt = new PaymentType().get(AppSettings.getVetInsurancePaymentType());
            }
            for (InvoicePayment ip : invoice.getPayments()) {
                // A row of the insurance payment type shows only its part above the deposit, on a
                // copy, so the stored payment keeps its amount: payment 100 with deposit 30 shows
                // 70, and payment 30 with deposit 30 shows no row.
                if (deposit != null && PaymentType.findById(ip.paymentTypeId).equals(pt)) {
                    Money amount = ip.amount.subtract(deposit.insuranceAmount);
                    if (amount.greaterThan(Money.ZERO)) {
                        InvoicePayment newIp = new InvoicePayment(ip);
                        newIp.amount = amount;
                        view.addInvoiceRow(newIp, false);
                    }
                } else {
                    view.addInvoiceRow(ip, false);
                }
            }
        }
    }

    private void showDiscount() {
        // The discount is kept as a fraction and shown as a percentage: a factor of 0.15 times 100
        // gives 15, shown with a percent sign. No positive factor clears the field.
        if (invoice.discountFactor != null && invoice.discountFactor.greaterThan(Money.ZERO)) {
            view.showInvoiceNumber(invoice.discountFactor.multiply(Money.ONE_HUNDRED).roundToCents().toPlainString() + "%");
        } else {
            view.showInvoiceNumber(null);
        }
    }

    private void showTotalAmount() {
        // Shown total is the total with tax minus the deposit amount, e.g. 120 with a deposit of
        // 20 shows 100; a missing total shows zero and skips the deposit.
        Money total = invoice.totalAmountWithTax;
        if (total == null) {
            total = Money.ZERO;
        } else if (deposit != null) {
            total = total.subtract(deposit.insuranceAmount);
        }
        view.showAmount(Format.localCurrency(total));
    }

    void showRemaining() {
        // Overpayment is allowed here, so a negative result picks the overpayment label: a total
        // of 100 with 120 paid shows -20 under that label.
        Money remaining = getRemainingAmount(true);
        String amountText = Format.localCurrency(remaining) + Currency2.getCurrencySymbol();
        if (remaining.lessThan(0)) {
            view.showDates(getText(R.string.overpayment), amountText);
        } else {
            view.showDates(getText(R.string.remaining_amount), amountText);
        }
    }

    private void showDeposit() {
        // Nothing is shown without a deposit. With one, the invoice note appears in the deposit
        // panel because saveFormState reads the note back from that panel's field whenever a
        // deposit exists.
        if (deposit == null) {
            return;
        }
        view.showDescription(deposit.insuranceName);
        view.showSubtotal(deposit.insurancePolicyNumber);
        view.showNote(invoice.note);
        showDepositPercent();
    }

    private void showDepositPercent() {
        // The factor is a fraction shown as a percentage without trailing zeros, so 0.25 is shown
        // as 25; a factor that is not positive clears the field.
        if (deposit.insuranceFactor.greaterThan(Money.ZERO)) {
            view.showTotal(deposit.insuranceFactor.multiply(Money.ONE_HUNDRED).roundToCents().stripTrailingZeros().toPlainString());
        } else {
            view.showTotal(null);
        }
    }

    // === payment flow ===

    public boolean isDorvovanMode() {
        // Only true when no invoice was loaded, the static flag is on, the country is Montenegro
        // and the printer type captured at construction is DORVOVAN.
        return invoice == null && dorvovanEnabled == true &&
            AppSettings.getCountry() == Country.MONTENEGRO &&
            terminalType == PrinterType.DORVOVAN;
    }

    void setStartDate(Date value) {
        // Each date change is saved immediately rather than waiting for saveFormState.
        invoice.deliveryDate = value;
        invoice.saveInTransaction();
    }

    void setEndDate(Date value) {
        invoice.paymentDate = value;
        invoice.saveInTransaction();
    }

    void addPayment(PaymentMethod pm, Money remaining) {
        // Maps the integration library's payment method to the app's enum of the same name, one
        // case for each value handled; a value not listed leaves pp null.
        eu.ralsaren.pantheonra.enums.PaymentMethod pp = null;
        switch (pm) {
            case CASH:
                pp = eu.ralsaren.pantheonra.enums.PaymentMethod.CASH;
                break;
            case CARD:
                pp = eu.ralsaren.pantheonra.enums.PaymentMethod.CARD;
                break;
            case CHECK:
                pp = eu.ralsaren.pantheonra.enums.PaymentMethod.CHECK;
                break;
            case ACCOUNT:
                pp = eu.ralsaren.pantheonra.enums.PaymentMethod.ACCOUNT;
                break;
            case OTHER:
                pp = eu.ralsaren.pantheonra.enums.PaymentMethod.OTHER;
                break;
        }

        PaymentType payType = PaymentType.findByPaymentMethod(pp);
        // The amount is recomputed from the invoice without overpayment, so the new payment is
        // never negative; the row is shown with the flag set to true.
        remaining = getRemainingAmount(false);
        InvoicePayment ip = invoice.setPayment(payType, remaining, false);
        ip.saveInTransaction();
        view.addInvoiceRow(ip, true);
    }

    void performFinish(boolean printFiscal, boolean needToPay, String response) {
        // Checks run in a fixed order and each failure logs or shows its own message before
        // stopping; no invoice state is rolled back by a later failure.
        if (!canEdit()) {
            return;
        }
        // checkPaymentMethods can add or shorten payments and then returns false, so the user sees
        // the new rows and must confirm again.
        if (!checkPaymentMethods()) {
            Log.debug("FinishInvoiceViewModel", "payment method check not passed");
            return;
        }

        if (LicenseManager.canIssueInvoice() == false) {
            view.showMessageDialog(getText(R.string.warning),
                getText(R.string.licence_not_valid_warning),
                "licence_warning");
            return;
        }
        if (checkStorage() == false) {
            Log.debug("FinishInvoiceViewModel", "storage check not passed");
            return;
        }

        if (checkNewYear() == false) {
            view.showMessageDialog(getText(R.string.warning),
                getText(R.string.system_time_year_mismatch),
                "licence_warning");
            return;
        }

        // Shares its message with the new-year check, so the user sees the same text for either
        // date failure.
        if (isJournalDateValid() == false) {
            view.showMessageDialog(getText(R.string.warning),
                getText(R.string.system_time_year_mismatch),
                "licence_warning");
            return;
        }

        // With a main payment present in Slovenia without fiscal printing, the invoice is handed
        // to external payment instead of finishing here.
        if (needsExternalPayment(printFiscal) && needToPay) {
            view.payByInvoice(invoice, findMainPayment());
            return;
        }

        // A terminal response other than APPROVED stops a Dorvovan payment in Montenegro. A null
        // response counts as approved.
        if (isApproved(response) == false && AppSettings.getCountry() == Country.MONTENEGRO &&
                dorvovanEnabled == true && terminalType == PrinterType.DORVOVAN) {
            view.showMessageDialog(getText(R.string.payment_card), getText(R.string.transaction_declined), "transaction_declined");
            return;
        }
        // Reached only after every check above has passed.
        view.launchPayment(invoice);
    }

    boolean applyPartnerDiscount() {
        // Applies the partner margin only when the invoice has no discount yet. The partner comes
        // from the subject when there is one, otherwise from partnerId; a positive margin goes
        // through applyDiscount, and true means it was applied.
        MoveSubject move = invoice.getSubject();
        Long partnerId = invoice.partnerId;
        if ((partnerId != null || move != null) && invoice.discountFactor == null) {
            Partner partner = move != null ?
                Partner.findByPartnerId(move.partnerId) : Partner.findByPartnerId(partnerId);
            if (partner.margin != null && partner.margin.greaterThan(0)) {
                applyDiscount(partner.margin);
                return true;
            }
        }
        return false;
    }

    // === move / discount ===

    void selectMove(Long moveUid) {
        // currentMove keeps the value read here, before a partner subject is attached below, so
        // the later branches still see it as it was.
        if (!canEdit()) {
            return;
        }
        MoveSubject currentMove = invoice.getSubject();
        // An invoice with a partner but no subject first gets a subject built from that partner,
        // with a uid not yet used by any stored subject.
        if (currentMove == null && invoice.partnerId != null) {
            Partner partner = Partner.findByPartnerId(invoice.partnerId);
            MoveSubject partnerMove = MoveSubject.create(invoice, partner);
            if (partnerMove.uid != null) {
                if (MoveSubject.findByUid(partnerMove.uid) != null) {
                    partnerMove.uid = generateUniqueMoveUid();
                }
            } else {
                partnerMove.uid = generateUniqueMoveUid();
            }
            invoice.setSubject(partnerMove);
        }
        // A null uid with an existing subject removes the subject, clears the partner field and
        // the discount.
        if (moveUid == null && currentMove != null) {
            invoice.setSubject(null);
            view.showPaymentType(null);
            clearDiscount();
        } else if (moveUid != null) {
            Partner newPartner = Partner.findByPartnerId(moveUid);
            MoveSubject newMove;
            newMove = MoveSubject.create(invoice, newPartner);
            if (newMove.uid != null) {
                Entity existing = MoveSubject.findByUid(newMove.uid);
                // The uid is renewed when another stored subject already holds it; a match on the
                // same row keeps it.
                if (existing != null && (newMove.rowId == null || !newMove.rowId.equals(existing.rowId))) {
                    newMove.uid = generateUniqueMoveUid();
                }
            } else {
                newMove.uid = generateUniqueMoveUid();
            }
            if (!newMove.equals(currentMove)) {
                invoice.setSubject(newMove);
            }
            view.showPaymentType(newMove.toString());

            // The new partner's positive margin becomes the discount; otherwise any discount is
            // cleared.
            Money margin = newPartner.margin;
            if (margin != null && margin.greaterThan(0)) {
                applyDiscount(newPartner.margin);
            } else {
                clearDiscount();
            }
        } else {
            view.showPaymentType(null);
        }
    }

    private void clearDiscount() {
        // Unlike applyDiscount, item prices are not touched here; only the document factor is
        // cleared, recomputed, saved and redrawn.
        if (!canEdit()) {
            return;
        }
        invoice.discountFactor = null;
        invoiceProcessor.onDocumentChanged(invoice, true);
        invoice.saveInTransaction();
        showDiscount();
        showTotalAmount();
        showRemaining();
    }

    private void applyDiscount(Money discount) {
        if (!canEdit()) {
            return;
        }
        // The discount is clamped to the range 0..1: -0.2 becomes 0 and 1.5 becomes 1.
        if (discount != null && discount.lessThan(0)) {
            discount = Money.ZERO;
        } else if (discount != null && discount.greaterThan(1)) {
            discount = Money.ONE;
        }

        // First pass only checks: every item's discounted price must reach its commission minimum,
        // e.g. price 100 at 0.3 gives 70, below a minimum of 80, so a message is shown and nothing
        // is changed. A null discount checks each item with its own factor.
        for (InvoiceItem item : invoice.getItems()) {
            Money newPrice = Money.ZERO;
            if (discount != null) {
                newPrice = item.originalPriceWithTax.multiply(Money.ONE.subtract(discount));
            } else {
                newPrice = item.originalPriceWithTax.multiply(Money.ONE.subtract(item.discountFactor));
            }
            if (item.originalPriceCommission != null && newPrice.lessThan(item.originalPriceCommission)) {
                ViewHelper.showLongMessage(item.productName + ": " + getText(R.string.min_price) +
                    Format.localCurrency(item.originalPriceCommission) + "!");
                return;
            }
        }

        invoice.discountFactor = discount;
        // A BillingException ends the item loop early, but the document is still recomputed and
        // saved below with the items updated so far.
        try {
            for (InvoiceItem item : invoice.getItems()) {
                if (discount != null) {
                    invoiceProcessor.onItemUpdated(item, discount);
                } else {
                    invoiceProcessor.onItemUpdated(item, Money.ZERO);
                }
                item.save();
            }
        } catch (BillingException ex) {
            Log.debugWithThrowable("FinishInvoiceViewModel", "error changing invoice discount (error on invoice item)", ex);
            ViewHelper.showShortMessageCopy(ex.getLocalizedMessage());
        }

        invoiceProcessor.onDocumentChanged(invoice, true);
        invoice.saveInTransaction();
        showDiscount();
        showTotalAmount();
        showRemaining();
    }

    void applyDiscountText(String newValue) {
        if (newValue != null) {
            // Percent text becomes a fraction, "15" giving 0.15; null removes the discount, and
            // the items are then updated with zero.
            applyDiscount(new Money(newValue).divideScaled(Money.ONE_HUNDRED));
        } else {
            applyDiscount(null);
        }
    }

    // === validation ===

    private boolean needsExternalPayment(boolean printFiscal) {
        // True only when a main payment exists, the country is Slovenia and no fiscal print is
        // requested.
        InvoicePayment ip = findMainPayment();

        if (ip == null) {
            return false;
        }
        return (AppSettings.getCountry() == Country.SLOVENIA && printFiscal == false) ? true : false;
    }

    private boolean checkPaymentMethods() {
        InvoicePayment p;
        Invoice2 currentInvoice = invoice;
        Money total = currentInvoice.totalAmountWithTax;
        Money cashPayments = Money.ZERO;

        PaymentType veterinaryDocumentPaymentType = null;

        // Billing is recomputed with the deposit first, so the deposit amount read below is
        // current.
        invoiceProcessor.onDocumentSaved(currentInvoice, deposit);

        if (AppSettings.getVetInsurancePaymentType() != null) {
            veterinaryDocumentPaymentType = new PaymentType().get(AppSettings.getVetInsurancePaymentType());
        }

        Money depositRefund = Money.ZERO;
        if (deposit != null && deposit.insuranceAmount != null && deposit.insuranceAmount.greaterThan(Money.ZERO)) {
            depositRefund = deposit.insuranceAmount;
        }
        PaymentType pt;
        // Each payment is taken off the total; cash payments are summed and insurance-type
        // payments reduce the part of the deposit still to be booked.
        for (int i = 0; i < invoice.getPayments().size(); i++) {
            p = invoice.getPayments().get(i);
            total = total.subtract(p.amount);
            pt = PaymentType.findById(p.paymentTypeId);
            if (pt.paymentMethod == eu.ralsaren.pantheonra.enums.PaymentMethod.CASH) {
                cashPayments = cashPayments.add(p.amount);
            }
            if (pt.equals(veterinaryDocumentPaymentType)) {
                depositRefund = depositRefund.subtract(p.amount);
            }
        }

        // The unbooked deposit becomes an insurance-type payment: a deposit of 30 with 10 already
        // paid that way adds a payment of 20.
        if (depositRefund.greaterThan(Money.ZERO)) {
            invoice.setPayment(veterinaryDocumentPaymentType, depositRefund, false).saveInTransaction();
            total = total.subtract(depositRefund);
        }

        // Outstanding means more than 0.0001 left, or, with zero prices allowed and no payments at
        // all, any non-negative total.
        boolean isZero = (AppSettings.isAllowZeroPrice() && invoice.getPayments().size() == 0) ?
                total.greaterThanOrEqual(Money.ZERO) : total.greaterThan(0.0001d);
        // An outstanding amount is booked to the preferred type, or to cash when none is set, and
        // false makes the user confirm again.
        if (isZero) {
            String preferredType = AppSettings.getPreferredPaymentType();
            PaymentType cp;
            InvoicePayment ip;
            if (!TextUtils.isEmpty(preferredType)) {
                cp = PaymentType.findByCode(preferredType);
                ip = invoice.setPayment(cp, total, false);
                ip.saveInTransaction();
                view.addInvoiceRow(ip, true);
            } else {
                cp = PaymentType.findByPaymentMethod(eu.ralsaren.pantheonra.enums.PaymentMethod.CASH);
                ip = invoice.setPayment(cp, total, false);
                ip.saveInTransaction();
                view.addInvoiceRow(ip, true);
            }
            return false;
        } else if (total.lessThan(-0.0001)) {
            // Overpayment is accepted when cash covers it as change: total 100 with 120 cash
            // passes. Paying 120 by card alone leaves nothing to cover it, so a single payment is
            // reduced to 100 and more than one payment only gets a message.
            if (cashPayments.add(total).lessThan(0)) {
                if (invoice.getPayments().size() == 1) {
                    invoice.getPayments().get(0).amount = invoice.getPayments().get(0).amount.add(total);
                    invoice.getPayments().get(0).saveInTransaction();
                    view.addInvoiceRow(invoice.getPayments().get(0), true);
                } else {
                    ViewHelper.showShortToast(R.string.overpayment_not_cash_or_difficult);
                }
                return false;
            }
        }
        return true;
    }

    private boolean checkStorage() {
        // Stock is checked only when isAlwaysEnabled is off, and blocks only when negative stock
        // is to be blocked; the out-of-stock item names are listed one per line.
        if (AppSettings.isAlwaysEnabled() == false) {
            String[] storageOverflowItems = WarehouseService.getOutOfStockItems(invoice);
            if (AppSettings.isWarehouseBlockNegative() &&
                    storageOverflowItems.length > 0) {
                ViewHelper.showShortMessage(getText(R.string.message_wrong_quantity) +
                        "\n" + TextUtils.join("\n", storageOverflowItems));
                return false;
            }
        }
        return true;
    }

    private boolean noUnsentInvoices() {
        // Only checked when the licence is valid for the country; a null or empty list means
        // nothing is pending.
        if (AppSettings.isLicenseValidForCountry()) {
            ArrayList<Invoice2> unsent = Invoice2.findUnsentToTaxAuthority();
            return unsent == null || unsent.size() <= 0;
        }
        return true;
    }

    private boolean isApproved(String str) {
        // The response must equal the text of the APPROVED status exactly.
        String approved = ProcessStatus.APPROVED.toString();
        if (str != null) {
            return str.equals(approved);
        }
        return true;
    }

    // === settings / setters ===

    boolean isAccountPayment() {
        // True only when an insurance payment type is configured, can be found, and has the
        // ACCOUNT method.
        return !TextUtils.isEmpty(AppSettings.getVetInsurancePaymentType()) &&
                new PaymentType().get(
                        AppSettings.getVetInsurancePaymentType()) != null &&
                new PaymentType().get(
                        AppSettings.getVetInsurancePaymentType())
                        .paymentMethod == eu.ralsaren.pantheonra.enums.PaymentMethod.ACCOUNT;
    }

    void setEditingItem(InvoicePayment item) {
        editingItem = item;
    }

    @Override
    public void onPaymentTypeSelected(PaymentType item, CompoundButton checkBox) {
        // The whole non-negative remaining amount goes to the chosen type. With nothing left it is
        // refused, unless zero prices are allowed and no payment exists yet, in which case a zero
        // payment is added.
        Money remaining = getRemainingAmount(false);
        if (!remaining.greaterThan(0) && !(AppSettings.isAllowZeroPrice() && invoice.getPayments().size() == 0)) {
            ViewHelper.showShortToast(R.string.zero_amount_warning);
            // A refused button is unchecked again; initPaymentRows calls this with a null
            // checkbox.
            if (checkBox != null) {
                checkBox.setChecked(false);
                itemAdapter.notifyDataSetChanged();
            }
            return;
        }
        InvoicePayment ip = invoice.setPayment(item, remaining, false);
        ip.saveInTransaction();
        view.addInvoiceRow(ip, false);
    }

    @Override
    public void onPaymentTypeDeselected(PaymentType item) {
        // Reads the stored payments by invoice row id and removes the first one with this type; a
        // payment not yet stored is not found here.
        for (InvoicePayment ip : InvoicePayment.findAllByInvoiceId(invoice.rowId)) {
            if (ip.paymentTypeId.equals(item.rowId) == true) {
                removeItem(ip);
                break;
            }
        }
    }

    void selectPaymentItem(PaymentType item) {
        // Runs only when an amount is still open. The last payment of this type becomes
        // editingItem; without one, an unsaved payment with the type's id and name is prepared,
        // whose amount is still empty.
        if (getRemainingAmount(true).greaterThan(0)) {
            editingItem = null;
            for (InvoicePayment ip : invoice.getPayments()) {
                if (ip.paymentTypeId.equals(item.rowId)) {
                    editingItem = ip;
                }
            }

            if (editingItem == null) {
                editingItem = new InvoicePayment();
                editingItem.invoiceId = invoice.rowId;
                editingItem.paymentTypeId = item.rowId;
                editingItem.paymentTypeName = item.name;
            }

            Money invoiceTotal = invoice.totalAmountWithTax;
            view.showAmountDialog(invoiceTotal, editingItem.amount, editingItem.paymentTypeName, getRemainingAmount(true));
        } else {
            ViewHelper.showShortToast(R.string.zero_amount_warning);
        }
    }

    void setInvoiceType(UserEntity userEntity, boolean showPanel) {
        if (!canEdit()) {
            return;
        }
        // The session operator is set even to null, but the invoice user is only written for a
        // non-null user.
        SessionManager.assignOperator(userEntity);
        if (userEntity != null) {
            invoice.userId = userEntity.rowId;
            invoice.saveInTransaction();
        }
        if (showPanel) {
            view.animateSidePanel();
        }
        // A user missing from the adapter gives position -1 from ArrayAdapter.getPosition.
        int position = adapter.getPosition(userEntity);
        view.selectRow(userEntity != null ? userEntity.toString() : null, position);
    }

    void setVkrInvoiceDate(Date invoiceDate) {
        invoice.vkrInvoiceDate = invoiceDate;
        invoice.saveInTransaction();
    }

    void setDepositPercent(String newValue) {
        if (!canEdit()) {
            // Percent text becomes a fraction, "25" giving 0.25, and non-numeric text gives zero.
            // The deposit is only recomputed here; it is saved later by saveFormState.
            return;
        }
        if (deposit != null) {
            if (Format.isNumeric(newValue)) {
                deposit.insuranceFactor = new Money(newValue).dividePrecision(Money.ONE_HUNDRED);
            } else {
                deposit.insuranceFactor = Money.ZERO;
            }
            invoiceProcessor.onDocumentSaved(invoice, deposit);
            showDepositPercent();
            showTotalAmount();
            showRemaining();
        }
    }

    void applyItemAmount(String amountText) {
        if (editingItem == null) {
            return;
        }

        Money itemAmount = null;
        if (!TextUtils.isEmpty(amountText)) {
            itemAmount = new Money(amountText);

            // Non-cash amounts are capped at the remaining amount plus this payment's own amount:
            // with 30 remaining and a card payment of 50, entering 100 stores 80. Cash is not
            // capped, so it may exceed the total as change.
            if (PaymentType.findById(editingItem.paymentTypeId).paymentMethod != eu.ralsaren.pantheonra.enums.PaymentMethod.CASH) {
                Money remaining = getRemainingAmount(false);
                if (editingItem.amount != null) {
                    remaining = remaining.add(editingItem.amount);
                }
                if (itemAmount.greaterThan(remaining)) {
                    itemAmount = remaining;
                }
            }
        }

        // Empty text or zero deletes the payment and its row.
        if (itemAmount == null || itemAmount.equalTo(0)) {
            invoice.getPayments().remove(editingItem);
            editingItem.deleteInTransaction();
            view.removeInvoiceRow(editingItem.paymentTypeId);
        } else {
            editingItem.amount = itemAmount;
            InvoicePayment ip = invoice.updatePaymentType(editingItem);
            // updatePaymentType returning null removes the row instead of saving.
            if (ip == null) {
                view.removeInvoiceRow(editingItem.paymentTypeId);
            } else {
                ip.saveInTransaction();
                view.addInvoiceRow(ip, false);
            }
            editingItem = null;
        }
        invoice.saveInTransaction();
        itemAdapter.notifyDataSetChanged();
    }

    void removeItem(InvoicePayment ip) {
        // an unsaved payment is matched by its payment type
        if (ip.rowId == null || ip.rowId == 0) {
            for (InvoicePayment payment : invoice.getPayments()) {
                if (payment.getPaymentType() == ip.getPaymentType()) {
                    ip = payment;
                    break;
                }
            }
        }
        invoice.getPayments().remove(ip);
        view.removeInvoiceRow(ip.paymentTypeId);
        ip.deleteInTransaction();
        itemAdapter.notifyDataSetChanged();
    }

    // === helpers ===

    /**
     * Validates system clock vs journal year and prevents
     * issuing invoices on a new year from an old journal.
     */
    private boolean checkNewYear() {
        CashRegister r = CashRegister.findOpen();
        // Without an open journal, or without its start time, issuing is blocked and reported.
        if (r == null) {
            Log.error("FinishInvoiceViewModel", "Strange; missing open journal! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }

        if (r.startTime == null) {
            Log.error("FinishInvoiceViewModel", "Strange; missing journal start_uts! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }

        Calendar systemClock = Calendar.getInstance();
        Calendar journalClock = Calendar.getInstance();
        journalClock.setTime(r.startTime);

        int journalYear = journalClock.get(Calendar.YEAR);
        int sysClockYear = systemClock.get(Calendar.YEAR);
        // A journal started in another year than the system clock blocks issuing.
        if (journalYear != sysClockYear) {
            Log.warn("FinishInvoiceViewModel", String.format(Locale.US,
                    "Journal year and system year are not the same (%d and %d)! Prevent invoice!",
                    journalYear, sysClockYear));
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }

        Calendar yearSystemClock = Calendar.getInstance();
        // Month 11 is December in Calendar, so invoices are refused from 23:58:30 on 31 December
        // until the year ends.
        yearSystemClock.set(sysClockYear, 11, 31, 23, 58, 30);
        if (systemClock.after(yearSystemClock)) {
            Log.warn("FinishInvoiceViewModel", "Almost midnight! Prevent invoice!");
            CrashReporter.reportMessage("checkNewYear");
            return false;
        }
        return true;
    }

    private boolean isJournalDateValid() {
        // Both JournalManager checks must pass for the invoice.
        if (!JournalManager.isSystemDateValidForJournal(invoice) ||
                !JournalManager.isInvoiceDateAllowed(invoice)) {
            return false;
        }
        return true;
    }

    boolean canEdit() {
        // Editing is allowed with no invoice, a stornable invoice, or while a payment is running.
        return invoice == null || invoice.isStornable() || PaymentService.running;
    }

    private String generateUniqueMoveUid() {
        int attempt = 0;
        String newUid;
        Entity existingMove;

        // The counter is raised before each lookup, so at most ten candidates are checked and the
        // eleventh attempt throws.
        do {
            newUid = Format.getNewUid();

            if (++attempt > 10) {
                throw new IllegalStateException("Failed to generate unique UID for MoveSubject after 10 attempts.");
            }

            existingMove = MoveSubject.findByUid(newUid);

        } while (existingMove != null);

        return newUid;
    }

    private void ensureUniqueUids() {
        // An invoice without a row id is skipped, since uid clashes are decided by comparing row
        // ids.
        if (invoice == null || invoice.rowId == null) {
            return;
        }

        Invoice2 moved = invoice.get(invoice.invoiceUid);
        // A new invoice uid is drawn only when another stored invoice holding it is paid, printed
        // or numbered; the loop ends when no other row has the uid, after at most ten tries.
        if (moved != null && !moved.rowId.equals(invoice.rowId) &&
                (moved.paid == true || moved.printed == true ||
                 moved.invoiceNum != null && moved.invoiceNum > 0)) {
            int counter = 0;
            do {
                invoice.invoiceUid = Format.getNewUid();
                moved = invoice.get(invoice.invoiceUid);
                counter++;
                if (counter > 10) {
                    throw new IllegalStateException("Failed to generate unique invoice_uid after 10 attempts.");
                }
            } while (moved != null && !moved.rowId.equals(invoice.rowId));
        }

        // MoveSubject
        MoveSubject currentMove = invoice.getSubject();

        // A subject whose uid belongs to another row gets a new uid, saved at once only if the
        // subject is already stored.
        if (currentMove != null && currentMove.uid != null) {
            Entity existing = MoveSubject.findByUid(currentMove.uid);
            if (existing != null) {

                if (currentMove.rowId == null || !currentMove.rowId.equals(existing.rowId)) {
                    currentMove.uid = generateUniqueMoveUid();

                    if (currentMove.rowId != null) {
                        currentMove.save();
                    }
                }
            }
        }

        // invoice with a partner but without a MoveSubject
        else if (currentMove == null && invoice.partnerId != null) {
            // For a partner without an attached subject, the subject stored under this invoice id
            // gets the same check.
            MoveSubject newMove = MoveSubject.findByInvoiceId(invoice.rowId);
            if (newMove != null && newMove.uid != null) {
                Entity existing = MoveSubject.findByUid(newMove.uid);
                if (existing != null) {
                    if (newMove.rowId == null || !newMove.rowId.equals(existing.rowId)) {
                        newMove.uid = generateUniqueMoveUid();

                        if (newMove.rowId != null) {
                            newMove.save();
                        }
                    }
                }
            }
        }

        // The loop above only ends with moved null or this invoice, so this runs only when the
        // clashing invoice was not paid, printed or numbered; this subject then gets a new uid
        // when it shares one with that invoice's subject.
        if (moved != null && !moved.rowId.equals(invoice.rowId)) {
            MoveSubject movedMove = moved.getSubject();
            MoveSubject invoiceMove = invoice.getSubject();

            if (movedMove != null && movedMove.uid != null) {
                if (invoiceMove != null && invoiceMove.uid != null) {
                    if (movedMove.uid.equals(invoiceMove.uid)) {
                        invoiceMove.uid = generateUniqueMoveUid();

                        if (invoiceMove.rowId != null) {
                            invoiceMove.save();
                        }
                    }
                }
            }
        }
    }

    private InvoicePayment findMainPayment() {
        // Payment whose type uid matches the configured main payment type, or null without one.
        return invoice.findPaymentByTypeUid(AppSettings.getPayWiserPaymentType());
    }

    private Money getRemainingAmount(boolean allowOverpayment) {
        InvoicePayment payment;
        PaymentType veterinaryDocumentPaymentType = null;
        Money totalPrice = invoice.totalAmountWithTax;

        // The deposit is taken off only for an account-type insurance payment; any other deposit
        // shows the limit warning on every call.
        if (deposit != null) {
            BillingFactory.createBillingStrategy().onDocumentSaved(invoice, deposit);
            if (isAccountPayment()) {
                veterinaryDocumentPaymentType = new PaymentType().get(AppSettings.getVetInsurancePaymentType());
                totalPrice = totalPrice.subtract(deposit.insuranceAmount);
            } else {
                showDepositLimitWarning();
            }
        }
        for (int i = 0; i < invoice.getPayments().size(); i++) {
            payment = invoice.getPayments().get(i);
            // Insurance-type payments count only above the deposit: total 100, deposit 30 and an
            // insurance payment of 50 leave 100 - 30 - 20 = 50.
            if (deposit != null && veterinaryDocumentPaymentType != null && payment.paymentTypeId.equals(veterinaryDocumentPaymentType.rowId) && deposit.insuranceAmount.greaterThan(Money.ZERO)) {
                Money vetDocumentAmount = payment.amount.subtract(deposit.insuranceAmount);
                if (vetDocumentAmount.greaterThan(Money.ZERO)) {
                    totalPrice = totalPrice.subtract(vetDocumentAmount);
                }
            } else {
                totalPrice = totalPrice.subtract(payment.amount);
            }
        }
        // A negative result is returned only with allowOverpayment; otherwise zero.
        if (totalPrice.greaterThan(0)) {
            return totalPrice;
        }
        if (allowOverpayment) {
            return totalPrice;
        }
        return Money.ZERO;
    }

    void showDepositLimitWarning() {
        ViewHelper.showShortToast(R.string.unable_to_add_beyond_veterinary);
    }

    Money getDepositPercent() {
        // Fraction times 100, or null without a deposit.
        return deposit != null ? deposit.insuranceFactor.multiply(Money.ONE_HUNDRED) : null;
    }

    private void proceedToFinish(boolean printFiscal, String response) {
        // With invoices pending for the tax authority, Montenegro continues without fiscal
        // printing and other countries show the fiscalization dialog.
        if (noUnsentInvoices()) {
            performFinish(printFiscal, true, response);
        } else {
            if (AppSettings.getCountry() == Country.MONTENEGRO) {
                performFinish(false, true, response);
            } else {
                view.showFiscalizationDialog();
            }
        }
    }

    public void saveIfEditable() {
        // Only a stornable invoice has its form fields written back.
        if (invoice.isStornable()) {
            saveFormState();
        }
    }

    // Copies the form fields into the invoice and the deposit and stores them.
    private void saveFormState() {
        if (invoice != null && invoice.isStornable()) {
            // The note comes from the delivery address field without vet insurance, and is
            // replaced by the deposit panel's field whenever a deposit exists.
            if (!AppSettings.isVetInsuranceUse()) {
                invoice.note = view.getDeliveryAddress();
            }
            // the order number field (deliveryNoteNumber, shown from orderNumber); writing it into note dropped the note
            invoice.orderNumber = view.getPaymentNote();
            invoice.vkrInvoiceNumber = view.getFooter();
            invoice.vkrSetNumber = view.getExtra();
            invoice.vkrSerialNumber = view.getFooterSecond();
            invoice.paragonNumber = view.getTaxNote();
            if (deposit != null) {
                deposit.insuranceName = view.getDescription();
                deposit.insurancePolicyNumber = view.getSubtitle();
                invoice.note = view.getExtraSecond();
                deposit.saveInTransaction();
            }
            // Uids are made unique before the save, so a renewed invoice uid is stored with the
            // rest.
            ensureUniqueUids();
            invoice.saveInTransaction();
        }
    }

    /**
     * Form fields are saved before anything is validated. Dorvovan in Montenegro skips all
     * validations and passes the terminal response on; every other path passes null. The
     * validations short-circuit left to right.
     */
    void finish(boolean printFiscal, String response) {
        if (!canEdit()) {
            return;
        }
        saveFormState();

        // Reads the printer type again rather than using terminalType.
        PrinterType pt = AppSettings.getPrinterType();
        if (dorvovanEnabled == true && AppSettings.getCountry() == Country.MONTENEGRO &&
                pt == PrinterType.DORVOVAN) {
            proceedToFinish(printFiscal, response);
        } else if (validateVkr() && validateDeposit() && validateParagonNumber() && validatePartnerFiscalNumber()
                && validateOperatorCode() && validateAccountPayment()) {
            proceedToFinish(printFiscal, null);
        } else {
            // Each validation shows its own message; the side panel is opened so the fields can be
            // fixed.
            view.setSidePanelOpen(true);
        }
    }

    private boolean validateDeposit() {
        // A deposit with no name, a zero or null factor and no policy number counts as unused and
        // passes. Otherwise it needs a name, a positive factor and an account-type insurance
        // payment.
        if (AppSettings.isVetInsuranceUse() == false) {
            return true;
        }
        if (deposit == null) {
            return true;
        }
        if (TextUtils.isEmpty(deposit.insuranceName) == true &&
                (deposit.insuranceFactor == null || deposit.insuranceFactor.equals(Money.ZERO)) &&
                TextUtils.isEmpty(deposit.insurancePolicyNumber) == true) {
            return true;
        }
        if (TextUtils.isEmpty(deposit.insuranceName) == true) {
            ViewHelper.showShortToast(R.string.wrong_deposit_description);
            view.setSidePanelOpen(true);
            return false;
        }
        if (deposit.insuranceFactor == null || deposit.insuranceFactor.greaterThan(Money.ZERO) == false) {
            ViewHelper.showShortToast(R.string.wrong_deposit_factor);
            view.setSidePanelOpen(true);
            return false;
        }
        if (isAccountPayment() == false) {
            showDepositLimitWarning();
            return false;
        }
        return true;
    }

    private boolean validateVkr() {
        // Runs only when some Vkr field or the date is filled. A missing date, a bill number
        // outside 1 to 20 characters, and a place or id not exactly 2 or 12 characters long are
        // joined as one message, one per line.
        if (AppSettings.isVkrVisible() == false) {
            return true;
        }

        String vkrInvoiceDate = invoice.vkrInvoiceDate == null ? null : DateFormat.getDateFormat(view).format(invoice.vkrInvoiceDate);
        String vkrInvoiceNumber = invoice.vkrInvoiceNumber;
        String vkrSetNumber = invoice.vkrSetNumber;
        String vkrInvoiceId = invoice.vkrSerialNumber;

        if (TextUtils.isEmpty(vkrInvoiceNumber) == false || TextUtils.isEmpty(vkrSetNumber) == false ||
                TextUtils.isEmpty(vkrInvoiceId) == false || TextUtils.isEmpty(vkrInvoiceDate) == false) {
            String msg = TextUtils.isEmpty(vkrInvoiceDate) ? getText(R.string.veterinary_document_must_have_date1) : null;

            String errMessage = view.validateField(R.id.veterinary_bill_number, 1, 20, R.string.veterinary_document_bill_number_too_long, R.string.veterinary_document_bill_number);
            if (errMessage != null) {
                msg = msg != null ? msg + "\n" + errMessage : errMessage;
            }

            errMessage = view.validateField(R.id.veterinary_bill_place, 2, 2, R.string.veterinary_document_bill_place_too_long, R.string.veterinary_document_bill_place);
            if (errMessage != null) {
                msg = msg != null ? msg + "\n" + errMessage : errMessage;
            }

            errMessage = view.validateField(R.id.veterinary_bill_id, 12, 12, R.string.veterinary_document_bill_id_different_length, R.string.veterinary_document_bill_id);
            if (errMessage != null) {
                msg = msg != null ? msg + "\n" + errMessage : errMessage;
            }

            if (msg != null) {
                ViewHelper.showShortMessage(msg);
                return false;
            }
            // On success the invoice type is set on the object only; it is stored by a later save.
            invoice.invoiceType = InvoiceType.VKR;
        }

        return true;
    }

    private boolean validatePartnerFiscalNumber() {
        // With isPrinterDrawerYn on, the invoice needs a subject whose partner has a fiscal
        // number.
        if (AppSettings.isPrinterDrawerYn() == false) {
            return true;
        }

        MoveSubject move = invoice.getSubject();
        if (move == null) {
            ViewHelper.showShortToast(R.string.cannot_print_no_partner);
        } else {
            Partner partner = Partner.findByPartnerId(move.partnerId);

            if (TextUtils.isEmpty(partner.fiscalNumber)) {
                ViewHelper.showShortToast(R.string.partner_fis_num);
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean validateOperatorCode() {
        // In Montenegro, the invoice user's operator code must pass the Format check.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            return true;
        }

        if (Format.isOperatorCodeInvalid(UserEntity.findById(invoice.userId).operatorCode)) {
            ViewHelper.showLongToast(R.string.operator_code_invalid);
            return false;
        }
        return true;
    }

    private boolean validateParagonNumber() {
        // Empty text passes; text that is only spaces trims to empty and is refused, and the
        // trimmed value stays on the invoice.
        if (AppSettings.isParagonVisible() == false) {
            return true;
        }

        if (TextUtils.isEmpty(invoice.paragonNumber)) {
            return true;
        }

        invoice.paragonNumber = invoice.paragonNumber.trim();
        if (TextUtils.isEmpty(invoice.paragonNumber)) {
            view.setSidePanelOpen(true);
            ViewHelper.showShortToast(R.string.empty_receipt);
            return false;
        }

        return true;
    }

    private boolean validateAccountPayment() {
        // In Montenegro, any ACCOUNT payment needs a subject whose VAT number passes the country's
        // TaxValidator.
        if (AppSettings.getCountry() != Country.MONTENEGRO) {
            return true;
        }

        for (InvoicePayment ip : invoice.getPayments()) {
            if (PaymentType.findById(ip.paymentTypeId).paymentMethod == eu.ralsaren.pantheonra.enums.PaymentMethod.ACCOUNT) {
                MoveSubject move = invoice.getSubject();
                if (move == null) {
                    ViewHelper.showShortToast(R.string.no_subject_with_account);
                    return false;
                } else {
                    TaxValidator cv = new TaxValidator(AppSettings.getCountry().getCode(), false);
                    if (cv.validate(move.vatNumber) == false) {
                        ViewHelper.showShortToast(R.string.account_wrong_tax_number);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    Money getDiscountPercent() {
        // Fraction times 100, or null without a discount.
        if (invoice.discountFactor != null) {
            return invoice.discountFactor.multiply(Money.ONE_HUNDRED);
        }
        return null;
    }

    ArrayAdapter<UserEntity> getAdapter() {
        return adapter;
    }

    PaymentTypeAdapter getItemAdapter() {
        return itemAdapter;
    }

    InvoicePayment getEditingItem() {
        return editingItem;
    }

    private String getText(int id) {
        // String resources are looked up through the activity.
        return view.getString(id);
    }
}
