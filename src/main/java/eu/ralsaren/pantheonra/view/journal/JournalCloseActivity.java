/*
 * Shows a monospaced report preview for one cash register journal, built from sections chosen by
 * checkboxes. From it the user can close the open journal, print the preview, export it as PDF or
 * open the cash drawer. Callers enter through startClose/openJournalClose or openXReport. These
 * check the permission and the journal's state, then launch the activity with the journal id and
 * flags as extras. onCreate reloads the journal by that id and wires the buttons, and onResume
 * rebuilds the report. The journal, xReport and autoCloseCashRegister fields decide which actions
 * the buttons, the menu and closeJournal offer, and the dialog callbacks route confirmed choices
 * by tag.
 */
package eu.ralsaren.pantheonra.view.journal;

import lombok.SneakyThrows;
import app.api.TransferDirection;
import app.config.AppSettings;
import app.dialog.ConfirmDialogFragment;
import app.dialog.FullDialogListener;
import app.dialog.MessageDialogFragment;
import app.enums.Country;
import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import app.fiscal.PrinterManager;
import app.fiscal.ui.FiscalPanel;
import app.mode.LicenseManager;
import app.mode.Permission;
import app.model.CashRegister;
import app.model.Entity;
import app.model.Invoice2;
import app.money.BillingException;
import app.money.InvoiceNumber;
import app.money.JournalManager;
import app.money.Money;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;
import eu.ralsaren.pantheonra.print.PdfWriter;
import app.printing.PrintController;
import app.printing.PrinterException;
import app.report.AmountReport;
import app.report.InvoiceFeeReport;
import app.report.InvoiceReport5;
import app.report.InvoiceSummary;
import app.report.JournalInvoiceReport;
import app.report.PartnerSummary;
import app.report.PaymentMethodReport;
import app.report.PaymentReport;
import app.report.PaymentSummary;
import app.report.PaymentSummaryReport;
import app.report.ProductSummaryReport;
import app.report.ReportBuilder;
import app.report.TaxSummaryReport2;
import app.report.UserSalesReport;
import app.ui2.BaseActivity;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;
import eu.ralsaren.pantheonra.util.PosTerminalHelper;


import db.DbSession;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.backup.AutoBackupService;
import eu.ralsaren.pantheonra.cloud.SyncProgressPresenter;
import eu.ralsaren.pantheonra.monitor.CrashReporter;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Cash register close activity: shows a preview with the Z-report, gives an ability
 * to print it out or export it as PDF, and closes the journal.
 */
public class JournalCloseActivity extends BaseActivity implements FullDialogListener {

	/**
	 * Permission checked by both static launchers and again by checkResultOrFinish in onCreate;
	 * being static, it is shared by every instance.
	 */
	private static Permission featureId = Permission.JOURNAL_CLOSE;
	
	/** Handler used to post messages from background tasks. */
	public static Handler messageHandler = new Handler(new Handler.Callback() {

		/**
		 * Incoming messages act as requests to update UI
		 */
		@Override
		public boolean handleMessage(Message msg) {
			// Only arg1 equal to 1 is handled, by showing the cannot-write-to-printer toast; any
			// other value is ignored.
			switch (msg.arg1) {
			case 1:
				ViewHelper.showShortToastById(R.string.message_cannot_write_to_printer);
				break;
			}
			// Returning false means the Handler's own handleMessage is still called after this
			// callback, as the Android Handler contract specifies.
			return false;
		}
		
	});
	
	/** Journal being closed */
	private CashRegister journal = null;
	/** True when the activity is resumed */
	boolean resumed = false;
	/**
	 * Read from the x_report extra, then cleared in onCreate unless the journal is still open.
	 * When true, an open journal is treated like a closed one: no close dialog, the close menu
	 * item is hidden, and the PDF action is offered.
	 */
	boolean xReport = false;
	/**
	 * Read from the auto_close_cash_reg extra. When true, onCreate calls performClose and finish()
	 * itself, without waiting for a click.
	 */
	boolean autoCloseCashRegister = false;
	
	/**
	 * Registered in onResume and unregistered in onPause; performClose starts a two-way sync with
	 * it after a successful close.
	 */
	private SyncProgressPresenter cloudSync = new SyncProgressPresenter(this);
	/**
	 * Expiry date stored by checkCertificateExpiry; showCertificateExpiringWarning formats this
	 * field, so it must be set before that warning is shown.
	 */
	private Date closingDate;

	/**
	 * Appends two label/value lines with the labels padded to the same width.
	 */
	private ReportBuilder appendPaddedPair(ReportBuilder sb, String firstLabel, String firstVal, String secondLabel,
			String secondVal) {
		// Both labels are wrapped at the longer label's length, e.g. labels of 12 and 8 characters
		// are both passed width 12, so the two values line up.
		int labelLength = firstLabel.length() > secondLabel.length() ? firstLabel.length() : secondLabel
				.length();
		// The string returned by appendWrapped is joined with the value and added as one trimmed
		// line, one line per pair.
		String padded = sb.appendWrapped("", firstLabel, labelLength) + firstVal;
		sb.addTrimmedLine(padded);
		padded = sb.appendWrapped("", secondLabel, labelLength) + secondVal;
		sb.addTrimmedLine(padded);
		return sb;
	}

	private void showCertificateExpiringWarning() {
		// Day.month.year with a trailing dot, placed between the two halves of the expiring-soon
		// message.
		String expiryDate = new SimpleDateFormat("dd.MM.yyyy.", Locale.getDefault()).format(closingDate);
		MessageDialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.dialog_yesno_label),
					getString(R.string.certificate_expiry_message_soon1) + " " + expiryDate + " " +
							getString(R.string.certificate_expiry_message_soon2));
		// Shares the tag tag_dialog_certificate with showCertificateExpired, and no dialog
		// callback handles that tag, so the dialog is informational only.
		fragment.show(getFragmentManager(), "tag_dialog_certificate");

	}

	private void showCertificateExpired() {
		MessageDialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.dialog_yesno_label),
					getString(R.string.certificate_expired_message));
		fragment.show(getFragmentManager(), "tag_dialog_certificate");
	}

	/**
	 * The null check lets callers bind ids that the current layout may lack, e.g. buttons absent
	 * from a given screen size, without crashing.
	 */
	private void bindClickListener(int id, OnClickListener listnr) {
		Button b = (Button)findViewById(id);
		if (b != null) {
			b.setOnClickListener(listnr);
		}
	}
	
	private void showPosCheck() {
		// The tag pos_check_fragment is how onResume finds this dialog again after a pause.
		SettlementDialog pgf = SettlementDialog.newInstance2(getString(R.string.pos_check_query_z),
				getString(R.string.pos_check_already_sent), true);
		pgf.show(getFragmentManager(), "pos_check_fragment");
		// starts the terminal check the dialog waits for (its TerminalTest); cancelSettlement here
		// aborted the settlement right after showing the dialog. The dialog registers for the
		// event in onCreate, so the show is executed first.
		getFragmentManager().executePendingTransactions();
		// Runs the terminal test off the UI thread. If the activity is paused meanwhile, onResume
		// hands itself to the same dialog through drainPending.
		PosTerminalHelper.testTerminalAsync();
	}

	/**
	 * Do close journal
	 */
	private void closeJournal() {

		// Nothing to do until onCreate has loaded a journal.
		if (journal == null) {
			return;
		}

		// An open journal outside X-report mode is never closed here. The user must go through the
		// terminal-check dialog or a YESNO_CLOSE confirmation, whose onConfirm calls performClose.
		if (journal.isOpen() && !xReport) {
			if (AppSettings.isPosTerminalUse()) {
				showPosCheck();
			} else {
				ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(null, getString(R.string.close_journal_ask));
				fragment.show(getFragmentManager(), "YESNO_CLOSE");
			}
			// Returning here keeps the print branch below from running for an open journal.
			return;
		}

        // Reached for a closed journal or an X-report preview: licensed versions print the current
        // preview, unlicensed ones only get a toast.
        if (LicenseManager.isLicensedVersion()) {
            // In Kosovo non-B2B mode a tag_print_daily_report prompt is also shown; confirming it
            // runs printDailyReport in addition to the preview print started below.
            if (LicenseManager.isLicensedVersion() && AppSettings.isKosovoNonB2b()) {
                ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(null, getString(R.string.dialog_print_report_msg));
                fragment.show(getFragmentManager(), "tag_print_daily_report");
            }

            // Prints the text currently on screen, so the output reflects the checkbox choices of
            // the last refreshJournalReport.
            String text = ViewHelper.readTextInActivity(JournalCloseActivity.this, R.id.reportTextArea);
            // Printing runs on a new thread so the UI thread does not block on the printer.
            new Thread(new PrintJournalTask(text, journal.getZReportKey())).start();
        } else if (!LicenseManager.isLicensedVersion()) {
            ViewHelper.showShortToast(R.string.only_crown_version_msg);
        }
	}
	
	/** Ask whether to export the report preview as PDF */
	private void printPdf() {
        // In the tag_pdf dialog, confirm leads to exportPdf(true), which emails a copy, and the
        // other choice leads to exportPdf(false), which opens the PDF.
        if (LicenseManager.isLicensedVersion()) {
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(getString(R.string.dialog_pdf_title),
                    getString(R.string.dialog_pdf_msg));
            fragment.show(getFragmentManager(), "tag_pdf");
        } else {
            ViewHelper.showShortToast(R.string.only_crown_version_msg);
        }
	}

	/** Open cash drawer directly */
	private void syncInBackground() {
		// Despite the method name, the work done is opening the cash drawer through
		// PrintController on a separate thread; any exception is caught and ignored.
		Thread bgThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					PrintController printController = new PrintController();
					printController.openDrawer();
				} catch (Exception e) {
				}
			}
		});
		bgThread.start();
	}

    /** Export the report text as PDF, titled as a copy when reprinting */
    private void exportPdf(boolean reprint) {
        // Returns without feedback when there is no Z-report key or the preview is empty. The key
        // is needed both by PdfWriter and for the email subject.
        if (Format.isEmpty(journal.getZReportKey())) return;
        String reportText = ViewHelper.readTextInActivity(JournalCloseActivity.this, R.id.reportTextArea);
        if (Format.isEmpty(reportText)) return;
        PdfWriter pdf = new PdfWriter(journal.getZReportKey(), reportText);
        try {
            // The logo is added only for Kosovo and Montenegro.
            if (AppSettings.getCountry() == Country.KOSOVO || AppSettings.getCountry() == Country.MONTENEGRO) {
                pdf.setLogo();
            }
            pdf.printText();
            // Reprint appends the localized copy label and the key to the email subject; otherwise
            // the generated PDF is opened for viewing.
            if (reprint) {
                pdf.sendAsEmail(null, getString(R.string.document_journal_report_copy) + " " +
                        journal.getZReportKey(), null);
            } else {
                pdf.openPdf();
            }
        } catch (AppException e) {
            // Any AppException from logo, writing, email or opening is shown as a short message,
            // and the export stops.
            ViewHelper.showShortMessageCopy(e.getLocalizedMessage());
        }
    }

    /** Print the daily report in the background */
    private void printDailyReport() {
        // The printer is looked up on the calling thread and handed to a DailyReport task that
        // runs on its own thread; dailyReportPrinted reports failures of DailyReport events.
        PrinterManager printerManager = new PrinterManager();
        new Thread(new DailyReport(printerManager.getPrinter())).start();
    }

	/**
	 * Update buttons in the UI according to current journal state
	 */
	private void updateButtons() {
		// Without a loaded journal the buttons keep their layout defaults.
		if (journal == null) {
			return;
		}
		// Same open-and-not-xReport test as closeJournal and onCreateOptionsMenu.
		// invalidateOptionsMenu makes the menu re-run that test so buttons and menu agree.
		if (journal.isOpen() && !xReport) {
			ViewHelper.setTextInActivity(this, R.id.closeJournalButton, getString(R.string.close_journal_labelTxt));
            ViewHelper.setVisibilityInActivity(this, R.id.exportPdfButton, View.GONE);
			invalidateOptionsMenu();
		} else {
			ViewHelper.setTextInActivity(this, R.id.closeJournalButton, getString(R.string.open_journal_labelTxt));
            // After closing or in an X-report preview, the close button keeps calling
            // closeJournal, which in this state prints the preview, so the separate print button
            // is hidden.
            ViewHelper.setVisibilityInActivity(this, R.id.printJournalButton, View.GONE);
            // not on a large screen in landscape
            if (!isLargeScreen() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Visibility is only ever raised here. On a large landscape screen the PDF button
                // stays as the layout or the earlier GONE left it.
                ViewHelper.setVisibilityInActivity(this, R.id.exportPdfButton, View.VISIBLE);
            }
            invalidateOptionsMenu();
		}
	}

	/**
	 * Refresh text of the journal report
	 */
	private void refreshJournalReport() {
		// A stored journal is required because every section below loads by journal.rowId.
		if (journal == null || journal.rowId == null) {
			return;
		}

        // Checkbox states are read on every call. Each checkbox click goes through
        // refreshListener, so the whole report is rebuilt, and all sections reloaded, on each
        // click.
        boolean paymentSummaryReportChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.paymentSummaryReportCB);
        boolean paymentSummaryChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.paymentSummaryCB);
        boolean userSalesChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.userSalesCB);
        boolean partnerSummaryChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.partnerSummaryCB);
        boolean productSummaryChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.productSummaryCB);
        boolean taxSummaryChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.taxSummaryCB);
        boolean invoiceReportChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.invoiceReportCB);
        boolean journalInvoiceReportChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.journalInvoiceReportCB);
        boolean paymentReportChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.paymentReportCB);
        boolean invoiceSummaryChecked = ViewHelper.isCheckedInActivity(JournalCloseActivity.this, R.id.invoiceSummaryCB);

        TextView reportTextArea = (TextView) findViewById(R.id.reportTextArea);
		try {
			// Built without a key for the on-screen preview; PrintJournalTask later rebuilds the
			// text with the Z-report key.
			ReportBuilder sb = new ReportBuilder(null);
			sb.addLine("");
			final Entity company = AppSettings.getCompanyUnit();
			final Entity device = AppSettings.getPosDevice();
			// A missing company unit or POS device ends the build with a BillingException. The
			// catch below logs it and shows it, and the text area keeps its old content.
			if (company == null || device == null ||
					company.rowId == null || device.rowId == null) {
				throw new BillingException(R.string.fiscal_error_fiscal_not_configured);
			}
			// The header reads the two-digit year of journal.startTime, the doc type and the
			// journal number, joined by dashes.
			SimpleDateFormat yearDateFormat = new SimpleDateFormat("yy", Locale.US);

			sb.addDashedText(getString(R.string.journal_header_issuer));
			sb.addDashedText(yearDateFormat.format(journal.startTime) + "-" +
					journal.docType + "-" + journal.journalNum);
			sb.addLine("");

			// Dealer
			sb.addCompanyInfo();
			// Date
			sb.addDate();
			sb.addLine("");
			// Posdevice info
			sb.addMerchant();
			// Operator info
			sb.addOperator();
			sb.addLine("");
            // Loaded grouped by type for the header totals. The same object is reloaded with
            // loadByJournal when its checkbox is ticked, and its total is read again for
            // AmountReport at the end.
            PaymentSummaryReport paymentSummaryReport = new PaymentSummaryReport();
            paymentSummaryReport.loadByJournalGroupedByType(journal.rowId);

            String paidAmountLabel = getString(R.string.paid_amount);
            String cashReserveLabel = getString(R.string.total_payments);

            // An open journal has no endTime, so its closing time is left blank instead of
            // failing.
            appendPaddedPair(sb, getString(R.string.opening_time_lb),
                    Format.localDate(journal.startTime),
                    getString(R.string.closing_time_lb),
                    journal.endTime == null ? "" : Format.localDate(journal.endTime));
            // The first line shows the initial amount, the second the payment total plus the
            // initial amount, both rounded to cents; e.g. initial 50.00 and payments 120.00 show
            // 50.00 and 170.00.
            appendPaddedPair(sb, paidAmountLabel, journal.initialAmount.roundToCents().toPlainString(),
                    cashReserveLabel, paymentSummaryReport.total.add(journal.initialAmount).roundToCents().toPlainString());
            sb.addLine("");
            // First and last non-B invoice references; B invoices get their own pair further down.
            appendPaddedPair(sb, getString(R.string.first_invoice_label), journal.getFirstNonBInvoiceRef(),
                    getString(R.string.last_invoice_label), journal.getLastNonBInvoiceRef());

            if (paymentSummaryReportChecked) {
                paymentSummaryReport.loadByJournal(journal.rowId);
                paymentSummaryReport.print(sb);
                sb.addLine("");
            }
            if (paymentSummaryChecked) {
                // payment sum
                PaymentSummary paymentSummary = new PaymentSummary();
                paymentSummary.loadPaymentTotalsByJournal(journal.rowId);
                paymentSummary.print(sb);
                sb.addLine("");
            }
            if (userSalesChecked) {
                // sales per user
                UserSalesReport userSalesReport = new UserSalesReport();
                userSalesReport.loadByJournal(journal.rowId);
                userSalesReport.print(sb);
                sb.addLine("");
            }
            if (partnerSummaryChecked) {
                PartnerSummary partnerSummary = new PartnerSummary();
                partnerSummary.loadPartnerTotals(journal.rowId);
                partnerSummary.print(sb);
                sb.addLine("");
            }
            if (productSummaryChecked) {
                ProductSummaryReport productSummaryReport = new ProductSummaryReport();
                productSummaryReport.loadByJournal(journal.rowId);
                productSummaryReport.print(sb);
                sb.addLine("");
            }
            if (taxSummaryChecked) {
                TaxSummaryReport2 taxSummary = new TaxSummaryReport2();
                taxSummary.loadByJournal(journal.rowId);
                taxSummary.print(sb);
                sb.addLine("");
            }
            // stampatovati ovo bez obzira na sve ostalo
            InvoiceFeeReport invoiceFeeReport = new InvoiceFeeReport();
            invoiceFeeReport.loadByJournal(journal.rowId);
            invoiceFeeReport.print(sb);
            sb.addLine("");

            if (invoiceReportChecked) {
                InvoiceReport5 invoiceReportTable = new InvoiceReport5();
                invoiceReportTable.loadJournalInvoices(journal.rowId);
                invoiceReportTable.print(sb);
                sb.addLine("");
            }

            // Loaded regardless of checkboxes because its cash total is part of the final
            // AmountReport.
            PaymentMethodReport paymentMethodReport = new PaymentMethodReport();
            paymentMethodReport.loadByJournal(journal.rowId);
            Money withdrawals = Money.ZERO;

            // The B-invoice block appears only when payment summary is ticked and the method total
            // is above zero; a zero or negative total omits it.
            if (paymentSummaryChecked && paymentMethodReport.total.compareTo(BigDecimal.ZERO) > 0) {
                sb.addLine(getString(R.string.token_code_invoices));
                appendPaddedPair(sb, getString(R.string.first_b_invoice_label), journal.getFirstBInvoiceRef(),
                                             getString(R.string.last_b_invoice_label), journal.getLastBInvoiceRef());
                paymentMethodReport.print(sb);
                sb.addLine("");
            }

            if (journalInvoiceReportChecked) {
                JournalInvoiceReport journalInvoices = new JournalInvoiceReport();
                journalInvoices.loadJournal(journal.rowId);
                journalInvoices.print(sb);
                sb.addLine("");
            }

            // add withdrawals if any
            PaymentReport paymentReport = new PaymentReport();
            // Also loaded regardless of checkboxes. In Montenegro its negated withdrawals enter
            // the final amount even when the payment report box is unticked.
            paymentReport.loadForDay(journal.rowId);
            if (paymentReport.withdrawals != null && AppSettings.getCountry() == Country.MONTENEGRO) {
                // A withdrawals value of 30.00 becomes -30.00, which lowers the amount computed
                // below by 30.00.
                withdrawals = paymentReport.withdrawals.negate();
            }

            if (paymentReportChecked) {
                paymentReport.print(sb);
                sb.addLine("");
            }
            if (invoiceSummaryChecked) {
                InvoiceSummary invoiceSummary = new InvoiceSummary();
                invoiceSummary.loadByJournal(journal.rowId);
                invoiceSummary.print(sb);
                sb.addLine("");
            }
            // Final amount = payment total + initial amount + method cash total + negated
            // withdrawals, rounded to cents; e.g. 120.00 + 50.00 + 20.00 - 30.00 = 160.00.
            AmountReport amountReport = new AmountReport(paymentSummaryReport.total.add(journal.initialAmount).
                            add(paymentMethodReport.cashTotal()).add(withdrawals).roundToCents());
            amountReport.print(sb);
			// Without a text area in the layout the built report is discarded.
			if (reportTextArea != null) {
				reportTextArea.setMovementMethod(new ScrollingMovementMethod());
				// Monospace keeps the padded label columns aligned.
				reportTextArea.setTypeface(Typeface.MONOSPACE);
				reportTextArea.setText(sb.getText());
			}
		} catch (BillingException e) {
			Log.debugWithThrowable("JournalCloseActivity", "Error creating journal report",	e);
			ViewHelper.showShortMessageCopy(e.getMessage());
		}
	}

	/**
	 * Reset invoice counter
	 */
	private static void revertInvoiceCounter() {
		try {
			// Resets the counter named invoice_output_number. A BillingException is only logged,
			// so the caller's deletion goes ahead either way.
			InvoiceNumber.resetCounter("invoice_output_number");
		} catch (BillingException e) {
			Log.debugWithThrowable("JournalCloseActivity", "Error reverting invoice counter",	e);
		}
	}

	/**
	 * Manual entry point. Passing false means unpaid invoices are never deleted and the screen
	 * never closes the journal by itself.
	 */
	public static boolean startClose(Context context, String helpUrl) {

		return openJournalClose(context, helpUrl, false);

	}

    public static boolean openJournalClose(Context context, String helpUrl, boolean autoCloseCashReg) {

        // Without the permission nothing is checked or launched.
        if (!ViewHelper.checkResult(featureId)) {
            return false;
        }

		// Before switching screen check cash register state
		CashRegister journal = CashRegister.findOpen();
		if (journal == null) {
			ViewHelper.showLongToastById(R.string.error_cannot_open_journal);
			return false;
		}

		// Check invoices state
		int unpaidInvoicesCnt = journal.countUnpaidNonBInvoices();
		int unpaidBInvoicesCnt = journal.countUnpaidBInvoices();
        int numUnfiscInv = 0;

        // Deletion needs three things at once: unpaid non-B invoices, the auto-close setting and
        // the caller's flag. Both lists come from calls that take no journal argument.
        if (unpaidInvoicesCnt > 0 && AppSettings.isAutoCashRegClose() && autoCloseCashReg) {
            ArrayList<Invoice2> unpaidInvoices = Invoice2.findUnpaidInvoices();
            ArrayList<Invoice2> unpaidCashInvoices = Invoice2.findUnpaidCashReceipts();

            for (Invoice2 i : unpaidInvoices) {
                // Only stored invoices (positive rowId) without a zkiCode are deleted. Each
                // deletion lowers the count, so whatever remains still blocks the close below.
                // The counter is reverted only for deleted invoices (it ran for kept ones too).
                if (i != null && i.rowId != null
                        && i.rowId > 0
                        && i.zkiCode == null) {
                    revertInvoiceCounter();
                    i.deleteCascade(true);
                    unpaidInvoicesCnt--;
                }
            }

            // Stored cash receipts are deleted without a zkiCode test or counter reset, and each
            // deletion lowers the B count checked below.
            for (Invoice2 i : unpaidCashInvoices) {
                if (i != null && i.rowId != null
                        && i.rowId > 0) {
                    i.deleteCascade(true);
                    unpaidBInvoicesCnt--;
                }
            }
        }

        // Unfiscalized invoices are counted only under a license valid for the country; otherwise
        // the count stays 0 and cannot block.
        if (AppSettings.isLicenseValidForCountry()) {
            numUnfiscInv = journal.countUnfiscalizedInvoices();
        }
        String invUnpaidMessage;
        String bInvUnpaidMessage;
        // The checks run in order and the first match wins: both kinds unpaid, then non-B only,
        // then B only, then unfiscalized with the fiscal veto on. E.g. counts 2 and 0 show the
        // invoices message with 2 and do not launch.
        if (unpaidInvoicesCnt > 0 && unpaidBInvoicesCnt > 0) {
            invUnpaidMessage = context.getString(R.string.journal_close_error_both,
                    unpaidInvoicesCnt, unpaidBInvoicesCnt);
            ViewHelper.showShortMessageCopy(invUnpaidMessage);
            return false;
        } else if (unpaidInvoicesCnt > 0) {
            invUnpaidMessage = context.getString(R.string.journal_close_error_invoices,
                    unpaidInvoicesCnt);
            ViewHelper.showShortMessageCopy(invUnpaidMessage);
            return false;
        } else if (unpaidBInvoicesCnt > 0) {
            bInvUnpaidMessage = context.getString(R.string.journal_close_error_token_code,
                    unpaidBInvoicesCnt);
            ViewHelper.showShortMessageCopy(bInvUnpaidMessage);
            return false;
        } else if (numUnfiscInv > 0 && AppSettings.isFiskalVeto()) {
            // invoices that did not go through fiscalization block the closing
            bInvUnpaidMessage = context.getString(R.string.journal_close_error_unfiscalized,
                    numUnfiscInv);
            ViewHelper.showShortMessageCopy(bInvUnpaidMessage);
            return false;
        }

        // The extras are read back in onCreate; the auto-close flag there makes the new screen
        // close the journal at once.
        Intent intent = new Intent(context.getApplicationContext(), JournalCloseActivity.class);
        intent.putExtra("journal_id", journal.rowId);
        intent.putExtra("helpURL", helpUrl);
        intent.putExtra("auto_close_cash_reg", autoCloseCashReg);
        context.startActivity(intent);
		return true;
	}
	

    /**
     * Preview cash register before closing
     * @param context
     * @param journal
     * @param xReport
     * @return boolean value of operation success
     */
	public static boolean openXReport(Context context, CashRegister journal, Boolean xReport) {

        // Same permission gate as openJournalClose, but without its unpaid-invoice and
        // fiscalization checks.
        if (!ViewHelper.checkResult(featureId)) {
            return false;
        }

		if (journal == null) {
			ViewHelper.showLongToastById(R.string.mess_no_journal_avail);
			return false;
		}

        // A closed journal, or an open one with xReport true, can be previewed; an open one
        // without the flag is refused.
        if (journal.isOpen() && !xReport) {
            ViewHelper.showLongToastById(R.string.mess_cannot_close_journal);
            return false;
        }

		Intent intent = new Intent(context.getApplicationContext(), JournalCloseActivity.class);
		intent.putExtra("journal_id", journal.rowId);
        // No auto_close_cash_reg extra is put here, so a preview opened this way never closes the
        // journal by itself.
        intent.putExtra("x_report", xReport);
		context.startActivity(intent);
		return true;
	}

	/**
	 * Print journal report
	 */
	private void printJournal() {

		// Prints only when the preview has text; without a journal the task gets a null key.
		String text = ViewHelper.readTextInActivity(JournalCloseActivity.this, R.id.reportTextArea);
		if (!Format.isEmpty(text)) {
            String zReportKey = null;
            if (journal != null) zReportKey = journal.getZReportKey();
			new Thread(new PrintJournalTask(text, zReportKey)).start();
		}
	}

	@Override
	public void onConfirm(DialogFragment dialog) {
		// Dispatches by tag: YESNO_CLOSE closes the journal, tag_print_daily_report prints the
		// daily report, tag_pdf emails a PDF copy.
		if (dialog.getTag().equals("YESNO_CLOSE")) {
			performClose();
		} else if (dialog.getTag().equals("tag_print_daily_report")) {
            printDailyReport();
		} else if (dialog.getTag().equals("tag_pdf")) {
            exportPdf(true);
        }
	}

	@Override
	public void onOtherChosen(DialogFragment dialog) {
        // Only the PDF dialog uses the other choice, which opens the PDF locally.
        if (dialog.getTag().equals("tag_pdf")) {
            exportPdf(false);
        }
	}

	@Override
	public void onCancelled(DialogFragment dialog) {
	}

	@SneakyThrows
	void performClose() {
        try {
            // Closes all journals and commits with a zero amount, then closes the DB session with
            // a backup. A BillingException is reported and ends the method, leaving buttons,
            // report and sync untouched.
            JournalManager.closeAllJournalsAndCommit(Money.ZERO);
            DbSession.getSession().closeAndBackup();
        } catch (BillingException e) {
            CrashReporter.reportException(e);
            return;
        }
        ViewHelper.showShortToast(R.string.mess_journal_closed);
        // Refreshing after the commit switches buttons and menu to the closed-journal state and
        // rebuilds the preview.
        updateButtons();
        refreshJournalReport();
        // sync with cloud
        cloudSync.startSync(TransferDirection.BOTH, false);
        AutoBackupService.scheduleDelayedBackup(PantheonRAApplication.getContext(), 120L);
        // print daily report prompt
        if (AppSettings.isKosovoNonB2b()) {
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(null, getString(R.string.dialog_print_report_msg));
            fragment.show(getFragmentManager(), "tag_print_daily_report");
        }
	}

    public void checkCertificateExpiry() {
        // Load keystore
        String keystore = AppSettings.getkeyStorePath();
        String keystorePass = AppSettings.getFiskalPassword();
        try {
            closingDate = FiscalPanel.readCertificateExpiry(this, keystore, keystorePass);
            // With no readable date nothing is shown.
            if (closingDate != null) {
                long millisRemaining = closingDate.getTime() - System.currentTimeMillis();
                // Integer division by 86,400,000 ms keeps only whole days, so 30.9 days counts as
                // 30 and less than one full day counts as 0, which shows the expired dialog.
                long daysRemaining = millisRemaining / (1000 * 60 * 60 * 24);

                if (daysRemaining <= 0) {
                    showCertificateExpired();
                } else if (daysRemaining <= 30) {
                    showCertificateExpiringWarning();
                }
            }

        } catch (Exception e) {
            // Any failure, including a bad keystore path or password, is rethrown unchecked into
            // the caller, which is onCreate.
            throw new RuntimeException(e);
        }
    }

	void confirmClose(String confirm) {
		// Shows the same YESNO_CLOSE confirmation as closeJournal but with a caller-supplied
		// message; confirming runs performClose.
		ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(null, confirm);
		fragment.show(getFragmentManager(), "YESNO_CLOSE");
	}

	/**
	 * Delivered on the main thread only while the activity is started, between onStart
	 * registration and onStop unregistration; successes are silent.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void dailyReportPrinted(DailyReport event) {
		if (!event.success) {
			ViewHelper.showShortMessageCopy(getString(R.string.mess_print_problem));
		}
	}

	// ========================= Overriden methods of super class ========================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Checked before the layout is set, so a missing permission is handled before any journal
        // is loaded.
        ViewHelper.checkResultOrFinish(featureId, this);

		setContentView(R.layout.activity_close_journal_view);

		Long id = null;
		// A fresh start reads id and flags from extras. A recreated activity restores only
		// journal_id, so xReport and autoCloseCashRegister stay false after recreation.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null && extras.containsKey("journal_id")) {
				id = getIntent().getExtras().getLong("journal_id");
			}

            if (extras != null && extras.containsKey("x_report")) {
                xReport = extras.getBoolean("x_report");
            }

            if  (extras != null && extras.containsKey("auto_close_cash_reg")) {
                autoCloseCashRegister = extras.getBoolean("auto_close_cash_reg");
            }

		} else {
			if (savedInstanceState.containsKey("journal_id")) {
				id = savedInstanceState.getLong("journal_id");
			}
		}

		// An unknown or missing id finishes the screen before any button is bound.
		journal = null;
		if (id != null) {
			journal = CashRegister.findById(id);
		}

		if (journal == null) {
			this.finish();
			return;
		}

		xReport = journal.isOpen() && xReport; // consider only open register that has been forced with xReport flag

		// The title uses the same open-and-not-xReport test as buttons and menu.
		setTitle(journal.isOpen() && !xReport ? R.string.title_activity_close_journal : R.string.open_journal_label);

		bindClickListener(R.id.closeJournalButton, new OnClickListener() {
	      public void onClick(View v) {
	        closeJournal();
	      }

	    });
		bindClickListener(R.id.exportPdfButton, new OnClickListener() {
            public void onClick(View v) {
                printPdf();
            }

        });
		// With printing disabled the print button is hidden instead of bound.
		if (Settings.isPrintingEnabled()) {
			bindClickListener(R.id.printJournalButton, new OnClickListener() {
				public void onClick(View v) {
					printJournal();
				}

			});
		} else {
			ViewHelper.setVisibilityInActivity(this, R.id.printJournalButton, View.GONE);
		}


		// The drawer button is bound only when the printer drawer setting is on.
		if (AppSettings.isPrinterDrawerYn()) {
			bindClickListener(R.id.syncDrawerButton, new OnClickListener() {
				public void onClick(View v) {
					syncInBackground();
				}

			});
		} else {
			ViewHelper.setVisibilityInActivity(this, R.id.syncDrawerButton, View.GONE);
		}

		// The tax checkbox is hidden for non-VAT companies, but refreshJournalReport still reads
		// its checked state.
		ViewHelper.setVisibilityInActivity(this, R.id.taxSummaryCB,
				AppSettings.isCompanyVat() ?
				View.VISIBLE : View.GONE);

		// This checkbox is shown only in Montenegro, and no click listener is bound to it here.
		ViewHelper.setVisibilityInActivity(this, R.id.payRegAutoUpdateCB,
				AppSettings.getCountry() == Country.MONTENEGRO ?
						View.VISIBLE : View.GONE);

		OnClickListener refreshListener = new OnClickListener() {
			public void onClick(View v) {
				refreshJournalReport();
			}

		};
		bindClickListener(R.id.paymentSummaryReportCB, refreshListener);
		bindClickListener(R.id.paymentSummaryCB, refreshListener);
		bindClickListener(R.id.userSalesCB, refreshListener);
		bindClickListener(R.id.partnerSummaryCB, refreshListener);
        bindClickListener(R.id.productSummaryCB, refreshListener);
        bindClickListener(R.id.taxSummaryCB, refreshListener);
        bindClickListener(R.id.invoiceReportCB, refreshListener);
        bindClickListener(R.id.journalInvoiceReportCB, refreshListener);
        bindClickListener(R.id.paymentReportCB, refreshListener);
        bindClickListener(R.id.invoiceSummaryCB, refreshListener);
        // finish() does not return from onCreate, so the certificate check below still runs after
        // an auto-close.
        if (autoCloseCashRegister) {
            performClose();
            finish();
        }

        // The certificate check is skipped in offline mode.
        if (!Site.isOfflineMode()) {
            checkCertificateExpiry();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_journal_close, menu);
		// The menu visibility rules mirror updateButtons; updateButtons triggers them again
		// through invalidateOptionsMenu.
		MenuItem printJournalItem = menu.findItem(R.id.menu_print_journal_action);
		MenuItem syncDrawerItem = menu.findItem(R.id.menu_sync_drawer_action);
		MenuItem closeJournalItem = menu.findItem(R.id.menu_close_journal_action);
        MenuItem exportPdfItem = menu.findItem(R.id.menu_export_pdf_action);
		if (!Settings.isPrintingEnabled()) {
			printJournalItem.setVisible(false);
		}
		if (!AppSettings.isPrinterDrawerYn()) {
			syncDrawerItem.setVisible(false);
		}
		if (journal != null && journal.isOpen() && !xReport) {
			closeJournalItem.setTitle(R.string.close_journal_labelTxt);
			exportPdfItem.setVisible(false);
		} else if (journal != null) {
			// An X-report preview cannot close the journal from the menu.
			if (xReport) {
				closeJournalItem.setVisible(false);
			}
			closeJournalItem.setTitle(R.string.open_journal_labelTxt);
			printJournalItem.setVisible(false);
			exportPdfItem.setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions call the same methods as the matching buttons.
		if (item.getItemId() == R.id.menu_close_journal_action) {
			closeJournal();
			return true;
		} else if (item.getItemId() == R.id.menu_sync_drawer_action) {
			syncInBackground();
			return true;
		}
		if (item.getItemId() == R.id.menu_print_journal_action) {
			printJournal();
			return true;
		}
        if (item.getItemId() == R.id.menu_export_pdf_action) {
            printPdf();
            return true;
        }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sync progress listening is limited to the resumed period.
		cloudSync.unregister();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers sync listening before rebuilding, so a journal changed while paused is shown
		// fresh.
		cloudSync.register();
		updateButtons();
		refreshJournalReport();
		resumed = true;
		// A terminal-check dialog left from before the pause is found by its tag and passed this
		// activity through drainPending.
		SettlementDialog pgf = (SettlementDialog)getFragmentManager().findFragmentByTag("pos_check_fragment");
		if (pgf != null) {
			pgf.drainPending(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Only the journal id survives recreation; the report text is rebuilt in onResume.
		if (journal != null && journal.rowId != null) {
			outState.putLong("journal_id", journal.rowId);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// EventBus delivery is paired with onStop, so DailyReport events arriving while stopped
		// are not delivered here.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

    /**
     * Runs on a background thread with text captured on the UI thread beforehand, so it never
     * reads views itself.
     */
    private class PrintJournalTask implements Runnable {

        final String reportText;
        final String zReportKey;

        /**
         * Create task to print journal report to the currently selected
         * report printer.
         * @param reportText
         * @param zReportKey
         */
        public PrintJournalTask(String reportText, String zReportKey) {
            this.reportText = reportText;
            this.zReportKey = zReportKey;
        }

        @Override
        public void run() {
            if (Format.isEmpty(reportText)) {
                return;
            }

            ReportBuilder text = new ReportBuilder(zReportKey);
            // The preview text is appended as-is to a builder created with the Z-report key, so
            // the printout matches the screen.
            text.getBuffer().append(reportText);
            PrintController printController = new PrintController();
            try {
                // The report is printed with DrawerOpenOption.OPEN, so printing also asks to open
                // the drawer.
                printController.printReport(text, DrawerOpenOption.OPEN);
            } catch (final PrinterException e) {
                Log.debugWithThrowable("JournalCloseActivity", "Error printing journal", e);
                // The error message is posted to the UI thread, since Android UI messages must be
                // shown there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewHelper.showShortMessage(e.getLocalizedMessage());
                    }
                });
            }
        }

    }

}
