/*
 * Builds the XML request bodies as strings by passing one shared StringBuilder down through nested
 * append methods, each of which writes one element and its children in a fixed order.
 * buildBusinessPremisesRequest and buildInvoiceRequest create the builder and start the chain.
 * Optional elements are left out when their value is null, blank or not positive. Text goes
 * through DateFormats.escapeXml, and dates and amounts go through its format methods.
 * wrapInSoapEnvelope and wrapEchoRequest each return a complete string directly.
 */
package app.fiscal4;

import eu.ralsaren.pantheonra.monitor.Log;

public class RequestXmlBuilder {

    // Build: Simple request

    public static String wrapInSoapEnvelope(String req){
        // Only these two exact declaration spellings are removed from req, because an XML
        // declaration may appear only at the very start of a document. Any other spelling, such as
        // single quotes or another encoding, stays inside the Body.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                req.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>","")
                   .replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>","")
                + "</soapenv:Body>" +
             "</soapenv:Envelope>";
    }

    // Build: Business premises request

    public static void appendAddress(StringBuilder sb, Address obj) {
        // The order of the appends below is the element order in the output, so moving a block
        // changes the XML produced. Each optional element is skipped when its value is null or
        // when isBlank reports it blank.
        sb.append("<tns:Adresa>");
        if(!DateFormats.isBlank(obj.street)) {
            sb.append("<tns:Ulica>").append(DateFormats.escapeXml(obj.street)).append("</tns:Ulica>");
        }
        if(obj.houseNumber != null) {
            // houseNumber is appended without escapeXml, so whatever its toString returns goes
            // into the XML unchanged. The same holds for postalCode below.
            sb.append("<tns:KucniBroj>").append(obj.houseNumber).append("</tns:KucniBroj>");
        }
        if(!DateFormats.isBlank(obj.houseNumberSuffix)) {
            sb.append("<tns:KucniBrojDodatak>").append(DateFormats.escapeXml(obj.houseNumberSuffix)).append("</tns:KucniBrojDodatak>");
        }
        if(obj.postalCode != null) {
            sb.append("<tns:BrojPoste>").append(obj.postalCode).append("</tns:BrojPoste>");
        }
        if(!DateFormats.isBlank(obj.settlement)) {
            sb.append("<tns:Naselje>").append(DateFormats.escapeXml(obj.settlement)).append("</tns:Naselje>");
        }
        if(!DateFormats.isBlank(obj.municipality)) {
            sb.append("<tns:Opcina>").append(DateFormats.escapeXml(obj.municipality)).append("</tns:Opcina>");
        }
        sb.append("</tns:Adresa>");
    }

    public static void appendAddressInfo(StringBuilder sb, ItemBatch obj) {
        // The wrapper element is always written. With a null or empty addresses array it comes out
        // as an empty AdresniPodatak element.
        sb.append("<tns:AdresniPodatak>");
        if (obj.addresses != null && obj.addresses.length > 0) {
            for (Address addr : obj.addresses) {
                appendAddress(sb, addr);
            }
        }
        if (!DateFormats.isBlank(obj.otherPremisesType)) {
            sb.append("<tns:OstaliTipoviPP>").append(DateFormats.escapeXml(obj.otherPremisesType)).append("</tns:OstaliTipoviPP>");
        }
        sb.append("</tns:AdresniPodatak>");
    }

    public static void appendBusinessPremises(StringBuilder sb, BusinessPremises obj) {
        sb.append("<tns:PoslovniProstor>");
        // Oib, premises code, working hours and start date are always written, even when empty.
        // Only OznakaZatvaranja and SpecNamj are optional.
        sb.append("<tns:Oib>").append(DateFormats.escapeXml(obj.oib)).append("</tns:Oib>");
        sb.append("<tns:OznPoslProstora>").append(DateFormats.escapeXml(obj.premisesCode)).append("</tns:OznPoslProstora>");
        appendAddressInfo(sb, obj.addressData);
        sb.append("<tns:RadnoVrijeme>").append(DateFormats.escapeXml(obj.workingHours)).append("</tns:RadnoVrijeme>");
        sb.append("<tns:DatumPocetkaPrimjene>").append(DateFormats.formatDate(obj.startDate)).append("</tns:DatumPocetkaPrimjene>");
        if (!DateFormats.isBlank(obj.closingMark)) {
            sb.append("<tns:OznakaZatvaranja>").append(DateFormats.escapeXml(obj.closingMark)).append("</tns:OznakaZatvaranja>");
        }
        if (!DateFormats.isBlank(obj.specialPurpose)) {
            sb.append("<tns:SpecNamj>").append(DateFormats.escapeXml(obj.specialPurpose)).append("</tns:SpecNamj>");
        }
        sb.append("</tns:PoslovniProstor>");
    }

    public static void appendBusinessPremisesRequest(StringBuilder sb, BusinessPremisesRequest obj, String id) {
        // id is copied into the Id attribute without escaping, so it must not contain quotes,
        // ampersands or angle brackets. The tns prefix is declared here, and every child element
        // depends on that declaration.
        sb.append("<tns:PoslovniProstorZahtjev").append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"")
                .append(" Id=\"").append(id).append("\">");
        appendHeader(sb, obj.header);
        appendBusinessPremises(sb, obj.premises);
        sb.append("</tns:PoslovniProstorZahtjev>");
    }

    // Build: Invoice request

    public static void appendHeader(StringBuilder sb, RequestHeader obj) {
        // IdPoruke and DatumVrijeme are always written, in that order.
        sb.append("<tns:Zaglavlje>")
                .append("<tns:IdPoruke>").append(DateFormats.escapeXml(obj.messageId)).append("</tns:IdPoruke>")
                .append("<tns:DatumVrijeme>").append(DateFormats.formatDateTime(obj.dateTime)).append("</tns:DatumVrijeme>")
                .append("</tns:Zaglavlje>");
    }

    public static void appendReceiptIdentifier(StringBuilder sb, ReceiptData obj) {
        // number and deviceCode are appended as-is and are not escaped. Only premisesCode goes
        // through escapeXml.
        sb.append("<tns:BrRac>")
                .append("<tns:BrOznRac>").append(obj.number).append("</tns:BrOznRac>")
                .append("<tns:OznPosPr>").append(DateFormats.escapeXml(obj.premisesCode)).append("</tns:OznPosPr>")
                .append("<tns:OznNapUr>").append(obj.deviceCode).append("</tns:OznNapUr>")
                .append("</tns:BrRac>");
    }

    public static void appendFee(StringBuilder sb, PaymentItem obj) {
        sb.append("<tns:Naknada>")
                .append("<tns:NazivN>").append(DateFormats.escapeXml(obj.name)).append("</tns:NazivN>")
                .append("<tns:IznosN>").append(DateFormats.formatAmount(obj.amount)).append("</tns:IznosN>")
                .append("</tns:Naknada>");
    }

    /**
     * Naziv is written only when a name is present. Stopa, Osnovica and Iznos are always written
     * through formatAmount.
     */
    public static void appendTax(StringBuilder sb, TaxRateItem obj) {
        sb.append("<tns:Porez>");
        if (!DateFormats.isBlank(obj.name)) {
            sb.append("<tns:Naziv>").append(DateFormats.escapeXml(obj.name)).append("</tns:Naziv>");
        }
        sb.append("<tns:Stopa>").append(DateFormats.formatAmount(obj.rate)).append("</tns:Stopa>")
                .append("<tns:Osnovica>").append(DateFormats.formatAmount(obj.base)).append("</tns:Osnovica>")
                .append("<tns:Iznos>").append(DateFormats.formatAmount(obj.amount)).append("</tns:Iznos>")
                .append("</tns:Porez>");
    }

    private static void appendFees(StringBuilder sb, Invoice2 invoice) {
        // With a null or empty fees array the whole Naknade container is left out, so the output
        // never holds an empty Naknade element.
        if (invoice.fees == null || invoice.fees.length == 0) return;
        sb.append("<tns:Naknade>");
        for (PaymentItem fee : invoice.fees) {
            appendFee(sb, fee);
        }
        sb.append("</tns:Naknade>");
    }

    /**
     * tag must already carry its prefix, for example "tns:Pdv". Two VAT items give
     * <tns:Pdv><tns:Porez>…</tns:Porez><tns:Porez>…</tns:Porez></tns:Pdv>, and a null or empty
     * array writes nothing at all.
     */
    private static void appendTaxes(StringBuilder sb, String tag, TaxRateItem[] taxes) {
        if (taxes == null || taxes.length == 0) return;
        sb.append("<").append(tag).append(">");
        for (TaxRateItem tax : taxes) appendTax(sb, tax);
        sb.append("</").append(tag).append(">");
    }

    public static void appendInvoice(StringBuilder sb, Invoice2 obj) {
        sb.append("<tns:Racun>").append("<tns:Oib>").append(DateFormats.escapeXml(obj.oib)).append("</tns:Oib>")
                .append("<tns:USustPdv>").append(obj.inVatSystem).append("</tns:USustPdv>")
                .append("<tns:DatVrijeme>").append(DateFormats.formatDateTime(obj.dateTime)).append("</tns:DatVrijeme>")
                .append("<tns:OznSlijed>").append(obj.sequenceMark).append("</tns:OznSlijed>");

        // BrRac has to come after OznSlijed and before the tax groups. The tax groups are then
        // written in the order Pdv, Pnp, OstaliPor.
        appendReceiptIdentifier(sb, obj.receiptNumber);

        // PDV
        appendTaxes(sb, "tns:Pdv", obj.vatTaxes);

        // PNP
        appendTaxes(sb, "tns:Pnp", obj.consumptionTaxes);

        // Ostali porez
        appendTaxes(sb, "tns:OstaliPor", obj.otherTaxes);

        // These three amounts are written only when strictly positive. For example, a
        // vatExemptAmount of 0 leaves out IznosOslobPdv entirely, and so does a negative value.
        if (obj.vatExemptAmount > 0) {
            sb.append("<tns:IznosOslobPdv>").append(DateFormats.formatAmount(obj.vatExemptAmount)).append("</tns:IznosOslobPdv>");
        }
        if (obj.marginAmount > 0) {
            sb.append("<tns:IznosMarza>").append(DateFormats.formatAmount(obj.marginAmount)).append("</tns:IznosMarza>");
        }
        if (obj.nonTaxableAmount > 0) {
            sb.append("<tns:IznosNePodlOpor>").append(DateFormats.formatAmount(obj.nonTaxableAmount)).append("</tns:IznosNePodlOpor>");
        }

        appendFees(sb, obj);

        // The colons around the value make any leading or trailing spaces in operatorOib visible
        // in the log.
        Log.debug("OIB", ":" + obj.operatorOib + ":");

        // These five elements are always written, in this order. NacinPlac takes the code from
        // paymentMethod rather than its toString.
        sb.append("<tns:IznosUkupno>").append(DateFormats.formatAmount(obj.totalAmount)).append("</tns:IznosUkupno>")
                .append("<tns:NacinPlac>").append(obj.paymentMethod.getCode()).append("</tns:NacinPlac>")
                .append("<tns:OibOper>").append(DateFormats.escapeXml(obj.operatorOib)).append("</tns:OibOper>")
                .append("<tns:ZastKod>").append(DateFormats.escapeXml(obj.protectionCode)).append("</tns:ZastKod>")
                .append("<tns:NakDost>").append(obj.subsequentDelivery).append("</tns:NakDost>");

        if (!DateFormats.isBlank(obj.paragonNumber)) {
            sb.append("<tns:ParagonBrRac>").append(DateFormats.escapeXml(obj.paragonNumber)).append("</tns:ParagonBrRac>");
        }
        if (!DateFormats.isBlank(obj.specialPurpose)) {
            sb.append("<tns:SpecNamj>").append(DateFormats.escapeXml(obj.specialPurpose)).append("</tns:SpecNamj>");
        }
        sb.append("</tns:Racun>");
    }

    public static void appendInvoiceRequest(StringBuilder sb, ReceiptRequest obj, String messageId) {
        // The prefixes tns and xsi are declared on this root. Like the premises request, messageId
        // goes into Id unescaped.
        sb.append("<tns:RacunZahtjev")
                .append(" xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" Id=\"").append(messageId).append("\"")
                .append(" xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 ../schema/FiskalizacijaSchema.xsd\">");
        appendHeader(sb, obj.header);
        appendInvoice(sb, obj.invoice);
        sb.append("</tns:RacunZahtjev>");
    }

    // Echo request 
    
    public static String wrapEchoRequest(String message){
        // The message is escaped, so markup characters in it come out as text and not as elements.
        return  "<tns:EchoRequest xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xsi:schemaLocation=\"http://www.apis-it.hr/fin/2012/types/f73 FiskalizacijaSchema.xsd\">" +
                    DateFormats.escapeXml(message) +
                "</tns:EchoRequest>";
    }

    /**
     * Each call uses a new builder, and the result has no XML declaration, so it can be passed
     * straight into wrapInSoapEnvelope.
     */
    public static String buildBusinessPremisesRequest(BusinessPremisesRequest obj, String instanceId) {
        StringBuilder sb = new StringBuilder();
        appendBusinessPremisesRequest(sb, obj, instanceId);
        return sb.toString();
    }
    public static String buildInvoiceRequest(ReceiptRequest obj, String instanceId) {
        StringBuilder sb = new StringBuilder();
        appendInvoiceRequest(sb, obj, instanceId);
        return sb.toString();
    }
}
