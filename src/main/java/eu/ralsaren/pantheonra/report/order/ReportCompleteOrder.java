package eu.ralsaren.pantheonra.report.order;

import app.enums.R1R2Option;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.print.Drawer;
import eu.ralsaren.pantheonra.print.PrintController;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;
import eu.ralsaren.pantheonra.report.TextColumn;
import eu.ralsaren.pantheonra.util.Format;

import java.util.Date;

public class ReportCompleteOrder extends BaseReport {
	@SuppressWarnings("unused")
	private static final String LOG = "ReportCompleteOrder";
	/**
	 * Compared with the current time in addCroatiaNonFisalText to decide whether the notice is
	 * printed.
	 */
	private static final Date DATE_2019_JANUARY_00_00_00 = new Date(1546297200080L);
	private final Order order;
	/**
	 * Queried in the constructor; each layout method later calls prepareForPrint on it to add the
	 * item lines in the middle of the receipt.
	 */
	private ReportOrderItem reportOrderItem;

	/**
	 * Order.get and the item query run here, once per report object, so later calls to
	 * prepareFor32, prepareFor42 or prepareFor80 print from data loaded at construction.
	 */
	public ReportCompleteOrder(Long orderId) throws BusinessError {
		this.order = Order.get(orderId);
		this.reportOrderItem = new ReportOrderItem();
		reportOrderItem.reportQuery(orderId);
	}

	@Override
	public void prepareFor32(ReportBuilder rb) throws BusinessError {
		printOrder32And42(rb);
	}

	@Override
	public void prepareFor42(ReportBuilder rb) throws BusinessError {
		printOrder32And42(rb);
	}

	/**
	 * The 32 and 42 widths use the same single column of lines. The header is centered and trimmed
	 * only when the resource string is non-empty.
	 */
	private void printOrder32And42(ReportBuilder rb) throws BusinessError {
		String head = rb.getString(R.string.report_order_header);
		if (!Format.isEmpty(head)) {
			rb.addTextCenterTrimmed(head, ' ');
		}
		rb.addText(AppSettings.getCompanyName());
		rb.addText(this.getCompanyAddress());
		this.addCompanyTaxId(rb, this.order.is_in_pdv);
		CompanyUnit cu = AppSettings.getCompanyUnit();
		// With no company unit a null line is passed, so whatever the builder does with null text
		// happens here.
		rb.addText(cu == null ? null : cu.getAddressLine());
		rb.addText("");

		// This layout prints getOrderNumber(); the 80 layout prints order_ref under the
		// invoice-number label instead.
		rb.addText(rb.getString(R.string.report_order_number)
				+ this.order.getOrderNumber().toString());
		rb.addText(rb.getString(R.string.report_date)
				+ Format.localDateTime(this.order.order_uts));
		if (this.order.delivery_uts != null)
			rb.addText(rb.getString(R.string.report_delivery_date)
					+ Format.localDate(this.order.delivery_uts));
		if (this.order.payment_uts != null)
			rb.addText(rb.getString(R.string.report_payment_date)
					+ Format.localDate(this.order.payment_uts));
		if (cu != null && !TextUtils.isEmpty(cu.town))
			rb.addText(rb.getString(R.string.report_place) + cu.town);
		rb.addText(rb.getString(R.string.report_clerk) + ":"
				+ this.order.getClerkName());

		if (this.order.partner_id != null) {
			rb.addText("");
			Partner partner = Partner.get(this.order.partner_id);
			// The partner heading depends on the company's R1/R2 setting: R1, R2, or a plain
			// partner label for any other value.
			if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
				rb.addText(rb.getString(R.string.report_invoice_r1));
			} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
				rb.addText(rb.getString(R.string.report_invoice_r2));
			} else {
				rb.addText(rb.getString(R.string.report_partner2));
			}

			if (partner.name != null)
				rb.addWrappedText(partner.name);
			if (partner.oib != null)
				rb.addText(rb.getString(partner.is_vat ? R.string.report_tax_id2
						: R.string.report_tax_id)
						+ " " + partner.oib);
			if (partner.street != null) {
				String st = partner.street;
				if (partner.street_num != null) {
					// Joins street and number, e.g. "Main" and "5" become "Main 5".
					st += " " + partner.street_num;
				}
				rb.addWrappedText(st);
			}
			if (partner.town != null) {
				String st = partner.town;
				if (partner.zip_code != null) {
					// The zip code goes in front of the town, e.g. "10000" and "Zagreb" become
					// "10000 Zagreb".
					st = partner.zip_code + " " + st;
				}
				rb.addWrappedText(st);
			}
		}
		rb.addText("");

		this.reportOrderItem.prepareForPrint(rb);

		rb.addText("");
		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));
		}
		if (!this.order.is_in_pdv) {
			rb.addText(rb.getString(R.string.report_not_taxable));
		}

		rb.addText("");
		// The return fee is printed only when it is set and Format.isZero rejects it, so a null or
		// zero fee adds no row.
		if (this.order.total_amount_fee != null
				&& !Format.isZero(this.order.total_amount_fee.doubleValue())) {
			String row = rb.getString(R.string.report_return_fee);
			row = rb.currencyBox(row, order.total_amount_fee, 10);
			rb.addRtrimmedText(row);
		}
        rb.addLine();
        this.addCroatiaNonFisalText(rb);
        rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
    }

    public void printPreview(ReportBuilder rb) {
		rb.sendToLog();
		// Clears the inherited buffer first so it holds only this report's text, not earlier
		// output.
		printPreviewBuffer.setLength(0);
		printPreviewBuffer.append(rb.getText());
	}

	public void printReport(ReportBuilder rb) throws PantheonError {
		// The preview buffer is filled before printing, so it matches what was sent even if
		// sendToPrinter throws PantheonError.
		printPreview(rb);
		PrintController printController = new PrintController();
		// Drawer.OPEN is passed along with the text to PrintController.
		printController.sendToPrinter(rb, Drawer.OPEN);
	}

	public String getFilename() {
		try {
			// Slashes and backslashes become underscores, e.g. "12/2024" gives "ord_12_2024". A
			// null order_ref throws on replace and falls back to plain "ord".
			String filename = this.order.order_ref.replace("/", "_").replace(
					"\\", "_");
			return "ord_" + filename;
		} catch (Exception ex) {
			return "ord";
		}
	}

	// canceled: 1 = only canceled, 2 = only not canceled, 3 = all
	private boolean checkCanceled(boolean is_canceled, byte canceled) {
		return (canceled == 1 && is_canceled)
				|| (canceled == 2 && !is_canceled)
				|| (canceled == 3);
	}

	@Override
	public void prepareFor80(ReportBuilder rb) throws BusinessError {
		String head = rb.getString(R.string.report_order_header);
		if (!Format.isEmpty(head)) {
			// In this layout the header is stored on the builder instead of being added as a text
			// line.
			rb.header = head;
		}

		rb.addText(AppSettings.getCompanyName());
		rb.addText(this.getCompanyAddress());
		if (!TextUtils.isEmpty(AppSettings.getCompanyBankAccount())) {
			rb.addText(AppSettings.getCompanyBankAccount());
		}
		this.addCompanyTaxId(rb, this.order.is_in_pdv);

		CompanyUnit cu = AppSettings.getCompanyUnit();
		rb.addText(cu == null ? null : cu.getAddressLine());
		rb.addText("");

		// Two text blocks are built in sb and joined side by side by TextColumn: partner data
		// first, then document data.
		TextColumn columns = new TextColumn();
		StringBuilder sb = new StringBuilder();

		if (this.order.partner_id != null) {
			Partner partner = Partner.get(this.order.partner_id);
			if (AppSettings.getCompanyR1r2() == R1R2Option.R1) {
				sb.append(rb.getString(R.string.report_invoice_r1)).append(
						"\n");
			} else if (AppSettings.getCompanyR1r2() == R1R2Option.R2) {
				sb.append(rb.getString(R.string.report_invoice_r2)).append(
						"\n");
			} else {
				sb.append(rb.getString(R.string.report_partner2)).append("\n");
			}
			if (partner.name != null)
				sb.append(partner.name).append("\n");
			if (partner.oib != null)
				sb.append(rb.getString(partner.is_vat ? R.string.report_tax_id2
						: R.string.report_tax_id)).append(" ")
						.append(partner.oib).append("\n");
			if (partner.street != null) {
				String st = partner.street;
				if (partner.street_num != null) {
					st += " " + partner.street_num;
				}
				sb.append(st).append("\n");
			}
			if (partner.town != null) {
				String st = partner.town;
				if (partner.zip_code != null) {
					st = partner.zip_code + " " + st;
				}
				sb.append(st);
			}
		} 
		// This column is added even when there is no partner and sb is empty, so the document
		// block is always the second column.
		columns.addColumn(sb.toString(), 40, 5);
		sb = new StringBuilder();

		PosDevice pd = AppSettings.getPosDevice();
		sb.append(rb.getString(R.string.report_invoice_number)).append(this.order.order_ref).append("\n");
		sb.append(rb.getString(R.string.report_date)).append(Format.localDateTime(this.order.order_uts)).append("\n");
		if(this.order.delivery_uts != null)
			sb.append(rb.getString(R.string.report_delivery_date)).append(Format.localDate(this.order.delivery_uts)).append("\n");
		if (this.order.payment_uts != null)
			sb.append(rb.getString(R.string.report_payment_date)).append(Format.localDate(this.order.payment_uts)).append("\n");
		if (cu != null && !TextUtils.isEmpty(cu.town))
			sb.append(rb.getString(R.string.report_place)).append(cu.town).append("\n");
		// The (Object) cast gives both branches one type, so append(Object) writes either "-" or
		// the device number.
		sb.append(rb.getString(R.string.report_device_number)).append(": ").append(pd == null ? "-" : (Object) pd.device_number).append("\n");
		sb.append(rb.getString(R.string.report_clerk)).append(": ").append(this.order.getClerkName());
		columns.addColumn(sb.toString(), 35, 0);
		rb.addText(columns.toString());

		rb.addText("");

		this.reportOrderItem.prepareForPrint(rb);

		rb.addText("");
		if (AppSettings.isCommissionSales()) {
			rb.addText(rb.getString(R.string.report_special_process));
		}
		if (!this.order.is_in_pdv) {
			rb.addText(rb.getString(R.string.report_not_taxable));
		}

		if (this.order.total_amount_fee != null
				&& !Format.isZero(this.order.total_amount_fee.doubleValue())) {
			String row = rb.getString(R.string.report_return_fee);
			row = rb.currencyBox(row, order.total_amount_fee, 10);
			rb.addRtrimmedText(row);
		}

		rb.addText("");
		// The 80 layout prints order_num here, near the end, when it is set. The narrow layouts
		// print getOrderNumber() near the top.
		if (this.order.order_num != null) {
			rb.addText(rb.getString(R.string.report_order_number) + this.order.order_num);
		}
		// The note is framed by rules above and below, and only when it is non-empty.
		if (!Format.isEmpty(this.order.note)) {
			rb.addLine();
			rb.addText(this.order.note);
			rb.addLine();
		}

		String foot = AppSettings.getPrinterBillFooter();
		if (!Format.isEmpty(foot)) {
			// The footer comes from the printer settings and replaces the builder's footer only
			// when non-empty.
			rb.footer = foot;
		}
        rb.addLine();
        this.addCroatiaNonFisalText(rb);
        rb.addTextCenterTrimmed(rb.getString(R.string.report_copiright_notice), ' ');
    }

    /**
     * The notice and its rule are added only when the country is Croatia and the current time is
     * after DATE_2019_JANUARY_00_00_00.
     */
    private void addCroatiaNonFisalText(ReportBuilder rb) {
        if (AppSettings.getCountry() == Country.CROATIA) {
            if (DATE_2019_JANUARY_00_00_00.before(new Date())) {//2019.01.01
                rb.addTextCenterTrimmed(rb.getString(R.string.report_non_fiscal_text), ' ');
                rb.addLine();
            }
        }
    }

    /**
     * The label depends on isInPDV, the order's VAT flag. For a Slovenian VAT company whose number
     * has no "SI", the prefix is added: "12345678" becomes "SI 12345678". The company-id line is
     * added only when getCompanyMb() is not null.
     */
    private void addCompanyTaxId(ReportBuilder rb, boolean isInPDV) {
		String companyOib = AppSettings.getCompanyOib();
		if (AppSettings.getCountry() == Country.SLOVENIA && AppSettings.isCompanyVat() && !companyOib.contains("SI")) {
			companyOib = "SI " + companyOib;
		}
		rb.addText(rb.getString(isInPDV ? R.string.report_tax_id2 : R.string.report_tax_id) + ": " +
				companyOib);
		if (AppSettings.getCompanyMb() != null) {
			rb.addText(rb.getString(R.string.report_company_id) + " " + AppSettings.getCompanyMb());
		}
	}
}
