/*
 * Builds a printable payment report in up to eight text parts on a background AsyncTask and hands
 * the joined text to a ReportCallback. refresh() drops the cached parts when the filters differ
 * from the last refresh, then generate() skips parts already cached and starts a task only for the
 * rest. onPostExecute merges new parts into the cache and fills gaps from it before deliverContent
 * joins the parts chosen by the stored request. preview() always rebuilds on an A4 builder and
 * bypasses the cache, while the retained instance keeps task, cache and loading flag across
 * activity recreation.
 */
package eu.ralsaren.pantheonra.view.report;

import eu.ralsaren.pantheonra.enums.PaidBill;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.ReversalBill;
import eu.ralsaren.pantheonra.enums.YesNoBlank;
import app.config.AppSettings;
import app.enums.Country;
import app.money.BillingException;
import app.report.InvoiceReport5;
import app.report.PartnerSummary;
import app.report.PaymentSummary;
import app.report.PaymentSummaryReport;
import app.report.ProductSummaryReport;
import app.report.ReportBuilder;
import app.report.TaxSummaryReport2;
import app.report.UserSalesReport;
import eu.ralsaren.pantheonra.util.Format;
import app.util.ViewHelper;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

public class ReportFragment extends Fragment {

	// Generator task
	private ReportGenerateTask task = null;
	/**
	 * True from the moment generate() starts a task until a non-cancelled onPostExecute runs; a
	 * request served fully from the cache leaves it unchanged.
	 */
	private boolean loading;

	// Current content
	private ReportContent content = new ReportContent();
	/**
	 * The request last given to refresh(), or to preview() before any refresh. Its include flags
	 * decide which parts deliverContent joins, for previews as well.
	 */
	private ReportRequest request;
	// Copy of the request whose filters produced the cached parts
	private ReportRequest cachedFilters;

	// Content callback
	private ReportCallback callback;

	/**
	 * Generator task
	 */
	private class ReportGenerateTask extends
			AsyncTask<ReportRequest, Void, ReportContent> {

		/**
		 * Generate reports
		 */
		@Override
		protected ReportContent doInBackground(ReportRequest... p) {
			// A fresh result per run; a part left null means it was not requested or not reached,
			// and onPostExecute treats it as missing.
			ReportContent result = new ReportContent();
			// Each part after the first is skipped once the task is cancelled, so cancellation
			// takes effect only between parts, not inside a load or print.
			try {
				ReportRequest request = p[0];
				// Every part gets its own builder so each text field holds only that part's lines;
				// the main part uses this first one.
				ReportBuilder document = createDocument(request);
				if (request.preview) {
					result.preview = true;
				}

				// Generate main summary report
				if (request.includeMain) {
					document.addLine("");
					document.addDashedText(getResourceText(R.string.payment_summary_title));
					document.addLine("");
					document.addCompanyInfo();
					document.addDate();
					document.addLine("");
					document.addMerchant();
					document.addOperator();
					document.addLine("");
					// Filter lines are printed only for filters that are set: a null value or the
					// enum's blank value adds nothing.
					if (request.reference != null) {
						document.addLine(getResourceText(R.string.fields_reference)
								+ ": " + request.reference);
					}
					if (request.reversalType != null
							&& request.reversalType != ReversalBill.REVERSAL_BLANK) {
						document.addLine(getResourceText(R.string.report_invoice_reversal)
								+ request.reversalType.toString());
					}
					if (request.paidBillType != null
							&& request.paidBillType != PaidBill.PAID_BILL_BLANK) {
						document.addLine(getResourceText(R.string.invoice_type_paid) 
								+ request.paidBillType.toString());
					}
					if (request.answer != null
							&& request.answer != YesNoBlank.Blank) {
						document.addLine(getResourceText(R.string.invoice_header_fiscal)
								+ request.answer.toString());
					}
					// The period lines are always printed; a missing start or end date leaves the
					// text after the label empty.
					document.addLine(getResourceText(R.string.report_invoices_summary_from)
							+ (request.startDate == null ? ""
									: Format.localDate(request.startDate)));
					document.addLine(getResourceText(R.string.report_invoices_summary_to)
							+ (request.endDate == null ? ""
									: Format.localDate(request.endDate)));
					document.addLine("");
					result.mainText = document.getText();
				}

				// Generate summary report
				if (request.includeHeader && !isCancelled()) {
					document = createDocument(request);
					PaymentSummary summary = new PaymentSummary();
					// Every loader gets the same source, date range and filters printed in the
					// main part, so all parts cover the same set of documents.
					summary.loadPaymentTotalsFiltered(request.source,
							request.startDate, request.endDate,
							request.reversalType, request.paidBillType,
							request.answer, request.reference);
					summary.print(document);
					document.addLine("");
					result.headerText = document.getText();
				}

				// Generate payment summary report
				if (request.includeDetail && !isCancelled()) {
					document = createDocument(request);
					PaymentSummaryReport payments = new PaymentSummaryReport();
					payments.loadFiltered(request.source, request.startDate,
							request.endDate, request.reversalType,
							request.paidBillType, request.answer,
							request.reference);
					payments.print(document);
					document.addLine("");
					result.detailText = document.getText();
				}

				// Generate summary users invoices report
				if (request.includeFooter && !isCancelled()) {
					document = createDocument(request);
					UserSalesReport sales = new UserSalesReport();
					sales.loadFiltered(request.source, request.startDate,
							request.endDate, request.reversalType,
							request.paidBillType, request.answer,
							request.reference);
					sales.print(document);
					document.addLine("");
					result.footerText = document.getText();
				}

				// Generate summary partner totals
				if (request.includeTotal && !isCancelled()) {
					document = createDocument(request);
					PartnerSummary partners = new PartnerSummary();
					partners.loadPartnerTotalsFiltered(request.source,
							request.startDate, request.endDate,
							request.reversalType, request.paidBillType,
							request.answer, request.reference);
					partners.print(document);
					document.addLine("");
					result.totalText = document.getText();
				}

				// Generate summary product totals report
				if (request.includeNote && !isCancelled()) {
					document = createDocument(request);
					ProductSummaryReport products = new ProductSummaryReport();
					products.loadFiltered(request.source, request.startDate,
							request.endDate, request.reversalType,
							request.paidBillType, request.answer,
							request.reference);
					products.print(document);
					document.addLine("");
					result.noteText = document.getText();
				}

				// Generate summary tax report
				if (request.includeSignature && !isCancelled()) {
					document = createDocument(request);
					TaxSummaryReport2 taxes = new TaxSummaryReport2();
					taxes.loadFiltered(request.source, request.startDate,
							request.endDate, request.reversalType,
							request.paidBillType, request.answer,
							request.reference);
					taxes.print(document);
					document.addLine("");
					result.signatureText = document.getText();
				}

				// Generate detailed documents report
				if (request.includeItems && !isCancelled()) {
					document = createDocument(request);
					InvoiceReport5 sales = new InvoiceReport5();
					// The flag is turned on only when the fiscal answer is No and the configured
					// country is Montenegro; any other combination keeps the report's default.
					if (request.answer == YesNoBlank.No
							&& AppSettings.getCountry() == Country.MONTENEGRO) {
						sales.showZki = true;
					}
					sales.loadInvoices(request.source, request.startDate,
							request.endDate, request.reversalType,
							request.paidBillType, request.answer,
							request.reference);
					sales.print(document);
					document.addLine("");
					result.itemsText = document.getText();
				}
			} catch (BillingException e) {
				// On failure the parts built before the exception stay in the result;
				// onPostExecute shows the message and caches nothing, yet still delivers those
				// parts.
				Log.debugWithThrowable("ReportPrint", "Error generating report", e);
				result.errorMessage = e.getMessage();
			}

			// Result
			return result;
		}

		/**
		 * Display reports
		 */
		@Override
		protected void onPostExecute(ReportContent p) {
			super.onPostExecute(p);

			// No longer loading
			if (!isCancelled()) {
				// A cancelled task leaves the flag alone because the task that replaced it has
				// already set it to true.
				loading = false;
			}

			// Merge with previous content or display error
			if (!isCancelled() && p.errorMessage == null && !p.preview) {

				// Store newly generated parts
				if (p.mainText != null) {
					// Only successful, non-preview results reach the cache, so preview text never
					// replaces report text.
					content.mainText = p.mainText;
				}
				if (p.detailText != null) {
					content.detailText = p.detailText;
				}
				if (p.headerText != null) {
					content.headerText = p.headerText;
				}
				if (p.footerText != null) {
					content.footerText = p.footerText;
				}
				if (p.totalText != null) {
					content.totalText = p.totalText;
				}
				if (p.noteText != null) {
					content.noteText = p.noteText;
				}
				if (p.signatureText != null) {
					content.signatureText = p.signatureText;
				}
				if (p.itemsText != null) {
					content.itemsText = p.itemsText;
				}

				// Get cached
				if (content.mainText != null && p.mainText == null) {
					// Parts skipped because they were cached are copied back, so the callback gets
					// the full report. Example: a second refresh with the same filters that adds
					// includeItems builds only itemsText, and the other seven parts come from the
					// cache.
					p.mainText = content.mainText;
				}
				if (content.detailText != null && p.detailText == null) {
					p.detailText = content.detailText;
				}
				if (content.headerText != null && p.headerText == null) {
					p.headerText = content.headerText;
				}
				if (content.footerText != null && p.footerText == null) {
					p.footerText = content.footerText;
				}
				if (content.totalText != null && p.totalText == null) {
					p.totalText = content.totalText;
				}
				if (content.noteText != null && p.noteText == null) {
					p.noteText = content.noteText;
				}
				if (content.signatureText != null && p.signatureText == null) {
					p.signatureText = content.signatureText;
				}
				if (content.itemsText != null && p.itemsText == null) {
					p.itemsText = content.itemsText;
				}
			} else {
				if (!isCancelled() && p.errorMessage != null) {
					// Errors go to a short on-screen message instead of the merge above.
					ViewHelper.showShortMessageCopy(p.errorMessage);
				}
			}

			// Deliver result
			deliverContent(p);
		}

		/**
		 * Create report document
		 */
		private ReportBuilder createDocument(ReportRequest request) {
			// Previews are laid out for A4; report runs use the builder's default model.
			if (request.preview) {
				return new ReportBuilder(null, PrinterModel.A4);
			} else {
				return new ReportBuilder(null);
			}
		}

		/**
		 * Get resource messages
		 */
		private String getResourceText(int id) {
			// Text comes from the application context, so it does not depend on the fragment still
			// being attached.
			return PantheonRAApplication.getContext().getString(id);
		}
	}

	/**
	 * Deliver content to callback
	 */
	void deliverContent(ReportContent p) {
		// Without a callback the result is dropped; nothing is kept for a later setCallback.
		if (callback != null) {
			// Parts are joined in a fixed order: main, detail, header, footer, total, note,
			// signature, items. mainText is joined whenever present; the others only when the
			// stored request includes them, so cached parts of an earlier, wider request are left
			// out.
			StringBuilder full = new StringBuilder();
			if (p.mainText != null) {
				full.append(p.mainText);
			}
			// The flags come from the field request, not from the task's copy, whose flags
			// generate() may have cleared for cached parts.
			if (request.includeDetail && p.detailText != null) {
				full.append(p.detailText);
			}
			if (request.includeHeader && p.headerText != null) {
				full.append(p.headerText);
			}
			if (request.includeFooter && p.footerText != null) {
				full.append(p.footerText);
			}
			if (request.includeTotal && p.totalText != null) {
				full.append(p.totalText);
			}
			if (request.includeNote && p.noteText != null) {
				full.append(p.noteText);
			}
			if (request.includeSignature && p.signatureText != null) {
				full.append(p.signatureText);
			}
			if (request.includeItems && p.itemsText != null) {
				full.append(p.itemsText);
			}
			// The preview mark set in preview() chooses which callback method gets the text.
			if (p.preview) {
				callback.showPreview(full.toString());
			} else {
				callback.showReport(full.toString());
			}
		}
	}

	/**
	 * Generate report
	 */
	private void generate(ReportRequest request, boolean cache) {

		// Use previous content when available
		if (cache) {
			// Clearing flags changes only the copy passed in by refresh(), leaving the field
			// request intact for deliverContent.
			if (content.mainText != null) {
				request.includeMain = false;
			}
			if (content.detailText != null) {
				request.includeDetail = false;
			}
			if (content.headerText != null) {
				request.includeHeader = false;
			}
			if (content.footerText != null) {
				request.includeFooter = false;
			}
			if (content.totalText != null) {
				request.includeTotal = false;
			}
			if (content.noteText != null) {
				request.includeNote = false;
			}
			if (content.signatureText != null) {
				request.includeSignature = false;
			}
			if (content.itemsText != null) {
				request.includeItems = false;
			}
		}

		// Generate when some part is still missing
		if (!cache
				|| (request.includeMain || request.includeDetail
						|| request.includeHeader || request.includeFooter
						|| request.includeTotal || request.includeNote
						|| request.includeSignature || request.includeItems)) {

			// Cancel running task
			if (task != null) {
				// Only one task runs at a time; a cancelled AsyncTask gets onCancelled instead of
				// onPostExecute, so its result never reaches the callback.
				task.cancel(true);
			}

			// Generate the report
			loading = true;
			task = new ReportGenerateTask();
			// The task gets this same request object, so its remaining include flags decide which
			// parts are built.
			task.execute(request);
		} else {
			// When every wanted part is cached the whole report is delivered at once on the
			// caller's thread with no task, and loading keeps its previous value.
			deliverContent(content);
		}
	}

	/**
	 * If currently loading report
	 */
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Refresh report
	 */
	public void refresh(ReportRequest request) {
		// The stored request keeps the caller's include flags for deliverContent.
		this.request = request;
		// The cache is dropped only when a filter changed; changing just the include flags keeps
		// it. On the first refresh cachedFilters is null, so the content is always reset.
		if (!sameFilters(cachedFilters, request)) {
			content = new ReportContent();
		}
		// Copies are stored and passed on so the flag clearing in generate() and later changes to
		// the caller's object cannot alter the cache key.
		cachedFilters = new ReportRequest(request);
		generate(new ReportRequest(request), true);
	}

	/**
	 * Whether two requests use the same filters
	 */
	private static boolean sameFilters(ReportRequest a, ReportRequest b) {
		// Compares source, dates and reference with null-safe equals and the enum filters by
		// identity; include flags and preview are ignored. A null first argument means no earlier
		// refresh and yields false.
		return a != null && same(a.source, b.source)
				&& same(a.startDate, b.startDate) && same(a.endDate, b.endDate)
				&& a.reversalType == b.reversalType
				&& a.paidBillType == b.paidBillType && a.answer == b.answer
				&& same(a.reference, b.reference);
	}

	private static boolean same(Object a, Object b) {
		// Two nulls count as equal; a null and a non-null value do not.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Generate preview only
	 */
	public void preview(ReportRequest request) {
		// The stored request is only set here when no refresh has run, so after a refresh the
		// preview text is joined using the refresh's include flags, not this request's.
		if (this.request == null) {
			this.request = request;
		}
		request = new ReportRequest(request);
		request.preview = true;
		// With cache false every part the request includes is built again, and the cached parts
		// are neither read nor updated.
		generate(request, false);
	}

	/**
	 * Set callback
	 */
	public void setCallback(ReportCallback callback) {
		this.callback = callback;
	}

	/**
	 * On create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the running task, cached parts and callback field across
		// configuration changes instead of recreating the fragment.
		setRetainInstance(true);
	}

	/**
	 * Report data
	 */
	static class ReportContent {
		/**
		 * A null part means not built yet; errorMessage is set only when a BillingException ended
		 * the run, and preview marks text built for preview().
		 */
		String mainText;
		String headerText;
		String detailText;
		String footerText;
		String totalText;
		String noteText;
		String signatureText;
		String itemsText;
		String errorMessage;
		boolean preview;

		ReportContent() {
			this.mainText = null;
			this.headerText = null;
			this.detailText = null;
			this.footerText = null;
			this.totalText = null;
			this.noteText = null;
			this.signatureText = null;
			this.itemsText = null;
			this.errorMessage = null;
			this.preview = false;
		}
	}

	/**
	 * Report callback
	 */
	public interface ReportCallback {
		/**
		 * Receives the joined text of a refresh, built by a task or taken straight from the cache
		 * when nothing needed rebuilding.
		 */
		void showReport(String report);

		/**
		 * Receives the joined text of a preview() run.
		 */
		void showPreview(String report);
	}
}
