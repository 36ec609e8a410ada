/*
 * Prints the signature block below an internal invoice. It has a fulfilled-by line with the
 * invoice user's display name, accepted-by lines ending in underscores to sign on, and a
 * PrimoredBy label. The invoice comes from the constructor, and only its userId is read. Each
 * width arranges the same labels differently.
 */
package app.invoice2;

import app.model.Invoice2;
import app.model.UserEntity;

import app.report.ReportBase;
import app.report.ReportBuilder;

import eu.ralsaren.pantheonra.R;

public class PaymentSummary extends ReportBase {

    private Invoice2 invoice;

    public PaymentSummary(Invoice2 invoice) {
        this.invoice = invoice;
    }

    @Override
    public void printCompact(ReportBuilder reportBuilder) {
        String fulfiller = reportBuilder.getResourceString(R.string.fulfilledBy) + " ";
        String accepter = reportBuilder.getResourceString(R.string.acceptedBy) + " ";
        String deliver = reportBuilder.getResourceString(R.string.PrimoredBy) + " ";
        // The label column is as wide as the longer of the two labels. For example, labels of 10
        // and 8 characters give 10, and on a 32-character line the name then wraps into 22
        // characters and the signature line gets 22 underscores.
        int maxLength = fulfiller.length() > accepter.length() ? fulfiller.length() : accepter.length();

        UserEntity user = UserEntity.findById(invoice.userId);
        StringBuilder line = new StringBuilder();

        line.append(ReportBuilder.padRight(fulfiller, maxLength));
        reportBuilder.addTrimmedLine(reportBuilder.formatWrapped(line.toString(),
                user.displayName,
                reportBuilder.getLineWidth() - maxLength,
                reportBuilder.getLineWidth()));

        line = new StringBuilder();
        line.append(ReportBuilder.padRight(accepter, maxLength))
                .append(ReportBuilder.padRightWith("", reportBuilder.getLineWidth() - maxLength, '_'));
        reportBuilder.addTrimmedLine(line.toString());

        line = new StringBuilder();
        // Recomputed against the PrimoredBy label, so the second pair aligns on its own longest
        // label.
        maxLength = deliver.length() > accepter.length() ? deliver.length() : accepter.length();
        line.append(ReportBuilder.padRight(deliver, maxLength));
        reportBuilder.addTrimmedLine(line.toString());

        line = new StringBuilder();
        line.append(ReportBuilder.padRight(accepter, maxLength))
                .append(ReportBuilder.padRightWith("", reportBuilder.getLineWidth() - maxLength, '_'));
        reportBuilder.addTrimmedLine(line.toString());
    }

    /**
     * Wide layout: a 20-character column holding the label and name, then the accepter label
     * padded with underscores over the rest of the line.
     */
    @Override
    public void printWide(ReportBuilder reportBuilder) {
        String fulfiller = reportBuilder.getResourceString(R.string.fulfilledBy) + " ";
        String accepter = reportBuilder.getResourceString(R.string.acceptedBy) + " ";
        String primer = reportBuilder.getResourceString(R.string.PrimoredBy) + " ";

        StringBuilder line = new StringBuilder();
        line.append(ReportBuilder.padRight(fulfiller + UserEntity.findById(invoice.userId).displayName, 20));
        line.append(ReportBuilder.padRightWith(accepter, reportBuilder.getLineWidth() - 20, '_'));
        reportBuilder.addTrimmedLine(line.toString());

        line = new StringBuilder();
        line.append(ReportBuilder.padRight(primer, 20));
        line.append(ReportBuilder.padRightWith(accepter, reportBuilder.getLineWidth() - 20, '_'));
        reportBuilder.addTrimmedLine(line.toString());
    }

    /**
     * Full layout splits the line into two 40-character halves. The second row gives each half an
     * underscored accepter field: 30 characters plus 10 spaces, then 40.
     */
    @Override
    public void printFull(ReportBuilder reportBuilder) {
        String fulfiller = reportBuilder.getResourceString(R.string.fulfilledBy) + " ";
        String accepter = reportBuilder.getResourceString(R.string.acceptedBy) + " ";
        String primer = reportBuilder.getResourceString(R.string.PrimoredBy) + " ";

        StringBuilder line = new StringBuilder();
        line.append(ReportBuilder.padRight(fulfiller + UserEntity.findById(invoice.userId).displayName, 40));

        line.append(ReportBuilder.padRight(primer, 40));
        reportBuilder.addTrimmedLine(line.toString());

        line = new StringBuilder();
        line.append(ReportBuilder.padRightWith(accepter, 30, '_'));
        line.append(ReportBuilder.padRight("", 10));
        line.append(ReportBuilder.padRightWith(accepter, 40, '_'));
        reportBuilder.addTrimmedLine(line.toString());
    }

}
