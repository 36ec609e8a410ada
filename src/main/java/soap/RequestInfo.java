package soap;

import app.soap2.AddressingInfo;

/**
 * Per-call data a SOAP transport hands to its header writer: the WS-Addressing values of the call.
 */
public class RequestInfo {
    public AddressingInfo addressing;
}
