package fiscal2;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.EnumSet;

import app.config.AppSettings;
import app.enums.Country;

/**
 * Builds the XML of fiscalization requests.
 */
public class FiscalXmlBuilder {
    /**
     * Wrap XML with SOAP envelope.
     * @param data The XML data.
     * @return The data wrapped into SOAP.
     */
    public static String wrapSoap(String data) {
        // XML declarations inside data are stripped because the envelope supplies its own at the
        // very start.
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        b.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        b.append("<soapenv:Header/>");
        b.append("<soapenv:Body>");
        // Only these two exact declaration forms are removed; a declaration written any other way
        // stays in the body.
        b.append(data.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", ""));
        b.append("</soapenv:Body>");
        b.append("</soapenv:Envelope>");
        return b.toString();
    }

    /**
     * Appends an address to the builder.
     * @param b The StringBuilder where the address is appended to.
     * @param a The Address that is added to the builder.
     */
    public static void appendAddress(StringBuilder b, Printable a) {
        // Text parts are skipped when blank and escaped otherwise; houseNumber and postalCode are
        // written whenever they are non-null.
        b.append("<tns:Adresa>");

        if (!FiscalFormat.isBlank(a.street)) {
            b.append("<tns:Ulica>").append(FiscalFormat.escapeXml(a.street)).append("</tns:Ulica>");
        }

        if (a.houseNumber != null) {
            b.append("<tns:KucniBroj>").append(a.houseNumber).append("</tns:KucniBroj>");
        }

        if (!FiscalFormat.isBlank(a.houseNumberAddition)) {
            b.append("<tns:KucniBrojDodatak>").append(FiscalFormat.escapeXml(a.houseNumberAddition)).append("</tns:KucniBrojDodatak>");
        }

        if (a.postalCode != null) {
            b.append("<tns:BrojPoste>").append(a.postalCode).append("</tns:BrojPoste>");
        }

        if (!FiscalFormat.isBlank(a.settlement)) {
            b.append("<tns:Naselje>").append(FiscalFormat.escapeXml(a.settlement)).append("</tns:Naselje>");
        }

        if (!FiscalFormat.isBlank(a.municipality)) {
            b.append("<tns:Opcina>").append(FiscalFormat.escapeXml(a.municipality)).append("</tns:Opcina>");
        }

        b.append("</tns:Adresa>");
    }

    /**
     * Appends addresses and other premises types to the builder.
     * @param b The StringBuilder where the address data is appended to.
     * @param pd The address data that is added to the builder.
     */
    public static void appendAddressData(StringBuilder b, DocumentWriter pd) {
        // The AdresniPodatak element is always written, even when it has no addresses and no
        // otherTypes.
        b.append("<tns:AdresniPodatak>");
        if (pd.addresses != null && pd.addresses.length > 0) {
            for (Printable address : pd.addresses) {
                appendAddress(b, address);
            }
        }

        if (!FiscalFormat.isBlank(pd.otherTypes)) {
            b.append("<tns:OstaliTipoviPP>").append(FiscalFormat.escapeXml(pd.otherTypes)).append("</tns:OstaliTipoviPP>");
        }
        b.append("</tns:AdresniPodatak>");
    }

    /**
     * Appends a receipt identifier to the builder.
     * @param b The StringBuilder where the identifier is appended to.
     * @param zki The ZkiInput that is added to the builder.
     */
    public static void appendReceiptIdentifier(StringBuilder b, ZkiInput zki) {
        // Of the three parts, only premisesMark is passed through escapeXml.
        b.append("<tns:BrRac>");
        b.append("<tns:BrOznRac>").append(zki.receiptNumber).append("</tns:BrOznRac>");
        b.append("<tns:OznPosPr>").append(FiscalFormat.escapeXml(zki.premisesMark)).append("</tns:OznPosPr>");
        b.append("<tns:OznNapUr>").append(zki.registerMark).append("</tns:OznNapUr>");
        b.append("</tns:BrRac>");
    }

    /**
     * Appends a Fee to the builder.
     * @param b The StringBuilder where the fee is appended to.
     * @param fee The Fee that is added to the builder.
     */
    public static void appendFee(StringBuilder b, Buyer fee) {
        // The name and amount are always written; the amount always has two decimals, e.g. 5 gives
        // "5.00".
        b.append("<tns:Naknada>");
        b.append("<tns:NazivN>").append(FiscalFormat.escapeXml(fee.name)).append("</tns:NazivN>");
        b.append("<tns:IznosN>").append(FiscalFormat.formatAmount(fee.amount)).append("</tns:IznosN>");
        b.append("</tns:Naknada>");
    }

    /**
     * Appends tax details to the builder.
     * @param b The StringBuilder where the details is appended to.
     * @param tax The tax that is added to the builder.
     */
    public static void appendTax(StringBuilder b, CorrectiveInvoiceRef tax) {
        // Naziv is optional, while Stopa, Osnovica and Iznos are always written. The rate uses the
        // amount format, e.g. 25 gives "25.00".
        b.append("<tns:Porez>");

        if (!FiscalFormat.isBlank(tax.name)) {
            b.append("<tns:Naziv>").append(FiscalFormat.escapeXml(tax.name)).append("</tns:Naziv>");
        }

        b.append("<tns:Stopa>").append(FiscalFormat.formatAmount(tax.rate)).append("</tns:Stopa>");
        b.append("<tns:Osnovica>").append(FiscalFormat.formatAmount(tax.base)).append("</tns:Osnovica>");
        b.append("<tns:Iznos>").append(FiscalFormat.formatAmount(tax.amount)).append("</tns:Iznos>");
        b.append("</tns:Porez>");
    }

    /**
     * Appends business premises details to the builder.
     * @param b The StringBuilder where the details is appended to.
     * @param premises The premises business entity that is added to the builder.
     */
    public static void appendBusinessPremises(StringBuilder b, EntityList premises) {
        // startDate is written as dd.MM.yyyy, with no time, unlike the dd.MM.yyyy'T'HH:mm:ss used
        // in headers and invoices.
        b.append("<tns:PoslovniProstor>");
        b.append("<tns:Oib>").append(FiscalFormat.escapeXml(premises.oib)).append("</tns:Oib>");
        b.append("<tns:OznPoslProstora>").append(FiscalFormat.escapeXml(premises.premisesMark)).append("</tns:OznPoslProstora>");
        appendAddressData(b, premises.addresses);
        b.append("<tns:RadnoVrijeme>").append(FiscalFormat.escapeXml(premises.workingHours)).append("</tns:RadnoVrijeme>");
        b.append("<tns:DatumPocetkaPrimjene>").append(FiscalFormat.formatDate(premises.startDate)).append("</tns:DatumPocetkaPrimjene>");

        if (!FiscalFormat.isBlank(premises.closingMark)) {
            b.append("<tns:OznakaZatvaranja>").append(FiscalFormat.escapeXml(premises.closingMark)).append("</tns:OznakaZatvaranja>");
        }

        if (!FiscalFormat.isBlank(premises.specialPurpose)) {
            b.append("<tns:SpecNamj>").append(FiscalFormat.escapeXml(premises.specialPurpose)).append("</tns:SpecNamj>");
        }

        b.append("</tns:PoslovniProstor>");
    }

    /**
     * Generates a PremisesRequest.
     * @param b The StringBuilder where the request is appended to.
     * @param request The PremisesRequest that is converted into a request.
     * @param requestId The Request ID.
     */
    public static void buildBusinessPremisesRequest(StringBuilder b, PremisesRequest request, String requestId) {
        // Unlike the invoice-based requests, this one declares no xsi namespace or schemaLocation;
        // requestId becomes the root Id attribute.
        b.append("<tns:PoslovniProstorZahtjev");
        b.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        b.append(" Id=\"").append(requestId).append("\">");
        appendHeader(b, request.header);
        appendBusinessPremises(b, request.premises);
        b.append("</tns:PoslovniProstorZahtjev>");
    }

    /**
     * Generates a ChangePaymentMethodRequest.
     * @param b The StringBuilder where the request is appended to.
     * @param request The ChangePaymentMethodRequest that is converted into a request.
     * @param requestId The Request ID.
     */
    public static void buildChangePaymentMethodRequest(StringBuilder b, ChangePaymentRequest request, String requestId) {
        // The three invoice-based requests differ only in the root element name; each writes the
        // header and then the full Racun.
        b.append("<tns:PromijeniNacPlacZahtjev");
        b.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        b.append(" Id=\"").append(requestId).append("\"");
        b.append(" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 ../schema/FiskalizacijaSchema.xsd\">");
        appendHeader(b, request.header);
        appendInvoice(b, request.invoice);
        b.append("</tns:PromijeniNacPlacZahtjev>");
    }

    /**
     * Generates a ChangeInvoiceDataRequest.
     * @param b The StringBuilder where the request is appended to.
     * @param request The ChangeInvoiceDataRequest that is converted into a request.
     * @param requestId The Request ID.
     */
    public static void buildChangeInvoiceDataRequest(StringBuilder b, ChangeReceiptRequest request, String requestId) {
        b.append("<tns:PromijeniPodatkeRacunaZahtjev");
        b.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        b.append(" Id=\"").append(requestId).append("\"");
        b.append(" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 ../schema/FiskalizacijaSchema.xsd\">");
        appendHeader(b, request.header);
        appendInvoice(b, request.invoice);
        b.append("</tns:PromijeniPodatkeRacunaZahtjev>");
    }

    /**
     * Appends an Invoice detail to the builder.
     * @param b The StringBuilder where the invoice is appended to.
     * @param invoice The InvoiceDetails that is added to the builder.
     */
    public static void appendInvoice(StringBuilder b, InvoiceItem invoice) {
        // Elements are appended in the order they appear in the output, so moving a block changes
        // the XML sequence.
        b.append("<tns:Racun>");

        b.append("<tns:Oib>").append(FiscalFormat.escapeXml(invoice.oib)).append("</tns:Oib>");
        b.append("<tns:USustPdv>").append(invoice.vatSystem).append("</tns:USustPdv>");
        b.append("<tns:DatVrijeme>").append(FiscalFormat.formatDateTime(invoice.issueDate)).append("</tns:DatVrijeme>");
        b.append("<tns:OznSlijed>").append(invoice.sequenceNumber).append("</tns:OznSlijed>");

        appendReceiptIdentifier(b, invoice.zki);

        // Each tax group is omitted entirely when its array is null or empty.
        appendTaxes(b, "tns:Pdv", invoice.pdvTaxes);
        appendTaxes(b, "tns:Pnp", invoice.pnpTaxes);
        appendTaxes(b, "tns:OstaliPor", invoice.otherTaxes);

        // These optional amounts are written only when greater than zero; a zero or negative value
        // leaves the element out.
        if (invoice.vatExemptAmount > 0) {
            b.append("<tns:IznosOslobPdv>").append(FiscalFormat.formatAmount(invoice.vatExemptAmount)).append("</tns:IznosOslobPdv>");
        }

        if (invoice.marginAmount > 0) {
            b.append("<tns:IznosMarza>").append(FiscalFormat.formatAmount(invoice.marginAmount)).append("</tns:IznosMarza>");
        }

        if (invoice.nonTaxableAmount > 0) {
            b.append("<tns:IznosNePodlOpor>").append(FiscalFormat.formatAmount(invoice.nonTaxableAmount)).append("</tns:IznosNePodlOpor>");
        }

        appendFees(b, invoice);

        Log.write("OIB", ":" + invoice.operatorOib + ":");

        b.append("<tns:IznosUkupno>").append(FiscalFormat.formatAmount(invoice.totalAmount)).append("</tns:IznosUkupno>");
        // paymentMethod must be non-null, since its code is read here.
        b.append("<tns:NacinPlac>").append(invoice.paymentMethod.getCode()).append("</tns:NacinPlac>");
        b.append("<tns:OibOper>").append(FiscalFormat.escapeXml(invoice.operatorOib)).append("</tns:OibOper>");
        b.append("<tns:ZastKod>").append(FiscalFormat.escapeXml(invoice.protectiveCode)).append("</tns:ZastKod>");
        b.append("<tns:NakDost>").append(invoice.deliveredLater).append("</tns:NakDost>");

        // The recipient OIB is sent only when it is not blank, the payment method is GOTOVINA or
        // KARTICA, and the country setting is CROATIA.
        if (!FiscalFormat.isBlank(invoice.recipientOib) &&
                EnumSet.of(PaymentMethod.GOTOVINA, PaymentMethod.KARTICA).contains(invoice.paymentMethod) &&
                AppSettings.getCountry() == Country.CROATIA) {
            b.append("<tns:OibPrimateljaRacuna>").append(invoice.recipientOib).append("</tns:OibPrimateljaRacuna>");
        }

        // A null changedPaymentMethod leaves the element out.
        if (invoice.changedPaymentMethod != null) {
            b.append("<tns:PromijenjeniNacinPlac>").append(invoice.changedPaymentMethod.getCode()).append("</tns:PromijenjeniNacinPlac>");
        }

        // The changed recipient OIB depends on the country setting and is not restricted by
        // payment method.
        if (!FiscalFormat.isBlank(invoice.changedRecipientOib) &&
                AppSettings.getCountry() == Country.CROATIA) {
            b.append("<tns:PromijenjeniOibPrimateljaRacuna>").append(FiscalFormat.escapeXml(invoice.changedRecipientOib)).append("</tns:PromijenjeniOibPrimateljaRacuna>");
        }

        if (!FiscalFormat.isBlank(invoice.receiptNumber)) {
            b.append("<tns:ParagonBrRac>").append(FiscalFormat.escapeXml(invoice.receiptNumber)).append("</tns:ParagonBrRac>");
        }

        if (!FiscalFormat.isBlank(invoice.specialPurpose)) {
            b.append("<tns:SpecNamj>").append(FiscalFormat.escapeXml(invoice.specialPurpose)).append("</tns:SpecNamj>");
        }

        b.append("</tns:Racun>");
    }

    /**
     * Generates a ReceiptRequest.
     * @param b The StringBuilder where the invoice request is appended to.
     * @param request The InvoiceRequest that is converted into a request.
     * @param requestId The Request ID.
     */
    public static void buildInvoiceRequest(StringBuilder b, ReceiptRequest request, String requestId) {
        // The root element carries the tns and xsi namespaces, the Id and a relative
        // schemaLocation, and then holds the header and the invoice.
        b.append("<tns:RacunZahtjev");
        b.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        b.append(" Id=\"").append(requestId).append("\"");
        b.append(" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 ../schema/FiskalizacijaSchema.xsd\">");
        appendHeader(b, request.header);
        appendInvoice(b, request.invoice);
        b.append("</tns:RacunZahtjev>");
    }

    /**
     * Appends header information to the builder.
     * @param b The StringBuilder where the header is appended to.
     * @param header The MessageHeader which is converted into a header.
     */
    public static void appendHeader(StringBuilder b, MessageHeader header) {
        // messageId is escaped; dateTime is formatted as dd.MM.yyyy'T'HH:mm:ss.
        b.append("<tns:Zaglavlje>");
        b.append("<tns:IdPoruke>").append(FiscalFormat.escapeXml(header.messageId)).append("</tns:IdPoruke>");
        b.append("<tns:DatumVrijeme>").append(FiscalFormat.formatDateTime(header.dateTime)).append("</tns:DatumVrijeme>");
        b.append("</tns:Zaglavlje>");
    }

    /**
     * Appends Fees to the builder.
     * @param b The StringBuilder where the fees are appended to.
     * @param invoice The InvoiceDetails which is added to the builder.
     */
    private static void appendFees(StringBuilder b, InvoiceItem invoice) {
        // The Naknade wrapper is written only when at least one fee exists.
        if (invoice.fees != null && invoice.fees.length != 0) {
            b.append("<tns:Naknade>");
            for (Buyer f : invoice.fees) {
                appendFee(b, f);
            }
            b.append("</tns:Naknade>");
        }
    }

    /**
     * Appends taxes to the builder.
     * @param b The StringBuilder where the taxes are appended to.
     * @param codeName The code name of the tax.
     * @param taxes The taxes which is added to the builder.
     */
    private static void appendTaxes(StringBuilder b, String codeName, CorrectiveInvoiceRef[] taxes) {
        // Null or empty arrays produce nothing at all, not an empty wrapper element.
        if (taxes == null || taxes.length == 0) {
            return;
        }

        // codeName is the full prefixed tag, e.g. "tns:Pdv" gives <tns:Pdv>...</tns:Pdv>.
        b.append("<").append(codeName).append(">");
        for (CorrectiveInvoiceRef ipt : taxes) {
            appendTax(b, ipt);
        }
        b.append("</").append(codeName).append(">");
    }

    /**
     * Generate an EchoRequest.
     * @param requestId The content of the echo request.
     * @return The generated request XML.
     */
    public static String buildEchoRequest(String requestId) {
        // Returns a complete element; unlike the other requests it has no Id attribute, and its
        // schemaLocation has no ../schema/ prefix.
        StringBuilder b = new StringBuilder();
        b.append("<tns:EchoRequest");
        b.append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"");
        b.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        b.append(" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 FiskalizacijaSchema.xsd\">");

        // The echo text is escaped and written as element content.
        b.append(FiscalFormat.escapeXml(requestId));

        b.append("</tns:EchoRequest>");
        return b.toString();
    }

    /**
     * Converts a PremisesRequest to XML.
     * @param request The converted request.
     * @param messageId The message ID (request ID).
     * @return The generated XML.
     */
    public static String toBusinessPremisesXml(PremisesRequest request, String messageId) {
        // Each to...Xml helper starts a fresh builder, so the result holds exactly one request
        // element.
        StringBuilder builder = new StringBuilder();
        FiscalXmlBuilder.buildBusinessPremisesRequest(builder, request, messageId);
        return builder.toString();
    }

    /**
     * Converts a ChangePaymentMethodRequest to XML.
     * @param request The converted request.
     * @param messageId The message ID (request ID).
     * @return The generated XML.
     */
    public static String toChangePaymentMethodXml(ChangePaymentRequest request, String messageId) {
        StringBuilder builder = new StringBuilder();
        FiscalXmlBuilder.buildChangePaymentMethodRequest(builder, request, messageId);
        return builder.toString();
    }

    /**
     * Converts a ChangeInvoiceDataRequest to XML.
     * @param request The converted request.
     * @param messageId The message ID (request ID).
     * @return The generated XML.
     */
    public static String toChangeInvoiceDataXml(ChangeReceiptRequest request, String messageId) {
        StringBuilder builder = new StringBuilder();
        FiscalXmlBuilder.buildChangeInvoiceDataRequest(builder, request, messageId);
        return builder.toString();
    }

    /**
     * Converts an InvoiceRequest to XML.
     * @param request The converted request.
     * @param messageId The message ID (request ID).
     * @return The generated XML.
     */
    public static String toInvoiceXml(ReceiptRequest request, String messageId) {
        StringBuilder builder = new StringBuilder();
        FiscalXmlBuilder.buildInvoiceRequest(builder, request, messageId);
        return builder.toString();
    }
}
