/*
 * Serializes fiscal registration requests (cash deposit, TCR and invoice) into XML text by
 * appending to a StringBuilder, and wraps finished XML in a SOAP 1.1 envelope. Each build method
 * creates a fresh builder and calls the matching appendRegister…Request method. That method writes
 * the root element with its namespaces, Id and Version, then a Header, then the body element.
 * appendInvoice in turn calls one helper per child element in a fixed order. The writers keep no
 * shared state; cash deposits read the ENU device from AppSettings. The build methods emit no XML
 * declaration or envelope, so wrapInSoapEnvelope is applied separately to their result.
 */
package app.invoice4;

import eu.ralsaren.fiscalization.me.FiskalME;

import app.config.AppSettings;
import app.model.CashDeposit;
import app.model.PosDeviceEnu;
import fiscal2.FiscalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds the fiscal request XML by appending to a caller's StringBuilder. Attributes are written
 * in a fixed order. Optional attributes and child elements are left out entirely rather than
 * written empty. Free-text fields pass through FiscalFormat.escapeXml, while codes, ids and
 * numbers are appended as they are.
 */
public class FiscalXmlWriter {
    private static final Date referenceDate = new Date(1633039200960L);

    /**
     * Concatenates a UTF-8 XML declaration, an Envelope with an empty Header, and a Body holding
     * the input. Only the two exact declaration forms in the replace calls are removed from the
     * input, so a declaration written with other quoting or attributes stays inside Body. A null
     * input throws NullPointerException from replace.
     */
    public static String wrapInSoapEnvelope(String xml) {
        String raw = xml;
        String message = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header/>" + "<SOAP-ENV:Body>"
                + (raw.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "")) + "</SOAP-ENV:Body>" + "</SOAP-ENV:Envelope>");
        return message;
    }


    /**
     * TCRCode and IssuerTIN come from the ENU device held in AppSettings, not from the deposit, so
     * a device must be configured before this runs. The deposit supplies only the change time, the
     * operation text and the amount.
     */
    public static void appendCashDeposit(StringBuilder xml, CashDeposit cashDeposit) {
        PosDeviceEnu device = AppSettings.getEnuDevice();
        String operatorCode = device.enuCode;
        String cashRegisterPin = device.pib;
        xml.append("<CashDeposit");
        xml.append(" ChangeDateTime=\"");
        xml.append(FiscalFormat.formatIsoDateTime(cashDeposit.dateTime));
        xml.append("\"");
        xml.append(" Operation=\"");
        xml.append(cashDeposit.describeOperation());
        xml.append("\"");
        xml.append(" CashAmt=\"");
        xml.append(cashDeposit.amount.formatAmount());
        xml.append("\"");
        xml.append(" TCRCode=\"");
        xml.append(operatorCode);
        xml.append("\"");
        xml.append(" IssuerTIN=\"");
        xml.append(cashRegisterPin);
        xml.append("\"");
        xml.append("/>");
    }

    /**
     * The root declares the fiscal schema as default namespace and binds ns2 to XML-DSig, then
     * writes the caller's Id and Version unescaped. The Header takes SubseqDelivType from the
     * deposit's subseqDeliveryType and omits it when that is null, and the CashDeposit element
     * follows.
     */
    public static void appendRegisterCashDepositRequest(StringBuilder xml,
                                                        CashDepositRequest request,
                                                        String tagId,
                                                        String version
    ) {
        xml.append("<RegisterCashDepositRequest");
        xml.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        xml.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        xml.append(" Id=\"");
        xml.append(tagId);
        xml.append("\"");
        xml.append(" Version=\"");
        xml.append(version);
        xml.append("\"");
        xml.append(">");
        appendHeaderWithSubseqDeliv(xml, request.header, request.deposit.subseqDeliveryType);
        appendCashDeposit(xml, request.deposit);
        xml.append("</RegisterCashDepositRequest>");
    }

    /**
     * ValidTo is the only optional attribute and is skipped when validTo is null; validFrom and
     * type are dereferenced unconditionally.
     */
    public static void appendTcr(StringBuilder xml,
                                 FiskalME.Enu tcr
    ) {
        xml.append("<TCR");
        xml.append(" BusinUnitCode=\"");
        xml.append(tcr.businessPremiseCode);
        xml.append("\"");
        xml.append(" IssuerTIN=\"");
        xml.append(tcr.pib);
        xml.append("\"");
        xml.append(" MaintainerCode=\"");
        xml.append(tcr.softwareMaintainer);
        xml.append("\"");
        xml.append(" SoftCode=\"");
        xml.append(tcr.softwareCode);
        xml.append("\"");
        xml.append(" TCRIntID=\"");
        xml.append(tcr.enu_number);
        xml.append("\"");
        xml.append(" ValidFrom=\"");
        xml.append(FiscalFormat.formatIsoDate(tcr.validFrom));
        xml.append("\"");
        if (tcr.validTo != null) {
            xml.append(" ValidTo=\"");
            xml.append(FiscalFormat.formatIsoDate(tcr.validTo));
            xml.append("\"");
        }
        xml.append(" Type=\"");
        xml.append(tcr.type.getName());
        xml.append("\"");
        xml.append("/>");
    }

    /**
     * Uses the same root layout as the cash-deposit request, but its Header never carries
     * SubseqDelivType.
     */
    public static void appendRegisterTcrRequest(StringBuilder xml,
                                                EnuRequest request,
                                                String tagId,
                                                String version
    ) {
        xml.append("<RegisterTCRRequest");
        xml.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        xml.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        xml.append(" Id=\"");
        xml.append(tagId);
        xml.append("\"");
        xml.append(" Version=\"");
        xml.append(version);
        xml.append("\"");
        xml.append(">");
        appendHeader(xml, request.header);
        appendTcr(xml, request.enu);
        xml.append("</RegisterTCRRequest>");
    }


    /**
     * messageId is appended unescaped as the UUID value.
     */
    public static void appendHeader(StringBuilder xml, MessageHeader messageHeader) {
        xml.append("<Header ");
        xml.append("SendDateTime=\"");
        xml.append(FiscalFormat.formatIsoDateTime(messageHeader.dateTime));
        xml.append("\" ");
        xml.append("UUID=\"");
        xml.append(messageHeader.messageId);
        xml.append("\" />");
    }

    /**
     * The UUID value's closing quote is written after the optional part. When subseqDeliveryType
     * is non-null, that part closes UUID and opens SubseqDelivType, and the quote on the following
     * line closes whichever value came last. With null the output is byte-for-byte the same as
     * appendHeader's.
     */
    public static void appendHeaderWithSubseqDeliv(StringBuilder xml, MessageHeader messageHeader,
                                                   String subseqDeliveryType) {
        xml.append("<Header ");
        xml.append("SendDateTime=\"");
        xml.append(FiscalFormat.formatIsoDateTime(messageHeader.dateTime));
        xml.append("\" ");
        xml.append("UUID=\"");
        xml.append(messageHeader.messageId);
        if (subseqDeliveryType != null) {
            xml.append("\" SubseqDelivType=\"");
            xml.append(subseqDeliveryType);
        }
        xml.append("\" ");
        xml.append("/>");
    }

    /**
     * Writes the Invoice attributes in a fixed order, then its child elements. The booleans
     * reverse and corrected are appended as the text true/false into IsIssuerInVAT and
     * IsReverseCharge. Each attribute takes the field appended beside it, e.g. TotPrice takes
     * vatAmount and IIC takes locationName, so moving a field moves what the schema receives.
     */
    public static void appendInvoice(StringBuilder xml, Invoice2 invoice) {
        xml.append("<Invoice");
        xml.append(" InvType=\"");
        xml.append(invoice.options.name());
        xml.append("\"");
        xml.append(" TypeOfInv=\"");
        xml.append(invoice.paymentType.name());
        xml.append("\"");
        xml.append(" IssueDateTime=\"");
        xml.append(FiscalFormat.formatIsoDateTime(invoice.createdAt));
        xml.append("\"");
        xml.append(" InvNum=\"");
        xml.append(invoice.reference);
        xml.append("\"");
        xml.append(" InvOrdNum=\"");
        xml.append(invoice.sequence);
        xml.append("\"");
        xml.append(" TCRCode=\"");
        xml.append(invoice.series);
        xml.append("\"");
        xml.append(" IsIssuerInVAT=\"");
        xml.append(invoice.reverse);
        xml.append("\"");
        xml.append(" TaxFreeAmt=\"");
        xml.append(invoice.totalAmount.formatAmount());
        xml.append("\"");
        xml.append(" MarkUpAmt=\"");
        xml.append(invoice.balance.formatAmount());
        xml.append("\"");
        xml.append(" TotPriceWoVAT=\"");
        xml.append(invoice.grossAmount.formatAmount());
        xml.append("\"");

        // TotVATAmt, carrying change, appears only when reverse or corrected is true; with both
        // false the attribute is absent.
        if (invoice.reverse
                || invoice.corrected
        ) {
            xml.append(" TotVATAmt=\"");
            xml.append(invoice.change.formatAmount());
            xml.append("\"");
        }
        xml.append(" TotPrice=\"");
        xml.append(invoice.vatAmount.formatAmount());
        xml.append("\"");
        xml.append(" OperatorCode=\"");
        xml.append(invoice.deviceCode);
        xml.append("\"");
        xml.append(" BusinUnitCode=\"");
        xml.append(invoice.operatorName);
        xml.append("\"");
        xml.append(" SoftCode=\"");
        xml.append(invoice.cashierName);
        xml.append("\"");
        xml.append(" IIC=\"");
        xml.append(invoice.locationName);
        xml.append("\"");
        xml.append(" IICSignature=\"");
        xml.append(invoice.storeName);
        xml.append("\"");
        // Optional attributes are skipped when blank or null. Note is the only free-text one here
        // and the only one escaped.
        if (!FiscalFormat.isBlank(invoice.note)) {
            xml.append(" Note=\"");
            xml.append(FiscalFormat.escapeXml(invoice.note));
            xml.append("\"");
        }
        xml.append(" IsReverseCharge=\"");
        xml.append(invoice.corrected);
        xml.append("\"");
        // PayDeadline takes issueDate formatted as a date without time.
        if (invoice.issueDate != null) {
            xml.append(" PayDeadline=\"");
            xml.append(FiscalFormat.formatIsoDate(invoice.issueDate));
            xml.append("\"");
        }
        // ParagonBlockNum and TaxPeriod come from invoiceNumber and currency and are appended
        // without escaping.
        if (!FiscalFormat.isBlank(invoice.invoiceNumber)) {
            xml.append(" ParagonBlockNum=\"");
            xml.append(invoice.invoiceNumber);
            xml.append("\"");
        }
        if (!FiscalFormat.isBlank(invoice.currency)) {
            xml.append(" TaxPeriod=\"");
            xml.append(invoice.currency);
            xml.append("\"");
        }

        // Closes the start tag. Children follow in a fixed order, and each helper writes nothing
        // for null or empty input, so absent parts leave no empty tags.
        xml.append(">");

        appendCorrectiveInv(xml, invoice.paymentInfo);
        appendSupplyDateOrPeriod(xml, invoice.period);
        appendPayMethods(xml, invoice.taxGroups);
        appendSeller(xml, invoice.seller);
        appendBuyer(xml, invoice.buyer);
        appendItems(xml, invoice.summaries);
        // SameTaxes is written only for reverse invoices, and then only if itemTotals is
        // non-empty.
        if (invoice.reverse) {
            appendSameTaxes(xml, invoice.itemTotals);
        }
        xml.append("</Invoice>");
    }

    /**
     * When invoice.customer is set, its name() goes into the Header as SubseqDelivType; otherwise
     * a plain Header is written.
     */
    public static void appendRegisterInvoiceRequest(
            StringBuilder xml,
            InvoiceRequest2 registerInvoiceRequest,
            String tagId,
            String version
    ) {
        xml.append("<RegisterInvoiceRequest");
        xml.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
        xml.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
        xml.append(" Id=\"");
        xml.append(tagId);
        xml.append("\"");
        xml.append(" Version=\"");
        xml.append(version);
        xml.append("\"");
        xml.append(">");
        if (registerInvoiceRequest.invoice.customer != null) {
            appendHeaderWithSubseqDeliv(xml, registerInvoiceRequest.header, registerInvoiceRequest.invoice.customer.name());
        } else {
            appendHeader(xml, registerInvoiceRequest.header);
        }
        appendInvoice(xml, registerInvoiceRequest.invoice);
        xml.append("</RegisterInvoiceRequest>");
    }

    /**
     * Writes nothing for a null buyer. Name is written escaped whenever a buyer is present.
     * Address, Town and Country each appear only for a non-blank ownerName, address and town
     * respectively. idType and idNumber go in unescaped.
     */
    private static void appendBuyer(StringBuilder xml, Taxpayer buyer) {
        if (buyer == null) {
            return;
        }
        xml.append("<Buyer");
        xml.append(" IDType=\"");
        xml.append(buyer.idType);
        xml.append("\"");
        xml.append(" IDNum=\"");
        xml.append(buyer.idNumber);
        xml.append("\"");
        xml.append(" Name=\"");
        xml.append(FiscalFormat.escapeXml(buyer.businessName));
        xml.append("\"");
        if (!FiscalFormat.isBlank(buyer.ownerName)) {
            xml.append(" Address=\"");
            xml.append(FiscalFormat.escapeXml(buyer.ownerName));
            xml.append("\"");
        }
        if (!FiscalFormat.isBlank(buyer.address)) {
            xml.append(" Town=\"");
            xml.append(FiscalFormat.escapeXml(buyer.address));
            xml.append("\"");
        }
        if (!FiscalFormat.isBlank(buyer.town)) {
            xml.append(" Country=\"");
            xml.append(FiscalFormat.escapeXml(buyer.town));
            xml.append("\"");
        }
        xml.append("/>");
    }

    /**
     * Writes a CorrectiveInv element naming an earlier invoice: IICRef from number, its issue
     * date-time, and the noteType enum name as Type.
     */
    private static void appendCorrectiveInv(StringBuilder xml, DocumentRef paymentInfo) {
        if (paymentInfo == null) {
            return;
        }
        xml.append("<CorrectiveInv");
        xml.append(" IICRef=\"");
        xml.append(paymentInfo.number);
        xml.append("\"");
        xml.append(" IssueDateTime=\"");
        xml.append(FiscalFormat.formatIsoDateTime(paymentInfo.issueDate));
        xml.append("\"");
        xml.append(" Type=\"");
        xml.append(paymentInfo.noteType.name());
        xml.append("\"");
        xml.append("/>");
    }

    private static void appendItems(StringBuilder xml, ArrayList<InvoiceItem> summaries) {
        if (summaries == null || summaries.size() == 0) {
            return;
        }
        xml.append("<Items>");
        for (InvoiceItem summary : summaries) {
            xml.append("<I");
            // Item names are cut to their first 50 characters.
            if (FiscalFormat.escapeXml(summary.name).length() >= 50) {
                xml.append(" N=\"");
                // The length test uses the escaped name, but the cut applies to the raw name,
                // which is escaped afterwards. Math.min keeps substring in range when escaping
                // pushes a raw name shorter than 50 over the limit, and the escaped output can
                // still exceed 50 characters.
                xml.append(FiscalFormat.escapeXml(summary.name.substring(0, Math.min(50, summary.name.length()))));
                xml.append("\"");
            } else {
                xml.append(" N=\"");
                xml.append(FiscalFormat.escapeXml(summary.name));
                xml.append("\"");
            }
            // C carries the code when non-null, otherwise the category code when non-null.
            if (summary.code != null) {
                xml.append(" C=\"");
                xml.append(FiscalFormat.escapeXml(String.valueOf(summary.code)));
                xml.append("\"");
            } else if (summary.categoryCode != null) {
                xml.append(" C=\"");
                xml.append(FiscalFormat.escapeXml(String.valueOf(summary.categoryCode)));
                xml.append("\"");
            }
            xml.append(" U=\"");
            xml.append(FiscalFormat.escapeXml(String.valueOf(summary.unit)));
            xml.append("\"");
            // Q takes quantity exactly as StringBuilder renders it, with no price formatting,
            // while every price attribute uses formatPrice.
            xml.append(" Q=\"");
            xml.append(summary.quantity);
            xml.append("\"");
            xml.append(" UPB=\"");
            xml.append(summary.unitPriceBeforeVat.formatPrice());
            xml.append("\"");
            xml.append(" UPA=\"");
            xml.append(summary.unitPriceAfterVat.formatPrice());
            xml.append("\"");
            // R and RR are independent: each is written only when its own field is non-null.
            if (summary.rebate != null) {
                xml.append(" R=\"");
                xml.append(summary.rebate.formatPrice());
                xml.append("\"");
            }
            if (summary.rebateReason != null) {
                xml.append(" RR=\"");
                xml.append(FiscalFormat.escapeXml(String.valueOf(summary.rebateReason)));
                xml.append("\"");
            }
            xml.append(" PB=\"");
            xml.append(summary.priceBefore.formatPrice());
            xml.append("\"");
            // VR and VA are likewise optional. VR is the raw vatRate value, while VA is formatted
            // with formatPrice.
            if (summary.vatRate != null) {
                xml.append(" VR=\"");
                xml.append(summary.vatRate);
                xml.append("\"");
            }
            if (summary.vatAmount != null) {
                xml.append(" VA=\"");
                xml.append(summary.vatAmount.formatPrice());
                xml.append("\"");
            }
            xml.append(" PA=\"");
            xml.append(summary.priceAfter.formatPrice());
            xml.append("\"");
            xml.append("/>");
        }
        xml.append("</Items>");
    }

    /**
     * Writes one PayMethod per array entry, in array order. Type uses the type's xmlName() and Amt
     * uses formatAmount().
     */
    private static void appendPayMethods(StringBuilder xml, PayMethod[] taxGroups) {
        if (taxGroups == null || taxGroups.length == 0) {
            return;
        }
        xml.append("<PayMethods>");
        for (PayMethod payMethod1 : taxGroups) {
            xml.append("<PayMethod");
            xml.append(" Type=\"");
            xml.append(payMethod1.type.xmlName());
            xml.append("\"");
            xml.append(" Amt=\"");
            xml.append(payMethod1.amount.formatAmount());
            xml.append("\"");
            xml.append("/>");
        }
        xml.append("</PayMethods>");
    }

    /**
     * SameTax rows format all three values with formatAmount, including VATRate, whereas the
     * item-level VR is appended raw.
     */
    private static void appendSameTaxes(StringBuilder xml, ArrayList<SameTax> itemTotals) {
        if (itemTotals == null || itemTotals.size() == 0) {
            return;
        }
        xml.append("<SameTaxes>");
        for (SameTax itemTotal : itemTotals) {
            xml.append("<SameTax");
            xml.append(" NumOfItems=\"");
            xml.append(itemTotal.numOfItems);
            xml.append("\"");
            xml.append(" PriceBefVAT=\"");
            xml.append(itemTotal.priceBeforeVat.formatAmount());
            xml.append("\"");
            xml.append(" VATRate=\"");
            xml.append(itemTotal.vatRate.formatAmount());
            xml.append("\"");
            xml.append(" VATAmt=\"");
            xml.append(itemTotal.vatAmount.formatAmount());
            xml.append("\"");
            xml.append("/>");
        }
        xml.append("</SameTaxes>");
    }

    /**
     * Writes nothing for a null seller. Name is written escaped whenever a seller is present.
     * Address, Town and Country appear only when the matching field is non-blank.
     */
    private static void appendSeller(StringBuilder xml, Seller seller) {
        if (seller == null) {
            return;
        }
        xml.append("<Seller");
        xml.append(" IDType=\"");
        xml.append(seller.idType);
        xml.append("\"");
        xml.append(" IDNum=\"");
        xml.append(seller.idNumber);
        xml.append("\"");
        xml.append(" Name=\"");
        xml.append(FiscalFormat.escapeXml(seller.name));
        xml.append("\"");
        if (!FiscalFormat.isBlank(seller.address)) {
            xml.append(" Address=\"");
            xml.append(FiscalFormat.escapeXml(seller.address));
            xml.append("\"");
        }
        if (!FiscalFormat.isBlank(seller.town)) {
            xml.append(" Town=\"");
            xml.append(FiscalFormat.escapeXml(seller.town));
            xml.append("\"");
        }
        if (!FiscalFormat.isBlank(seller.country)) {
            xml.append(" Country=\"");
            xml.append(FiscalFormat.escapeXml(seller.country));
            xml.append("\"");
        }
        xml.append("/>");
    }

    /**
     * Once a period is present, Start and End are both required, and each is formatted as a date
     * without time.
     */
    private static void appendSupplyDateOrPeriod(StringBuilder xml, SupplyDateOrPeriod period) {
        if (period == null) {
            return;
        }
        xml.append("<SupplyDateOrPeriod");
        xml.append(" Start=\"");
        xml.append(FiscalFormat.formatIsoDate(period.startDate));
        xml.append("\"");
        xml.append(" End=\"");
        xml.append(FiscalFormat.formatIsoDate(period.endDate));
        xml.append("\"");
        xml.append("/>");
    }
    
    /**
     * Each build method allocates its own StringBuilder, so calls share no buffer. The result has
     * no declaration or envelope until it is passed to wrapInSoapEnvelope.
     */
    public static String buildRegisterCashDepositRequest(CashDepositRequest registerCashDepositRequest,
                                                         String tagId,
                                                         String version
    ) {
        StringBuilder xml = new StringBuilder();
        appendRegisterCashDepositRequest(xml, registerCashDepositRequest, tagId, version);
        return xml.toString();
    }

    public static String buildRegisterTcrRequest(EnuRequest registerTcrRequest,
                                                 String tagId,
                                                 String version
    ) {
        StringBuilder xml = new StringBuilder();
        appendRegisterTcrRequest(xml, registerTcrRequest, tagId, version);
        return xml.toString();
    }


    public static String buildRegisterInvoiceRequest(
            InvoiceRequest2 registerInvoiceRequest,
            String tagId,
            String version
    ) {
        StringBuilder xml = new StringBuilder();
        appendRegisterInvoiceRequest(xml, registerInvoiceRequest, tagId, version);
        return xml.toString();
    }
}
