package eu.ralsaren.fiscalization.si.entity;

/**
 * Payload of a FURS InvoiceResponse or BusinessPremiseResponse: Header, the unique invoice id
 * (EOR) or an Error. rawRequest and rawResponse hold the sent and received JSON for the log and are
 * not part of the JSON.
 */
public class FiscalizationResponse {
    public Header Header;
    public String UniqueInvoiceID;
    public Error Error;

    public transient String rawRequest;
    public transient String rawResponse;

    public static class Error {
        public String ErrorCode;
        public String ErrorMessage;
    }
}
