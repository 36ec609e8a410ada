package eu.ralsaren.webservice.compreg;

/**
 * Enumerations of the company register service client.
 */
public class WS_Enums {

    /** SOAP version a request is sent with. */
    public enum SoapProtocolVersion {
        Default,
        Soap11,
        Soap12
    }
}
