/*
 * Prints the signature block at the foot of a receipt. It shows an issued-by label with the
 * display name of the user found by company.userId, a took-over label, and underscore-filled
 * signature lines. Narrow puts each item on its own line with labels padded to a shared column.
 * Medium splits each party's line at column 20, and wide sets the two parties side by side in
 * 40-wide columns.
 */
package app.report3;

import eu.ralsaren.pantheonra.R;

import app.entity.Invoice2;
import app.entity.User;

import app.report.ReceiptFormatter;
import app.report.ReportBuilder;

public class SignatureBlockReport extends ReceiptFormatter {
    
    /**
     * Supplies userId for the issuer's name, which each print method looks up again through
     * User.findById.
     */
    private Invoice2 company;
    
    public SignatureBlockReport(Invoice2 company){
        this.company = company;
    }

    @Override
    public void printNarrow(ReportBuilder b) {
        String issuedByLbl = b.getResourceString(R.string.report_internal_document_issued_by) + " ";
        String signatureLbl = b.getResourceString(R.string.report_internal_document_signature) + " ";
        String tookOverLbl = b.getResourceString(R.string.report_internal_document_took_over) + " ";
        
        // The label column takes the longer of the two labels, so the name and the underscores
        // start at the same column; labels of 10 and 11 characters give 11.
        int labelColumnWidth = issuedByLbl.length() > signatureLbl.length() ? issuedByLbl.length() : signatureLbl.length();
        
        String line = "";
        line += ReportBuilder.padRight(issuedByLbl, labelColumnWidth);
        // The name is wrapped into the width left after the label column.
        b.printTrimmed(b.formatWrapped(line, User.findById(company.userId).displayName, b.getWidth() - labelColumnWidth, b.getWidth()));
        
        line = "";
        line += ReportBuilder.padRight(signatureLbl, labelColumnWidth);
        // Underscores fill the rest of the line; a width of 32 and a column of 11 give 21
        // underscores.
        line += ReportBuilder.padRightWith("", b.getWidth() - labelColumnWidth, '_');
        b.printTrimmed(line);
        
        line = "";
        // Recomputed for the took-over block, whose label may be longer than the issued-by label.
        labelColumnWidth = tookOverLbl.length() > signatureLbl.length() ? tookOverLbl.length() : signatureLbl.length();
        line += ReportBuilder.padRight(tookOverLbl, labelColumnWidth);
        // The took-over label stands alone with no name, and its signature line follows.
        b.printTrimmed(line);
        
        line = "";
        line += ReportBuilder.padRight(signatureLbl, labelColumnWidth);        
        line += ReportBuilder.padRightWith("", b.getWidth() - labelColumnWidth, '_');
        b.printTrimmed(line);        
    }

    @Override
    public void printMedium(ReportBuilder b) {
        
        String issuedByLbl = b.getResourceString(R.string.report_internal_document_issued_by) + " ";
        String signatureLbl = b.getResourceString(R.string.report_internal_document_signature) + " ";
        String tookOverLbl = b.getResourceString(R.string.report_internal_document_took_over) + " ";
        
        String line = "";
        // The issuer's label and name fill the first 20 columns, and the signature label padded
        // with underscores fills the rest of the width.
        line += ReportBuilder.padRight(issuedByLbl + User.findById(company.userId).displayName, 20);
        line += ReportBuilder.padRightWith(signatureLbl, b.getWidth() - 20, '_');
        b.printTrimmed(line);
        
        line = "";
        // The took-over line uses the same 20-column split, so both signature lines align.
        line += ReportBuilder.padRight(tookOverLbl, 20);
        line += ReportBuilder.padRightWith(signatureLbl, b.getWidth() - 20, '_');
        b.printTrimmed(line);
        
    }

    @Override
    public void printWide(ReportBuilder b) {
        
        String issuedByLbl = b.getResourceString(R.string.report_internal_document_issued_by) + " ";
        String signatureLbl = b.getResourceString(R.string.report_internal_document_signature) + " ";
        String tookOverLbl = b.getResourceString(R.string.report_internal_document_took_over) + " ";
        
        String line = "";
        // The issuer and took-over parties sit side by side in two 40-wide columns.
        line += ReportBuilder.padRight(issuedByLbl + User.findById(company.userId).displayName, 40);
        line += ReportBuilder.padRight(tookOverLbl, 40);
        b.printTrimmed(line);
        
        line = "";
        // A 30-wide signature line, a 10-space gap, then a 40-wide one, so each line starts under
        // its party's column.
        line =  ReportBuilder.padRightWith(signatureLbl, 30, '_');
        line += ReportBuilder.padRight("", 10);
        line += ReportBuilder.padRightWith(signatureLbl, 40, '_');
        b.printTrimmed(line);
    }
    
}
