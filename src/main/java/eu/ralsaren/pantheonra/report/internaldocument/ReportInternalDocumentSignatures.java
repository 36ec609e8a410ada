/*
 * Prints the issued-by and taken-over lines with underscore signature blanks for an internal
 * document, laid out separately for each paper width. The Invoice given to the constructor
 * supplies user_id, which each layout passes to User.get to print the issuer's display name.
 */
package eu.ralsaren.pantheonra.report.internaldocument;

import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.report.BaseReport;
import eu.ralsaren.pantheonra.report.ReportBuilder;

public class ReportInternalDocumentSignatures extends BaseReport {

	private Invoice invoice;

	public ReportInternalDocumentSignatures(Invoice invoice) {
		this.invoice = invoice;
	}

    @Override
    public void prepareFor32(ReportBuilder rb) {
        String so;

		int lineWidth = rb.getWidth();
		String issued = rb.getString(R.string.report_internal_document_issued_by) + " ";
		String signature = rb.getString(R.string.report_internal_document_signature) + " ";
		String took_over = rb.getString(R.string.report_internal_document_took_over) + " ";

		so = "";
		//numWidth = izracunat prema najduzem stringu (issued/signature)
		int numWidth = issued.length() > signature.length() ? issued.length() : signature.length();
		so+=ReportBuilder.padRight(issued, numWidth);
		String user_display_name = User.get(invoice.user_id).display_name;
		// The user name gets every column left after the label.
		so = rb.textBoxExpandableContinuous(so, user_display_name, lineWidth - numWidth, lineWidth);
		rb.addRtrimmedText(so);

		so = "";
		so+=ReportBuilder.padRight(signature, numWidth);
		// Underscores fill the rest of the line as the space to sign.
		so+=ReportBuilder.padRight("", lineWidth - numWidth, '_');
		rb.addRtrimmedText(so);

		so = "";
		// Recomputed for the taken-over pair, so this block's indent can differ from the issued-by
		// block's.
		numWidth = took_over.length() > signature.length() ? took_over.length() : signature.length();
		so+=ReportBuilder.padRight(took_over, numWidth);
		rb.addRtrimmedText(so);

		so = "";
		so+=ReportBuilder.padRight(signature, numWidth);
		so+=ReportBuilder.padRight("", lineWidth - numWidth, '_');
		rb.addRtrimmedText(so);
    }

    @Override
    public void prepareFor42(ReportBuilder rb) {
        String so;
		int numWidth = 20;

		String issued = rb.getString(R.string.report_internal_document_issued_by) + " ";
		String signature = rb.getString(R.string.report_internal_document_signature) + " ";
		String took_over = rb.getString(R.string.report_internal_document_took_over) + " ";
	
		so = "";
		String user_display_name = User.get(invoice.user_id).display_name;
		so+=ReportBuilder.padRight(issued + user_display_name, numWidth);
		// The signature label is padded with underscores to the line width, so the blank follows
		// the label directly.
		so+=ReportBuilder.padRight(signature, rb.getWidth() - numWidth, '_');
		rb.addRtrimmedText(so);

		so = "";
		so+=ReportBuilder.padRight(took_over, numWidth);
		so+=ReportBuilder.padRight(signature, rb.getWidth() - numWidth, '_');
		rb.addRtrimmedText(so);
    }

    @Override
    public void prepareFor80(ReportBuilder rb) {
        String so;
		// Splits the line into two 40-column halves: the issuer on the left and the receiver on
		// the right.
		int numWidth = 40;

		String issued = rb.getString(R.string.report_internal_document_issued_by) + " ";
		String signature = rb.getString(R.string.report_internal_document_signature) + " ";
		String took_over = rb.getString(R.string.report_internal_document_took_over) + " ";

		so = "";
		String user_display_name = User.get(invoice.user_id).display_name;
		so+=ReportBuilder.padRight(issued + user_display_name, numWidth);
		so+=ReportBuilder.padRight(took_over, numWidth);
		rb.addRtrimmedText(so);

		so = "";
		// A 30-column blank plus 10 spaces reaches column 40, so the second blank starts under the
		// taken-over label.
		so+=ReportBuilder.padRight(signature, 30, '_');
		so+=ReportBuilder.padRight("", 10);
		so+=ReportBuilder.padRight(signature, numWidth, '_');
		rb.addRtrimmedText(so);
    }
}
