/*
 * Builds the XML request bodies for registering cash deposits, TCR devices and invoices by
 * appending tags and attributes into one StringBuilder. Each build method creates the builder and
 * calls the matching append...Request method. That method writes the root element with its
 * namespaces, Id and Version, then a Header, then the body element, whose own helpers append
 * nested children in a fixed order. Document order therefore follows call order, and the returned
 * string carries no XML declaration. wrapInSoapEnvelope takes a finished document, strips its
 * declaration and places it inside a SOAP Body.
 */
package app.invoice2;

import app.entity.CashDeposit;
import app.entity.PosDeviceEnuEntity;
import app.fiscal4.DateFormats;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Date;

public class FiscalXmlWriter {
    static {
        new Date(1633039200960L);
    }

    /**
     * Only these two exact declaration strings are removed; any other prolog form (different
     * quoting, encoding or spacing) stays in the text and ends up inside the Body.
     */
    public static String wrapInSoapEnvelope(String freshXmlFromJl) {
        String inner = freshXmlFromJl
                .replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
                .replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");

        // The result has exactly one declaration at the top and an empty SOAP Header, with the
        // caller's XML as the only Body content.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<SOAP-ENV:Header/>" +
                "<SOAP-ENV:Body>" +
                inner +
                "</SOAP-ENV:Body>" +
                "</SOAP-ENV:Envelope>";
    }

    /**
     * Writes one self-closing CashDeposit element. TCRCode and IssuerTIN come from the configured
     * device in AppSettings, not from the deposit, so every deposit written gets the same two
     * values. Attribute values are appended without escaping.
     */
    public static void appendCashDeposit(StringBuilder sb, CashDeposit inv)
    {
        // The device is dereferenced at once, so a null from getEnuDevice throws
        // NullPointerException before anything is appended.
        PosDeviceEnuEntity eu = AppSettings.getEnuDevice();
        String enuCode = eu.enuCode;
        String pib = eu.pib;

        sb.append("<CashDeposit");
        {
            sb.append(" ChangeDateTime=\"");
            sb.append(DateFormats.formatIsoDateTime(inv.dateTime));
            sb.append("\"");

            sb.append(" Operation=\"");
            sb.append(inv.getOperationName());
            sb.append("\"");

            sb.append(" CashAmt=\"");
            sb.append(inv.amount.formatAmount());
            sb.append("\"");

            sb.append(" TCRCode=\"");
            sb.append(enuCode);
            sb.append("\"");

            sb.append(" IssuerTIN=\"");
            sb.append(pib);
            sb.append("\"");
        }
        sb.append("/>");
    }

    /**
     * Writes the whole RegisterCashDepositRequest: the opening tag, a Header that carries
     * SubseqDelivType only when the deposit's subsequentDeliveryType is non-null, the CashDeposit
     * element, then the closing tag.
     */
    public static void appendRegisterCashDepositRequest(StringBuilder sb,CashDepositRequest req, String id, String version)
    {
        sb.append("<RegisterCashDepositRequest");
        {
            sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
            sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
            sb.append(" Id=\"");
            sb.append(id);
            sb.append("\"");

            sb.append(" Version=\"");
            sb.append(version);
            // The closing quote and '>' end the opening tag so that Header and CashDeposit become
            // child elements.
            sb.append("\">");
        }

        // ==================== Header  ====================
        appendHeaderWithDelivery(sb, req.header, req.invoice.subsequentDeliveryType);

        // ==================== CashDeposit  ===================
        appendCashDeposit(sb,req.invoice);

        sb.append("</RegisterCashDepositRequest>");
    }

    /**
     * Writes one self-closing TCR element. All attributes except ValidTo are appended
     * unconditionally, so a null String field among them is written as the text "null", as
     * StringBuilder does.
     */
    public static void appendTcr(StringBuilder sb, BusinessPremises e)
    {
        // ==================== TCR  ===================
        sb.append("<TCR");
        {
            // Mandatory Fields
            sb.append(" BusinUnitCode=\"");
            sb.append(e.businUnitCode);
            sb.append("\"");

            sb.append(" IssuerTIN=\"");
            sb.append(e.issuerTin);
            sb.append("\"");

            sb.append(" MaintainerCode=\"");
            sb.append(e.maintainerCode);
            sb.append("\"");

            sb.append(" SoftCode=\"");
            sb.append(e.softCode);
            sb.append("\"");

            sb.append(" TCRIntID=\"");
            sb.append(e.tcrIntId);
            sb.append("\"");

            sb.append(" ValidFrom=\"");
            sb.append(DateFormats.formatIsoDate(e.validFrom));
            sb.append("\"");

            // Optional Fields
            if(e.validTo != null)
            {
                // ValidTo is written only when validTo is set; Type is written after it either
                // way.
                sb.append(" ValidTo=\"");
                sb.append(DateFormats.formatIsoDate(e.validTo));
                sb.append("\"");
            }

            sb.append(" Type=\"");
            sb.append(e.type.xmlValue());
            sb.append("\"");
        }
        sb.append("/>");
    }

    /**
     * Same shape as the cash-deposit request, but it uses appendHeader, so the TCR request never
     * carries SubseqDelivType.
     */
    public static void appendRegisterTcrRequest(StringBuilder sb, BusinessPremisesRequest req, String id, String version)
    {
        sb.append("<RegisterTCRRequest");
        {
            sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
            sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
            sb.append(" Id=\"");
            sb.append(id);
            sb.append("\"");

            sb.append(" Version=\"");
            sb.append(version);
            sb.append("\">");
        }

        // ==================== Header  ====================
        appendHeader(sb, req.header);

        // ==================== TCR  ===================
        appendTcr(sb,req.enuData);

        sb.append("</RegisterTCRRequest>");
    }

    /**
     * Emits <Header SendDateTime="..." UUID="..." />. The space after each closing quote leaves a
     * space before "/>", which XML accepts.
     */
    public static void appendHeader(StringBuilder sb, MessageHeader h)
    {
        sb.append("<Header ");
        {
            sb.append("SendDateTime=\"");
            sb.append(DateFormats.formatIsoDateTime(h.dateTime));
            sb.append("\" ");

            sb.append("UUID=\"");
            sb.append(h.messageId);
            sb.append("\" ");
        }
        sb.append("/>");
    }

    /**
     * The closing quote of UUID is deferred. If deliveryMethod is null, the final "\" />" closes
     * UUID. Otherwise the quote at the start of the SubseqDelivType text closes UUID, and the
     * final one closes SubseqDelivType. Example: id "abc" and method "X" give UUID="abc"
     * SubseqDelivType="X" />.
     */
    public static void appendHeaderWithDelivery(StringBuilder sb, MessageHeader h, String deliveryMethod)
    {
        sb.append("<Header ");
        {
            sb.append("SendDateTime=\"");
            sb.append(DateFormats.formatIsoDateTime(h.dateTime));
            sb.append("\" ");

            sb.append("UUID=\"");
            sb.append(h.messageId);

            // Only a non-null method adds the attribute; an empty string still produces
            // SubseqDelivType="".
            if(deliveryMethod != null)
            {
                sb.append("\" SubseqDelivType=\"");
                sb.append(deliveryMethod);
            }
        }
        sb.append("\" />");
    }

    /**
     * Writes the Invoice element: the attributes in a fixed order, then the child elements
     * CorrectiveInv, SupplyDateOrPeriod, PayMethods, Seller, Buyer, Items and SameTaxes, in that
     * order. Each attribute takes its value from the field shown beside it, and field names often
     * differ from attribute names, so go by the code when changing the mapping. Unconditional
     * amount fields must be non-null, or formatAmount throws.
     */
    public static void appendInvoice(StringBuilder sb, Invoice2 inv)
    {

        sb.append("<Invoice");

        {
            sb.append(" InvType=\"");
            sb.append(inv.type.name());
            sb.append("\"");

            sb.append(" TypeOfInv=\"");
            sb.append(inv.paymentType.name());
            sb.append("\"");

            sb.append(" IssueDateTime=\"");
            sb.append(DateFormats.formatIsoDateTime(inv.dueDate));
            sb.append("\"");

            sb.append(" InvNum=\"");
            sb.append(inv.reference);
            sb.append("\"");

            sb.append(" InvOrdNum=\"");
            sb.append(inv.discount);
            sb.append("\"");

            sb.append(" TCRCode=\"");
            sb.append(inv.currency);
            sb.append("\"");

            sb.append(" IsIssuerInVAT=\"");
            sb.append(inv.advance);
            sb.append("\"");

            sb.append(" TaxFreeAmt=\"");
            sb.append(inv.paidAmount.formatAmount());
            sb.append("\"");

            sb.append(" MarkUpAmt=\"");
            sb.append(inv.totalAmount.formatAmount());
            sb.append("\"");

            sb.append(" TotPriceWoVAT=\"");
            sb.append(inv.changeAmount.formatAmount());
            sb.append("\"");

            // optional
            if(inv.advance || inv.vatFree)
            {
                // TotVATAmt is written when either advance or vatFree is true; when both are false
                // the attribute is left out.
                sb.append(" TotVATAmt=\"");
                sb.append(inv.taxAmount.formatAmount());
                sb.append("\"");
            }

            sb.append(" TotPrice=\"");
            sb.append(inv.baseAmount.formatAmount());
            sb.append("\"");

            sb.append(" OperatorCode=\"");
            sb.append(inv.operatorCode);
            sb.append("\"");

            sb.append(" BusinUnitCode=\"");
            sb.append(inv.paymentModel);
            sb.append("\"");

            sb.append(" SoftCode=\"");
            sb.append(inv.paymentReference);
            sb.append("\"");

            sb.append(" IIC=\"");
            sb.append(inv.authorizationCode);
            sb.append("\"");

            sb.append(" IICSignature=\"");
            sb.append(inv.referenceNumber);
            sb.append("\"");

            // Note is the only invoice attribute passed through escapeXml; every other attribute
            // value is appended as is.
            if(!DateFormats.isBlank(inv.remark))
            {
                sb.append(" Note=\"");
                sb.append(DateFormats.escapeXml(inv.remark));
                sb.append("\"");
            }

            sb.append(" IsReverseCharge=\"");
            sb.append(inv.vatFree);
            sb.append("\"");

            // PayDeadline is formatted as a date only, unlike IssueDateTime above, which keeps the
            // time.
            if(inv.issueDate != null)
            {
                sb.append(" PayDeadline=\"");
                sb.append(DateFormats.formatIsoDate(inv.issueDate));
                sb.append("\"");
            }

            // ParagonBlockNum and TaxPeriod are skipped when blank, as judged by
            // DateFormats.isBlank, rather than only when null.
            if(!DateFormats.isBlank(inv.number))
            {
                sb.append(" ParagonBlockNum=\"");
                sb.append(inv.number);
                sb.append("\"");
            }

            if(!DateFormats.isBlank(inv.note))
            {
                sb.append(" TaxPeriod=\"");
                sb.append(inv.note);
                sb.append("\"");
            }
        }
        // Closes the opening tag; from here on each child helper returns without writing anything
        // when its input is null or empty.
        sb.append(">");

        appendCorrectiveInvoice(sb,inv.company);
        appendSupplyDateOrPeriod(sb,inv.period);
        appendPayMethods(sb,inv.payments);
        appendSeller(sb,inv.seller);
        appendBuyer(sb,inv.buyer);
        appendItems(sb,inv.items);

        // SameTaxes is written only for advance invoices, and only after Items, so it stays the
        // last child element.
        if(inv.advance)
            appendSameTaxes(sb,inv.taxSummaries);

        sb.append("</Invoice>");
    }

    /**
     * Writes the whole RegisterInvoiceRequest. The header form depends on the invoice's
     * OfflineReason: when it is present, its enum constant name becomes SubseqDelivType.
     */
    public static void appendRegisterInvoiceRequest(StringBuilder sb, InvoiceRequest2 req, String id, String version)
    {
        // ==================== InvoiceRequest2  ====================
        sb.append("<RegisterInvoiceRequest");
        {
            sb.append(" xmlns=\"https://efi.tax.gov.me/fs/schema\"");
            sb.append(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"");
            sb.append(" Id=\"");
            sb.append(id);
            sb.append("\"");

            sb.append(" Version=\"");
            sb.append(version);
            sb.append("\">");
        }

        // ==================== Header  ====================
        OfflineReason or = req.invoice.address;
        // A null reason falls back to the plain header, so SubseqDelivType is absent rather than
        // empty.
        if(or != null)
            appendHeaderWithDelivery(sb, req.header, or.name());
        else
            appendHeader(sb, req.header);

        // ==================== Invoice  ===================

        appendInvoice(sb,req.invoice);

        sb.append("</RegisterInvoiceRequest>");
    }

    /**
     * Writes nothing for a null buyer. IDType and IDNum are written unescaped, and Name always
     * appears even when blank. Address, Town and Country are written only when non-blank.
     */
    private static void appendBuyer(StringBuilder sb, BuyerInfo buyer)
    {
        if(buyer == null) return;

        sb.append("<Buyer");
        {
            sb.append(" IDType=\"");
            sb.append(buyer.idType);
            sb.append("\"");

            sb.append(" IDNum=\"");
            sb.append(buyer.buyerId);
            sb.append("\"");

            sb.append(" Name=\"");
            sb.append(DateFormats.escapeXml(buyer.buyerName));
            sb.append("\"");

            if(!DateFormats.isBlank(buyer.buyerAddress))
            {
                sb.append(" Address=\"");
                sb.append(DateFormats.escapeXml(buyer.buyerAddress));
                sb.append("\"");
            }

            if(!DateFormats.isBlank(buyer.buyerTown))
            {
                sb.append(" Town=\"");
                sb.append(DateFormats.escapeXml(buyer.buyerTown));
                sb.append("\"");
            }

            if(!DateFormats.isBlank(buyer.buyerCountry))
            {
                sb.append(" Country=\"");
                sb.append(DateFormats.escapeXml(buyer.buyerCountry));
                sb.append("\"");
            }
        }
        sb.append("/>");
    }

    /**
     * Writes a single CorrectiveInv element that references another invoice by IICRef, issue
     * date-time and type name; nothing is written for a null reference.
     */
    private static void appendCorrectiveInvoice(StringBuilder sb, InvoiceRef company)
    {
        if(company == null) return;

        sb.append("<CorrectiveInv");
        {
            sb.append(" IICRef=\"");
            sb.append(company.invoiceNumberRef);
            sb.append("\"");

            sb.append(" IssueDateTime=\"");
            sb.append(DateFormats.formatIsoDateTime(company.issueDateRef));
            sb.append("\"");

            sb.append(" Type=\"");
            sb.append(company.invoiceType.name());
            sb.append("\"");
        }
        sb.append("/>");
    }

    /**
     * A null or empty list writes no Items wrapper at all, rather than an empty <Items/>.
     */
    private static void appendItems(StringBuilder sb, ArrayList<InvoiceAmounts> items)
    {
        if(items == null || items.size() == 0)
            return;

        sb.append("<Items>");
        for(InvoiceAmounts i:items)
        {
            sb.append("<I");
            {
                // N is cut to 50 chars
                if(i.taxId.length() >= 50)
                {
                    // Names of 50 characters or more keep their first 50; a 60-character name
                    // gives 50. An exactly 50-character name comes out unchanged. The limit counts
                    // raw characters before escaping, and taxId must be non-null, or length()
                    // throws.
                    sb.append(" N=\"");
                    sb.append(DateFormats.escapeXml(i.taxId.substring(0,50)));
                    sb.append("\"");
                }
                else
                {
                    sb.append(" N=\"");
                    sb.append(DateFormats.escapeXml(i.taxId));
                    sb.append("\"");
                }

                // C and IN are written only when non-null; an empty string still produces the
                // attribute.
                if(i.businessSpaceCode != null)
                {
                    sb.append(" C=\"");
                    sb.append(i.businessSpaceCode);
                    sb.append("\"");
                }

                if(i.isSelfBilled != null)
                {
                    sb.append(" IN=\"");
                    sb.append(i.isSelfBilled);
                    sb.append("\"");
                }

                // U and Q are written unconditionally, using the default string form of their
                // values.
                sb.append(" U=\"");
                sb.append(i.invoiceNumber);
                sb.append("\"");

                sb.append(" Q=\"");
                sb.append(i.totalAmount);
                sb.append("\"");

                sb.append(" UPB=\"");
                // Item amounts go through formatItemAmount, while invoice-level and payment
                // amounts use formatAmount.
                sb.append(i.unitAmount.formatItemAmount());
                sb.append("\"");

                sb.append(" UPA=\"");
                sb.append(i.unitNetAmount.formatItemAmount());
                sb.append("\"");

                // optional
                if(i.vatBaseAmount != null)
                {
                    // R, RR, VR and VA are each written only when their own field is non-null;
                    // they do not depend on one another.
                    sb.append(" R=\"");
                    sb.append(i.vatBaseAmount.formatItemAmount());
                    sb.append("\"");
                }

                // optional
                if(i.marginApplied != null)
                {
                    sb.append(" RR=\"");
                    sb.append(i.marginApplied);
                    sb.append("\"");
                }

                // PB is written unconditionally, so marginAmount must be non-null.
                sb.append(" PB=\"");
                sb.append(i.marginAmount.formatItemAmount());
                sb.append("\"");

                // optional
                if(i.vatAmount != null)
                {
                    sb.append(" VR=\"");
                    sb.append(i.vatAmount);
                    sb.append("\"");
                }

                // optional
                if(i.vatTotal != null)
                {
                    sb.append(" VA=\"");
                    sb.append(i.vatTotal.formatItemAmount());
                    sb.append("\"");
                }

                // Required
                sb.append(" PA=\"");
                // PA is written last and must be non-null, like PB.
                sb.append(i.grossAmount.formatItemAmount());
                sb.append("\"");
            }
            sb.append("/>");
        }
        sb.append("</Items>");
    }

    /**
     * A null or empty array writes no PayMethods wrapper. Each entry becomes one PayMethod, in
     * array order, with Type from taxRate.xmlValue() and Amt from price.
     */
    private static void appendPayMethods(StringBuilder sb, InvoiceItem[] ps)
    {
        if( ps == null || ps.length == 0 )
            return;

        sb.append("<PayMethods>");
        for(InvoiceItem p:ps)
        {
            sb.append("<PayMethod");
            {
                sb.append(" Type=\"");
                sb.append(p.taxRate.xmlValue());
                sb.append("\"");

                sb.append(" Amt=\"");
                sb.append(p.price.formatAmount());
                sb.append("\"");
            }
            sb.append("/>");
        }
        sb.append("</PayMethods>");
    }

    /**
     * A null or empty list writes nothing. Each entry becomes one SameTax, in list order, with
     * four attributes taken from rate, taxableAmount, taxAmount and total.
     */
    private static void appendSameTaxes(StringBuilder sb, ArrayList<TaxSummary> taxes)
    {
        if(taxes == null || taxes.size() == 0)
            return;

        sb.append("<SameTaxes>");
        for(TaxSummary t:taxes)
        {
            sb.append("<SameTax");
            {
                sb.append(" NumOfItems=\"");
                sb.append(t.rate);
                sb.append("\"");

                sb.append(" PriceBefVAT=\"");
                sb.append(t.taxableAmount.formatAmount());
                sb.append("\"");

                sb.append(" VATRate=\"");
                sb.append(t.taxAmount.formatAmount());
                sb.append("\"");

                sb.append(" VATAmt=\"");
                sb.append(t.total.formatAmount());
                sb.append("\"");
            }
            sb.append("/>");
        }
        sb.append("</SameTaxes>");
    }

    /**
     * Mirrors appendBuyer: IDType and IDNum are unescaped, Name is escaped and always written, and
     * the three address parts appear only when non-blank.
     */
    private static void appendSeller(StringBuilder sb, Seller seller)
    {
        if(seller == null) return;

        sb.append("<Seller");
        {
            sb.append(" IDType=\"");
            sb.append(seller.sellerType);
            sb.append("\"");

            sb.append(" IDNum=\"");
            sb.append(seller.name);
            sb.append("\"");

            sb.append(" Name=\"");
            sb.append(DateFormats.escapeXml(seller.tin));
            sb.append("\"");

            if(!DateFormats.isBlank(seller.street)) {
                sb.append(" Address=\"");
                sb.append(DateFormats.escapeXml(seller.street));
                sb.append("\"");
            }

            if(!DateFormats.isBlank(seller.town)) {
                sb.append(" Town=\"");
                sb.append(DateFormats.escapeXml(seller.town));
                sb.append("\"");
            }

            if(!DateFormats.isBlank(seller.country)) {
                sb.append(" Country=\"");
                sb.append(DateFormats.escapeXml(seller.country));
                sb.append("\"");
            }
        }
        sb.append("/>");
    }

    /**
     * When a period is given, both from and to are formatted as dates and are both required.
     */
    private static void appendSupplyDateOrPeriod(StringBuilder sb, DateRange period)
    {
        if(period == null) return;
        sb.append("<SupplyDateOrPeriod");
        {
            sb.append(" Start=\"");
            sb.append(DateFormats.formatIsoDate(period.from));
            sb.append("\"");

            sb.append(" End=\"");
            sb.append(DateFormats.formatIsoDate(period.to));
            sb.append("\"");
        }
        sb.append("/>");
    }

    /**
     * Convenience wrapper that returns a fresh RegisterCashDepositRequest string with no XML
     * declaration.
     */
    public static String buildRegisterCashDepositRequest(CashDepositRequest req, String id, String version)
    {
        StringBuilder sb = new StringBuilder();
        appendRegisterCashDepositRequest(sb,req,id,version);
        return sb.toString();
    }

    /**
     * Convenience wrapper that returns a fresh RegisterTCRRequest string with no XML declaration.
     */
    public static String buildRegisterTcrRequest(BusinessPremisesRequest p, String id, String version)
    {
        StringBuilder sb = new StringBuilder();
        appendRegisterTcrRequest(sb,p,id,version);
        return sb.toString();
    }

    /**
     * Convenience wrapper that returns a fresh RegisterInvoiceRequest string with no XML
     * declaration.
     */
    public static String buildRegisterInvoiceRequest(InvoiceRequest2 req, String id, String version)
    {
        StringBuilder sb = new StringBuilder();
        appendRegisterInvoiceRequest(sb,req,id,version);
        return sb.toString();
    }
}
