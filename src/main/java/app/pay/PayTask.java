/*
 * Runs the payment, finishing, fiscal-check and print flows for one invoice on a background
 * thread, picking the flow from the mode given to the constructor. doInBackground dispatches to
 * runPayment, runFinish, runFiscalCheck or runPrintOnly. Each flow reports progress text through
 * publishProgress, which reaches the callback only while inProgress is set. onPostExecute then
 * hands the same PaymentContext back, with any failure stored in its error fields. Steps that
 * change state register a Revert in the shared reverts list, and a later failure replays all of
 * them through revertAll before the error is returned.
 */
package app.pay;

import eu.ralsaren.pantheonra.enums.PrinterType;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.CrashMonitor;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.DrawerOpenOption;

import db.DbSession;
import app.entity.CashDeposit;
import app.entity.Invoice2;
import app.entity.InvoicePayment;
import app.entity.MoveItemEntity;
import app.entity.MoveSubject;
import app.entity.MoveVetInsurance;
import app.entity.Order;
import app.entity.OrderItemEntity;
import app.entity.OrderItemLinkEntity;
import app.entity.PaymentType;
import app.enums.Country;
import eu.ralsaren.pantheonra.enums.InvoiceType;
import eu.ralsaren.pantheonra.enums.SyncStatus;
import eu.ralsaren.pantheonra.enums.PaymentMethod;
import app.fiscal4.FiscalException;
import app.fiscal4.FiscalSimpleException;
import app.fiscal4.FiscalTimeoutException;
import app.fiscal4.FiscalUtils;
import app.money.BillingException;
import app.money.BillingChecks;
import app.money.FiscalService;
import app.money.InvoiceNumber;
import app.money.Money;
import app.money.PolicyFactory;
import app.money.WarehouseService;
import app.printer.ErrorMessage;
import app.printer.HoldMessage;
import app.printer.PrintResponse;
import app.printer.ResponseListener;
import app.printer2.PrintController;
import app.printer2.PrintException;
import app.report.CompleteInvoiceReport;
import app.report.InvoiceReport;
import app.report.PosTransactionReport;
import app.report.ReportBuilder;
import app.settings.AppSettings;
import app.util.PosTerminalHelper;
import app.util.ViewUtils;
import error.AppException;
import app.mode.LicenseManager;

import java.util.ArrayList;
import java.util.Calendar;

public class PayTask extends AsyncTask<PaymentContext, String, PaymentContext> {

	/**
	 * Mode values passed to the constructor; doInBackground switches on them, and an unknown value
	 * returns the context untouched. REPRINT_MODE reuses runPayment with finished set to false.
	 */
	public final static int PAY_MODE = 0;
	public final static int FINISH_MODE = 1;
	public final static int REPRINT_MODE = 2;
	public final static int REPRINT_DUPLICATE_MODE = 3;
	public final static int FISKAL_CHECK_MODE = 4;

	private final int mode;
	private PaymentListener callback;

	/**
	 * Set in onPreExecute and cleared in onPostExecute; onProgressUpdate drops any message that
	 * arrives outside that window.
	 */
	private boolean inProgress = false;
	/**
	 * Undo steps collected while one run goes forward. An AsyncTask can be executed only once, so
	 * this list belongs to a single payment attempt.
	 */
	private ArrayList<Revert> reverts = new ArrayList<>();

	/**
	 * Passes the terminal's hold and error texts to the progress display; final responses are
	 * handled by the processor's own return value, not here.
	 */
	private ResponseListener posListener = new ResponseListener() {

		@Override
		public void onHold(HoldMessage hold) {
			publishProgress(hold.getText());
		}

		@Override
		public void onError(ErrorMessage error) {
			publishProgress(error.getText());
		}

		@Override
		public void onResponse(PrintResponse response) {
		}
	};

	/**
	 * Shows the Moneta token to the user by appending it to the localized label.
	 */
	private MonetaProcessor.TokenCallback monetaListener = new MonetaProcessor.TokenCallback() {

		@Override
		public void onToken(String token) {
			publishProgress(PantheonRAApplication.getContext().getString(R.string.label_moneta_input_token) + token);
		}
	};

	private ValuProcessor.TokenCallback valuListener = new ValuProcessor.TokenCallback() {

		@Override
		public void onToken(String token) {
			publishProgress(PantheonRAApplication.getContext().getString(R.string.label_valu_input_token) + token);
		}
	};

	public PayTask(int mode, final PaymentListener callback) {
		super();
		this.mode = mode;
		this.callback = callback;
	}

	/**
	 * Takes an unpaid invoice through validation, numbering, ZKI, wallet payments, card terminal,
	 * fiscalization and marking as paid, stopping at the first failure with the error set on the
	 * context. An already paid invoice skips straight to warehouse and printing, which is how
	 * REPRINT_MODE reprints. Print problems do not fail the run: they go into payError while the
	 * invoice stays paid.
	 */
	private PaymentContext runPayment(final PaymentContext payContext) {
		Invoice2 invoice = payContext.session;
		final Context ctx = PantheonRAApplication.getContext();
		FiscalService service = new FiscalService();
		boolean cardPayment = false;
		if (!invoice.paid) {
			PaymentType fiscalPaymentType = null;
			try {
				publishProgress(ctx.getString(R.string.label_checking_invoice));
				// Checked before anything is saved, so this early return needs no revert.
				if (AppSettings.getPosDevice() == null) {
					CrashMonitor.reportTags("Pos device is null when paying bill");
					return payContext.setError(new AppException("Pos device misconfiguration"));
				}
				// A blank JIR means the invoice was never fiscalized, so amounts may still be
				// recomputed and saved; once a JIR exists they are left as they are.
				if (TextUtils.isEmpty(invoice.jirCode)) {
					// calculate paid amount from payments
					Money paidAmount = Money.ZERO;
					// returnAmount is cleared on every attempt so change from an earlier try is
					// not kept when the payments have since been edited.
					for (InvoicePayment payment : invoice.getPayments()) {
						payment.returnAmount = null;
						paidAmount = paidAmount.add(payment.amount);
					}
					invoice.paidAmount = paidAmount;
					// Change goes onto the first cash payment only. Example: total 18.50 with a
					// 20.00 cash payment gives returnAmount 1.50. If no payment is cash, the
					// overpayment is left without a returnAmount.
					if (paidAmount.isGreaterThan(invoice.totalAmountWithTax)) {
						for (InvoicePayment payment : invoice.getPayments()) {
							PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
							if (paymentType.paymentMethod == PaymentMethod.CASH) {
								payment.returnAmount = invoice.paidAmount.subtract(invoice.totalAmountWithTax);
								payment.save();
								break;
							}
						}
					}
					invoice.save();
					PolicyFactory.createCalculator().validate(invoice);
					service.validateInvoice(invoice);
				}
			} catch (RuntimeException re) {
				CrashMonitor.report(re);
				BillingException ex = new BillingException(R.string.error_invoice_recheck, re);
				return payContext.setError(ex);
			} catch (BillingException bex) {
				Log.warn("PayTask", "Fiskal check failed: " + bex.getMessage());
				return payContext.setError(bex);
			}

			// The revert is registered before the number is generated, so a failure inside
			// generateInvoiceNumber still releases the counter.
			if (TextUtils.isEmpty(invoice.jirCode)) {
				reverts.add(new Revert() {

					@Override
					public void undo() {
						revertInvoiceNumber();
						Log.debug("PayTask", "Revert numbering");
					}
				});
				// getTotals is null only before the first numbering, so the message appears only
				// then.
				if (invoice.getTotals() == null) {
					publishProgress(ctx.getString(R.string.label_generating_invoice_number));
				}
				try {
					generateInvoiceNumber(invoice, payContext.finished);
				} catch (BillingException ex) {
					revertAll();
					Log.error("PayTask", "Error while generating invoice number");
					CrashMonitor.report(ex);
					return payContext.setError(ex);
				}
			}

			// Computing the ZKI here makes a ZKI failure stop the run before any Moneta, Valu or
			// card money is taken.
			if (AppSettings.isFiscalizationRequired() && FiscalUtils.isBlank(invoice.jirCode)) {
				publishProgress(ctx.getString(R.string.label_generating_zki));
				try {
					generateZki(invoice, service);
				} catch (BillingException ex) {
					revertAll();
					CrashMonitor.report(ex);
					Log.error("PayTask", "Revert while trying to generate ZKI");
					return payContext.setError(ex);
				}
			}

			// Only Slovenia uses the Moneta type. fiscalPaymentType also keeps that type out of
			// the card terminal loop below.
			if (AppSettings.getCountry() == Country.SLOVENIA) {
				fiscalPaymentType = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
			}

			if (fiscalPaymentType != null && LicenseManager.hasFullAccess()) {
				// PAY with Moneta
				InvoicePayment payment = invoice.findPaymentByUid(AppSettings.getMonetaPaymentType());
				if (payment != null) {
					publishProgress(ctx.getString(R.string.label_moneta_getting_token));
					MonetaProcessor monetaProcessor = new MonetaProcessor();
					try {
						// The Moneta step adds no revert of its own; on failure only the earlier
						// steps are undone.
						monetaProcessor.processPayment(payment, monetaListener);
					} catch (AppException ex) {
						revertAll();
						Log.error("PayTask", "Revert while Moneta payment");
						CrashMonitor.report(ex);
						return payContext.setError(ex);
					}
				}
			}

			PaymentType valuPayment = null;
			if (AppSettings.getCountry() == Country.SLOVENIA) {
				valuPayment = PaymentType.findByCode(AppSettings.getValuPaymentType());
			}

			if (valuPayment != null && LicenseManager.hasFullAccess()) {
				// PAY with Valu
				InvoicePayment payment = invoice.findPaymentByUid(AppSettings.getValuPaymentType());
				if (payment != null) {
					publishProgress(ctx.getString(R.string.label_valu_getting_token));
					ValuProcessor valuProcessor = new ValuProcessor();
					try {
						if (false) {
							throw (AppException) null;
						}
						valuProcessor.startPayment(payment, valuListener);
					} catch (AppException ex) {
						revertAll();
						Log.error("PayTask", "Revert while TS wallet payment");
						CrashMonitor.report(ex);
						return payContext.setError(ex);
					}
				}
			}

			if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullAccess()) {
				// collect card payments
				ArrayList<InvoicePayment> cardPayments = new ArrayList<>();
				for (InvoicePayment payment : invoice.getPayments()) {
					PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
					if (paymentType.paymentMethod == PaymentMethod.CARD
							&& !paymentType.equals(fiscalPaymentType)) {
						cardPayments.add(payment);
					}
				}
				// process card payments
				if (cardPayments.size() > 0) {
					publishProgress(ctx.getString(R.string.label_validate_card_transaction));
					// The terminal is pinged before the configuration is checked. Missing IP or
					// port is reported first, then an unreachable terminal; both revert the
					// numbering and ZKI steps.
					PosTerminalHelper.PingResult pingResult = PosTerminalHelper.pingPosTerminal();
					if (TextUtils.isEmpty(AppSettings.getPosTerminalIp()) || TextUtils.isEmpty(AppSettings.getPosTerminalPort())) {
						revertAll();
						return payContext.setError(new AppException(R.string.error_pos_not_configured));
					} else if (!pingResult.reachable) {
						revertAll();
						return payContext.setError(new AppException(R.string.error_pos_not_detected));
					} else {
						// Each approved transaction returns its own Revert, so a failure on a
						// later card, in fiscalization or in finishing also undoes earlier card
						// transactions.
						for (InvoicePayment payment : cardPayments) {
							publishProgress(ctx.getString(R.string.label_validate_card_transaction) + " " + payment.paymentTypeName);
							PosTransactionProcessor posTransProcessor = new PosTransactionProcessor(posListener);
							try {
								cardPayment = true;
								reverts.add(posTransProcessor.startPayment(payment));
							} catch (PaymentFailureException pfe) {
								// With that setting, the terminal's failure result is printed for
								// the customer. A print error there is ignored so the payment
								// failure stays the returned error.
								if (AppSettings.isExtraFeatureDisabled()) {
									try {
										printPosResponse(pfe.getResult());
									} catch (AppException ex) {
										// ignore exception on printing error result
									}
								}
								revertAll();
								Log.error("PayTask", "Revert while POS payment");
								CrashMonitor.report(pfe);
								return payContext.setError(pfe);
							} catch (AppException ex) {
								revertAll();
								Log.error("PayTask", "Revert while POS payment");
								CrashMonitor.report(ex);
								return payContext.setError(ex);
							}
						}
					}
				}
			}

			// This revert clears both fiscal codes, so after any later failure the invoice reads
			// as never fiscalized and a retry goes through the whole path again.
			if (AppSettings.isFiscalizationRequired()) {
				reverts.add(new Revert() {

					@Override
					public void undo() {
						invoice.jirCode = null;
						invoice.zkiCode = null;
						invoice.save();
						Log.debug("PayTask", "Revert jir and zki code");
					}
				});
				try {
					// When a JIR already exists, nothing fiscal is redone.
					if (FiscalUtils.isBlank(invoice.jirCode)) {
						publishProgress(ctx.getString(R.string.label_generating_zki));
						invoice.zkiCode = generateZki(invoice, service);
						publishProgress(ctx.getString(R.string.label_invoice_fiscalizing));
						// fiscalize can return without a JIR (timeout or simple fiscal error
						// stored in payContext.card), and the run then still goes on to mark the
						// invoice paid.
						fiscalize(invoice, payContext, service);
					}
				} catch (AppException ex) {
					revertAll();
					Log.error("PayTask", "Revert while generating zki and jir code");
					CrashMonitor.report(ex);
					return payContext.setError(ex);
				}
			}

			try {
				// finishInvoice undoes its own changes before throwing, so revertAll here only has
				// to undo the earlier steps.
				reverts.addAll(finishInvoice(invoice));
			} catch (BillingException ex) {
				revertAll();
				Log.error("PayTask", "Revert while finishing invoice");
				CrashMonitor.report(ex);
				return payContext.setError(ex);
			}
		}

		// The warehouse update runs for paid and just-finished invoices alike. Its failure lands
		// in payContext.cause and does not stop printing.
		if (AppSettings.isFeatureAvailable()) {
			if (!invoice.warehouseUpdated) {
				publishProgress(ctx.getString(R.string.label_update_warehouse));
				updateWarehouse(invoice, payContext);
			}
		} else {
			invoice.warehouseUpdated = false;
		}

		publishProgress(ctx.getString(R.string.label_print_invoice));
		// With that printer type, the run waits three seconds after a card payment before printing
		// the invoice.
		if (cardPayment && AppSettings.getPrinterType() == PrinterType.ASSECO_ICT220) {
			SystemClock.sleep(3000);
		}
		AppException printError = printInvoice(invoice, payContext.manual);
		payContext.payError = printError;

		// The POS slip is printed only when this run took a card payment and the terminal reports
		// a pending transaction for the invoice's payments. A failure is shown as a toast and
		// reported, not returned.
		if (cardPayment && AppSettings.isExtraFeatureDisabled() && new PosTransactionProcessor(posListener).hasPendingTransaction(invoice.getPayments())) {
			try {
				// sleep a little before printing pos slip
				SystemClock.sleep(1500);
				printPosSlip(invoice);
			} catch (AppException e) {
				ViewUtils.showLongToastById(e.getErrorCode());
				Log.debugWithThrowable("PayTask", "Error printing invoice", e);
				CrashMonitor.report(e);
			}
		}
		return payContext;
	}

	/**
	 * Finishes an invoice without collecting money: it validates, numbers, fiscalizes and marks
	 * the invoice paid, with no amount recomputation and no wallet or card steps. Success marks it
	 * READY for sync. The flow uses the same revert handling as runPayment.
	 */
	private PaymentContext runFinish(final PaymentContext payContext) {
		Invoice2 invoice = payContext.session;
		final Context ctx = PantheonRAApplication.getContext();
		FiscalService service = new FiscalService();

		// When a JIR already exists, everything except the warehouse update is skipped.
		if (FiscalUtils.isBlank(invoice.jirCode)) {
			// doesn't have a fiscal number
			try {
				publishProgress(ctx.getString(R.string.label_checking_invoice));
				PolicyFactory.createCalculator().validate(invoice);
				service.validateInvoice(invoice);
			} catch (RuntimeException re) {
				CrashMonitor.report(re);
				BillingException ex = new BillingException(R.string.error_invoice_recheck, re);
				return payContext.setError(ex);
			} catch (BillingException bex) {
				Log.warn("PayTask", "Fiskal check failed: " + bex.getMessage());
				return payContext.setError(bex);
			}

			if (invoice.getTotals() == null) {
				publishProgress(ctx.getString(R.string.label_generating_invoice_number));
			}
			// finished is false in this mode, so generateInvoiceNumber keeps the invoice's own
			// date and only adjusts it.
			try {
				reverts.add(new Revert() {

					@Override
					public void undo() {
						revertInvoiceNumber();
					}
				});
				generateInvoiceNumber(invoice, payContext.finished);
			} catch (BillingException ex) {
				revertAll();
				Log.error("PayTask", "Revert while generating invoice number");
				CrashMonitor.report(ex);
				return payContext.setError(ex);
			}

			if (AppSettings.isFiscalizationRequired()) {
				publishProgress(ctx.getString(R.string.label_generating_zki));
				reverts.add(new Revert() {

					@Override
					public void undo() {
						invoice.jirCode = null;
						invoice.zkiCode = null;
						invoice.save();
						Log.debug("PayTask", "Revert jir and zki code");
					}
				});
				try {
					invoice.zkiCode = generateZki(invoice, service);
					publishProgress(ctx.getString(R.string.label_invoice_fiscalizing));
					fiscalize(invoice, payContext, service);
				} catch (FiscalException | BillingException ex) {
					revertAll();
					Log.error("PayTask", "Revert while generating zki and jir code");
					CrashMonitor.report(ex);
					return payContext.setError(ex);
				}
			}

			try {
				reverts.addAll(finishInvoice(invoice));
			} catch (BillingException ex) {
				revertAll();
				Log.error("PayTask", "Revert while finishing invoice");
				CrashMonitor.report(ex);
				return payContext.setError(ex);
			}

			// READY is set after finishing and again after a warehouse update, so the sync sees
			// the stock change too.
			invoice.updateSyncStatus(SyncStatus.READY);
		}

		if (AppSettings.isFeatureAvailable()) {
			if (!invoice.warehouseUpdated) {
				publishProgress(ctx.getString(R.string.label_updating_stock));
				updateWarehouse(invoice, payContext);
				invoice.updateSyncStatus(SyncStatus.READY);
			}
		} else {
			invoice.warehouseUpdated = false;
		}

		return payContext;
	}

	/**
	 * Sends the invoice through the legacy fiscal call only. No reverts are registered, so a
	 * failure just returns the error on the context.
	 */
	private PaymentContext runFiscalCheck(final PaymentContext payContext) {
		Invoice2 invoice = payContext.session;
		final Context ctx = PantheonRAApplication.getContext();
		FiscalService service = new FiscalService();

		if (AppSettings.isFiscalizationRequired()) {
			try {
				publishProgress(ctx.getString(R.string.label_invoice_fiscalizing));
				fiscalizeLegacy(invoice, payContext, service);
			} catch (FiscalException | BillingException ex) {
				Log.error("PayTask", "Revert while generating zki and jir code");
				CrashMonitor.report(ex);
				return payContext.setError(ex);
			}
		}
		return payContext;
	}

	/**
	 * Reprints an invoice that is already paid without touching its fiscal or payment state. An
	 * unpaid invoice is refused.
	 */
	private PaymentContext runPrintOnly(PaymentContext payContext) {
		Invoice2 invoice = payContext.session;
		final Context ctx = PantheonRAApplication.getContext();

		if (!invoice.paid) {
			return payContext.setError(new AppException("Invoice not finished"));
		}
		PaymentType monetaPayment = null;
		if (AppSettings.getCountry() == Country.SLOVENIA) {
			monetaPayment = PaymentType.findByCode(AppSettings.getMonetaPaymentType());
		}

		boolean cardPayments = false;
		// Unlike runPayment, the card check here also requires isExtraFeatureDisabled, so a slip
		// can only follow when that setting is on.
		if (AppSettings.isPosTerminalUse() && LicenseManager.hasFullAccess() && AppSettings.isExtraFeatureDisabled()) {
			// collect card payments
			for (InvoicePayment payment : invoice.getPayments()) {
				PaymentType paymentType = PaymentType.findById(payment.paymentTypeId);
				if (paymentType.paymentMethod == PaymentMethod.CARD
						&& !paymentType.equals(monetaPayment)) {
					cardPayments = true;
					break;
				}
			}
		}
		
		publishProgress(ctx.getString(R.string.label_print_invoice));
		AppException printError = printInvoice(invoice, payContext.manual);
		payContext.payError = printError;

		if (cardPayments && AppSettings.isExtraFeatureDisabled() && new PosTransactionProcessor(posListener).hasPendingTransaction(invoice.getPayments())) {
			try {
				// sleep a little before printing pos slip
				SystemClock.sleep(1500);
				printPosSlip(invoice);
			} catch (AppException e) {
				ViewUtils.showLongToastById(e.getErrorCode());
				Log.debugWithThrowable("PayTask", "Error printing invoice", e);
				CrashMonitor.report(e);
			}
		}

		return payContext;
	}

	/**
	 * Serbia prints with InvoiceReport and every other country with CompleteInvoiceReport. Both
	 * return null on success or the error instead of throwing.
	 */
	static AppException printInvoice(Invoice2 invoice, boolean manual) {
		if (AppSettings.getCountry() == Country.SERBIA) {
			return printSerbia(invoice, manual);
		} else {
			return printWithDriver(invoice, manual);
		}
	}

	/**
	 * Builds the report and logs its text. With full access it prints through PrintController and
	 * opens the drawer; otherwise it uses the report's own print. A manual print adds a second
	 * copy after the configured wait, rebuilt with a null title.
	 */
	static AppException printWithDriver(Invoice2 invoice, boolean manual) {
		PrintController printController = null;
		CompleteInvoiceReport completeReport = null;
		ReportBuilder reportBuilder = null;
		try {
			completeReport = new CompleteInvoiceReport(invoice.entityId);
			reportBuilder = new ReportBuilder(completeReport.getTitle());
			completeReport.printReport(reportBuilder);
			reportBuilder.printToLog();
			if (LicenseManager.hasFullAccess()) {
				printController = new PrintController();

				// print with proper printer controller
				try {
					printController.printReport(reportBuilder, DrawerOpenOption.OPEN);
					if (manual) {
						try {
							Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
						} catch (InterruptedException e) {
							// ignore exception
						}
						completeReport = new CompleteInvoiceReport(invoice.entityId);
						reportBuilder = new ReportBuilder(null);
						completeReport.printReport(reportBuilder);
						printController.printReport(reportBuilder, DrawerOpenOption.OPEN);
					}
				} catch (PrintException ex) {
					Log.debugWithThrowable("PayTask", "Printer error", ex);
					invoice.ensureFiscalNumber();
					return new AppException(R.string.error_print_driver_error_arg, ex, ex.getLocalizedMessage());
				}
			} else {
				completeReport.print(reportBuilder);
			}
			return null;
		} catch (BillingException be) {
			Log.debugWithThrowable("PayTask", "Error printing invoice", be);
			CrashMonitor.report(be);
			return be;
		} catch (RuntimeException re) {
			Log.debugWithThrowable("PayTask", "Error printing invoice", re);
			CrashMonitor.report(re);
			return new AppException(R.string.error_print, re);
		}
	}

	/**
	 * Same flow as printWithDriver, but with InvoiceReport in place of CompleteInvoiceReport.
	 */
	static AppException printSerbia(Invoice2 invoice, boolean manual) {
		PrintController printController = null;
		InvoiceReport reportGenerator = null;
		ReportBuilder reportBuilder = null;
		try {
			reportGenerator = new InvoiceReport(invoice.entityId);
			reportBuilder = new ReportBuilder(reportGenerator.getTitle());
			reportGenerator.printReport(reportBuilder);
			reportBuilder.printToLog();
			if (LicenseManager.hasFullAccess()) {
				printController = new PrintController();

				// print with proper printer controller
				try {
					printController.printReport(reportBuilder, DrawerOpenOption.OPEN);
					if (manual) {
						try {
							Thread.sleep(AppSettings.getPrinterDoublePrintWaitTime());
						} catch (InterruptedException e) {
							// ignore exception
						}
						reportGenerator = new InvoiceReport(invoice.entityId);
						reportBuilder = new ReportBuilder(null);
						reportGenerator.printReport(reportBuilder);
						printController.printReport(reportBuilder, DrawerOpenOption.OPEN);
					}
				} catch (PrintException ex) {
					Log.debugWithThrowable("PayTask", "Printer error", ex);
					invoice.ensureFiscalNumber();
					return new AppException(R.string.error_print_driver_error_arg, ex, ex.getLocalizedMessage());
				}
			} else {
				reportGenerator.print(reportBuilder);
			}
			return null;
		} catch (BillingException be) {
			Log.debugWithThrowable("PayTask", "Error printing invoice", be);
			CrashMonitor.report(be);
			return be;
		} catch (RuntimeException re) {
			Log.debugWithThrowable("PayTask", "Error printing invoice", re);
			CrashMonitor.report(re);
			return new AppException(R.string.error_print, re);
		}
	}

	/**
	 * Marks the invoice delivered and paid, updates any linked vet insurance, and re-sums the
	 * order linked to the first invoice item that has an order link. It returns the reverts for
	 * the caller's list. The earlier flag values are captured first, so the undo resets only flags
	 * this call changed: an invoice already delivered but unpaid gets paid set back to false and
	 * stays delivered.
	 */
	static ArrayList<Revert> finishInvoice(final Invoice2 invoice) throws BillingException {
		Log.debug("PayTask", "Revert finish invoice");
		ArrayList<Revert> rvs = new ArrayList<>();
		final boolean wasNotDelivered = !invoice.delivered;
		final boolean wasNotPaid = !invoice.paid;
		try {
			// The revert is added before the flags change, so the catch block below can roll back
			// even when the save itself fails.
			rvs.add(new Revert() {

				@Override
				public void undo() {
					if (wasNotDelivered)
						invoice.delivered = false;
					if (wasNotPaid)
						invoice.paid = false;
					invoice.save();
				}
			});
			invoice.delivered = true;
			invoice.paid = true;
			invoice.save();
			MoveVetInsurance veti = MoveVetInsurance.findByInvoiceId(invoice.entityId);
			if (veti != null)
				veti.updateStatus();
			Order tmpOrder = null;
			// Only the first item that has an order link counts; the loop breaks there, so items
			// of other orders are not re-summed.
			for (MoveItemEntity mie : invoice.getItems()) {
				OrderItemLinkEntity oil = OrderItemLinkEntity.findByInvoiceItemId(mie.entityId);
				if (oil != null) {
					OrderItemEntity oie = OrderItemEntity.findById(oil.orderItemId);
					Order order = Order.findById(oie.orderId);
					tmpOrder = order;
					break;
				}
			}
			if (tmpOrder != null) {
				final Order order = tmpOrder;
				rvs.add(new Revert() {

					@Override
					public void undo() {
						order.sumItemAmounts();
					}
				});
				order.sumItemAmounts();
			}
			return rvs;
		} catch (RuntimeException ex) {
			// On a runtime failure the reverts collected so far are undone here, before the error
			// is wrapped for the caller.
			for (Revert rv : rvs)
				rv.undo();
			throw new BillingException(R.string.error_invoice_cant_mark_as_paid, ex);
		}
	}

	/**
	 * Requests a JIR for the invoice and saves it. In Montenegro, when the last initial cash
	 * deposit exists but is not registered, it returns at once and leaves the JIR blank. Timeouts
	 * and simple fiscal errors are stored in payContext.card instead of thrown, so callers carry
	 * on. Other runtime errors become BillingException.
	 */
	static PaymentContext fiscalize(final Invoice2 invoice, PaymentContext payContext,
			FiscalService fiscalService)
			throws FiscalException, BillingException {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		if (AppSettings.getCountry() == Country.MONTENEGRO
				&& CashDeposit.findLastInitial() != null && !CashDeposit.findLastInitial().registered) {
			return payContext;
		}
		if (AppSettings.isFiscalizationRequired()) {
			try {
				invoice.jirCode = fiscalService.fiscalizeInvoice(invoice.entityId);
				invoice.save();
			} catch (FiscalTimeoutException fte) {
				payContext.card = fte;
			} catch (FiscalSimpleException fse) {
				CrashMonitor.report(fse);
				payContext.card = fse;
			} catch (RuntimeException e) {
				throw new BillingException(R.string.error_fiskal_invoke, e);
			}
		}
		return payContext;
	}

	/**
	 * Same error handling as fiscalize, but uses the Serbian copy call, has no Montenegro check
	 * and does not save the invoice.
	 */
	static PaymentContext fiscalizeLegacy(final Invoice2 invoice, PaymentContext payContext,
			FiscalService fiscalService)
			throws FiscalException, BillingException {
		if (AppSettings.isFiscalizationRequired()) {
			try {
				invoice.jirCode = fiscalService.fiscalizeSerbianCopy(invoice.entityId);
			} catch (FiscalTimeoutException fte) {
				payContext.card = fte;
			} catch (FiscalSimpleException fse) {
				CrashMonitor.report(fse);
				payContext.card = fse;
			} catch (RuntimeException e) {
				throw new BillingException(R.string.error_fiskal_invoke, e);
			}
		}
		return payContext;
	}

	/**
	 * Creates the totals record on first use and refreshes the subject's number, then validates
	 * the date. With saleFinishProcess false and a date already set, the date is only adjusted and
	 * must fall after the journal start. Otherwise the date is refreshed and must be both valid
	 * and after the journal start. BillingException is not a RuntimeException, so a date error
	 * passes through as is, while other runtime errors are wrapped as numbering errors.
	 */
	static void generateInvoiceNumber(Invoice2 invoice, boolean saleFinishProcess) throws BillingException {
		InvoiceNumber totals = invoice.getTotals();
		MoveSubject subject = invoice.getSubject();
		try {
			if (totals == null) {
				invoice.initTotals();
			}
			if (subject != null) {
				subject.refreshInvoiceNumber();
				subject.save();
			}
			if (!saleFinishProcess && invoice.date != null) {
				BillingChecks.adjustDates(invoice);
				if (!BillingChecks.isInvoiceDateAfterJournalStart(invoice))
					throw new BillingException(R.string.error_invoice_date);
			} else {
				BillingChecks.refreshInvoiceDate(invoice);
				if (!BillingChecks.isInvoiceDateValid(invoice) || !BillingChecks.isInvoiceDateAfterJournalStart(invoice))
					throw new BillingException(R.string.error_invoice_date);
			}
			invoice.save();
		} catch (RuntimeException ex) {
			throw new BillingException(R.string.error_generating_invoice_number, ex);
		}
	}

	/**
	 * Computes a ZKI only when fiscalization is on and no JIR exists; in every other case it
	 * returns the stored zkiCode. The empty-code BillingException is itself an AppException, so
	 * the catch below rewraps it as error_zki_arg carrying its message.
	 */
	static String generateZki(Invoice2 invoice, FiscalService fiscalService) throws BillingException {
		if (AppSettings.isFiscalizationRequired()) {
			try {
				if (FiscalUtils.isBlank(invoice.jirCode)) {
					String zki = fiscalService.computeSecurityCode(invoice.date,
							invoice.getTotals(), invoice.totalAmountWithTax);
					if (TextUtils.isEmpty(zki)) {
						throw new BillingException(R.string.error_zki);
					}
					return zki;
				}
			} catch (AppException e) {
				throw new BillingException(R.string.error_zki_arg, e, e.getMessage());
			} catch (RuntimeException re) {
				throw new BillingException(R.string.error_zki, re);
			}
		}
		return invoice.zkiCode;
	}

	/**
	 * Prints signature receipts for card transactions and does nothing if the report text is
	 * empty. The drawer is not opened. A positive printer error code is shown as a toast, and the
	 * PrintException is rethrown unchanged.
	 */
	private static void printPosSlip(final Invoice2 invoice) throws AppException {
		try {
			ReportBuilder reportBuilder = new ReportBuilder("slip_" + invoice.number.toString());
			PosTransactionReport.printSignatureReceipts(reportBuilder, invoice);
			if (!TextUtils.isEmpty(reportBuilder.getText())) {
				reportBuilder.printToLog();
				PrintController printController = new PrintController();
				printController.printReport(reportBuilder, DrawerOpenOption.SKIP);
			}
		} catch (PrintException ex) {
			if (ex.getErrorCode() > 0) {
				ViewUtils.showLongToastById(ex.getErrorCode());
			}
			Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
			CrashMonitor.report(ex);
			throw ex;
		} catch (RuntimeException ex) {
			Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
			CrashMonitor.report(ex);
			throw new AppException(R.string.error_print, ex);
		}
	}

	/**
	 * Prints the terminal's response for a failed card payment without opening the drawer. Printer
	 * errors always show a toast and come back wrapped with the driver message.
	 */
	private static void printPosResponse(PrintResponse response) throws AppException {
		try {
			PosTransactionReport report = new PosTransactionReport(response);
			ReportBuilder reportBuilder = new ReportBuilder(report.getResponseFileName());
			report.printReport(reportBuilder);
			reportBuilder.printToLog();
			PrintController printController = new PrintController();
			printController.printReport(reportBuilder, DrawerOpenOption.SKIP);
		} catch (PrintException ex) {
			ViewUtils.showLongToastById(ex.getErrorCode());
			Log.debugWithThrowable("PayTask", "Error printing pos terminal response", ex);
			CrashMonitor.report(ex);
			throw new AppException(R.string.error_print_driver_error_arg, ex, ex.getLocalizedMessage());
		} catch (RuntimeException re) {
			Log.debugWithThrowable("PayTask", "Error printing pos terminal response", re);
			CrashMonitor.report(re);
			throw new AppException(R.string.error_print, re);
		}
	}

	/**
	 * Runs every registered undo in the order it was added; the list is not cleared afterwards.
	 */
	private void revertAll() {
		for (Revert revert : reverts) {
			revert.undo();
		}
	}

	/**
	 * Releases the reserved output number. A failure is only logged, so the remaining reverts
	 * still run.
	 */
	private void revertInvoiceNumber() {
		try {
			InvoiceNumber.releaseOutputNumbers("invoice_output_number");
		} catch (BillingException e) {
			Log.debugWithThrowable("PayTask", "Error reverting invoice counter", e);
		}
	}

	/**
	 * Applies the invoice to stock inside one transaction unless it is a training invoice. Only a
	 * successful call marks the transaction successful, and endTransaction2 in finally closes it
	 * either way. Failures are stored in payContext.cause, not thrown.
	 */
	private static PaymentContext updateWarehouse(final Invoice2 invoice, PaymentContext payContext) {
		if (AppSettings.isFeatureAvailable() && invoice.type != InvoiceType.TRAINING) {
			if (!invoice.warehouseUpdated) {
				DbSession.beginTransaction2();
				try {
					WarehouseService.updateWarehouseByOutputInvoice(invoice.entityId);
					DbSession.markTransactionSuccessful();
				} catch (BillingException be) {
					CrashMonitor.report(be);
					payContext.cause = be;
				} catch (RuntimeException e) {
					CrashMonitor.report(e);
					payContext.cause = new BillingException(R.string.error_warehouse_update, e);
				} finally {
					DbSession.endTransaction2();
				}
			}
		} else {
			invoice.warehouseUpdated = false;
		}
		return payContext;
	}

	/**
	 * finished is true only in PAY_MODE; generateInvoiceNumber uses it to choose between
	 * refreshing and adjusting the invoice date. REPRINT_DUPLICATE_MODE is skipped when only
	 * Kosovo fiscal printing is set, and the context then comes back unchanged.
	 */
	@Override
	protected PaymentContext doInBackground(PaymentContext... params) {
		PaymentContext payContext = params[0];
		if (mode == PAY_MODE) {
			payContext.finished = true;
			return runPayment(payContext);
		} else if (mode == FINISH_MODE) {
			payContext.finished = false;
			return runFinish(payContext);
		} else if (mode == FISKAL_CHECK_MODE) {
			payContext.finished = false;
			return runFiscalCheck(payContext);
		} else if (mode == REPRINT_MODE) {
			payContext.finished = false;
			return runPayment(payContext);
		} else if (mode == REPRINT_DUPLICATE_MODE && !AppSettings.isKosovoFiscalOnly()) {
			payContext.finished = false;
			return runPrintOnly(payContext);
		} else {
			return payContext;
		}
	}

	/**
	 * Clears any message left from an earlier run before the background work starts.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		inProgress = true;
		callback.onMessage("");
	}

	/**
	 * Runs on the UI thread and returns the context whether the flow failed or not; the callback
	 * reads the error fields to tell which.
	 */
	@Override
	protected void onPostExecute(PaymentContext result) {
		super.onPostExecute(result);
		inProgress = false;
		callback.onPaymentResult(result);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (inProgress)
			callback.onMessage(values[0]);
	}

	// helper classes

	public abstract static class Revert {

		/**
		 * Restores one completed step. Anonymous classes here and the terminal processor's
		 * startPayment provide the implementations.
		 */
		public abstract void undo();
	}
}
