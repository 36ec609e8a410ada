package soaplistener;

import soap.RequestInfo;

/**
 * The per-call request data (WS-Addressing values) passed to a transport's callWithListener.
 */
public class TransportListener extends RequestInfo {
}
