/*
 * Adds WS-Addressing headers to an outgoing ksoap2 envelope, using the addressing settings held in
 * a RequestInfo. A caller first sets the request info and then calls addHeaders. That call appends
 * Action, MessageID, ReplyTo, To and any reference parameters after the envelope's existing
 * headers. The info is used by one addHeaders call only and is cleared afterwards, so each request
 * needs its own setRequestInfo first.
 */
package app.soap2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import soap.RequestInfo;

public class AddressingHeaderWriter {

    private static final String WS_ADDRESSING = "http://www.w3.org/2005/08/addressing";
    private static final String WS_ADDRESSING_ANON_REPLYTO = "http://www.w3.org/2005/08/addressing/anonymous";

    RequestInfo requestInfo;

    /**
     * Headers are written only when the request info, its addressing part and the enabled flag are
     * all present; otherwise the envelope is left unchanged.
     */
    public void addHeaders(SoapEnvelope envelope) {
        if (requestInfo != null && requestInfo.addressing != null && requestInfo.addressing.addressingEnabled) {
            List<Element> headers = new ArrayList<>();

            // Existing headers are copied first, so the addressing headers are appended after them
            // rather than replacing them.
            if (envelope.headerOut != null) {
                headers.addAll(Arrays.asList(envelope.headerOut));
            }

            Element action = new Element().createElement(WS_ADDRESSING, "Action");
            action.setAttribute(envelope.env, "mustUnderstand", "1");
            action.addChild(Node.TEXT, requestInfo.addressing.action);
            headers.add(action);

            Element messageId = new Element().createElement(WS_ADDRESSING, "MessageID");
            // A random UUID gives each message its own identifier: "urn:uuid:" followed by the
            // 36-character UUID text.
            messageId.addChild(Node.TEXT, "urn:uuid:" + UUID.randomUUID().toString());
            headers.add(messageId);

            Element replyTo = new Element().createElement(WS_ADDRESSING, "ReplyTo");
            Element replyToAddress = new Element().createElement(WS_ADDRESSING, "Address");
            replyTo.addChild(Node.ELEMENT, replyToAddress);
            // A null replyTo falls back to the anonymous address.
            replyToAddress.addChild(Node.TEXT, requestInfo.addressing.replyTo == null ? WS_ADDRESSING_ANON_REPLYTO : requestInfo.addressing.replyTo);
            headers.add(replyTo);

            Element to = new Element().createElement(WS_ADDRESSING, "To");
            to.setAttribute(envelope.env, "mustUnderstand", "1");
            to.addChild(Node.TEXT, requestInfo.addressing.to);
            headers.add(to);

            if (requestInfo.addressing.referenceParameters != null) {
                for (int i = 0; i < requestInfo.addressing.referenceParameters.size(); i++) {
                    Element refParam = requestInfo.addressing.referenceParameters.get(i);
                    // The caller's own elements receive the attribute and are added, so the
                    // attribute stays on them after this call.
                    refParam.setAttribute(WS_ADDRESSING, "IsReferenceParameter", "true");
                    headers.add(refParam);
                }
            }

            envelope.headerOut = headers.toArray(new Element[headers.size()]);
        }

        // Cleared even when no headers were written, so a later call without setRequestInfo adds
        // nothing.
        requestInfo = null;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }
}
