/*
 * Adds WS-Addressing headers to an outgoing ksoap2 envelope from a one-shot context:
 * setMessageContext stores it, and the next addHeaders consumes and clears it. addHeaders keeps
 * any existing output headers, then appends Action, MessageID, ReplyTo and To plus any reference
 * parameters, and replaces headerOut with the combined array. Without a context, a payload or an
 * enabled flag, it leaves the envelope untouched.
 */
package app.ws;

import app.model.PaymentHolder;

import org.ksoap2.SoapEnvelope;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AddressingHeaderWriter {

    private static final String ADDRESSING_NS = "http://www.w3.org/2005/08/addressing";
    private static final String ANON_NS = "http://www.w3.org/2005/08/addressing/anonymous";

    PaymentHolder messageContext;

    public void addHeaders(SoapEnvelope message) {

        // get addressing headers from messageContext
        if (messageContext == null || messageContext.payload == null || !messageContext.payload.enabled) {
            // Cleared on the skip path too, so a disabled context does not carry over into the
            // next call.
            messageContext = null;
            return;
        }


        List<Node> headers = new ArrayList<Node>();


        Element[] ah = message.headerOut;

        if (ah != null) {
            headers.addAll(Arrays.asList(ah));
        }


        Element actionHeader = new Element().createElement(ADDRESSING_NS, "Action");

        // mustUnderstand sits in the envelope's SOAP namespace taken from message.env; the value 1
        // requires the receiver to process this header.
        actionHeader.setAttribute(message.env, "mustUnderstand", "1");
        actionHeader.addChild(Node.TEXT, messageContext.payload.action);

        headers.add(actionHeader);


        Node messageIDHeader = new Element().createElement(ADDRESSING_NS, "MessageID");

        // A new random UUID on each call gives every message a distinct MessageID.
        messageIDHeader.addChild(Node.TEXT, "urn:uuid:" + UUID.randomUUID().toString());

        headers.add(messageIDHeader);

        Node rt = new Element().createElement(ADDRESSING_NS, "ReplyTo");

        Node addr = new Element().createElement(ADDRESSING_NS, "Address");

        rt.addChild(Node.ELEMENT, addr);

        String replyTo = messageContext.payload.replyTo;

        // Without a configured replyTo, the address falls back to the WS-Addressing anonymous URI.
        addr.addChild(Node.TEXT, replyTo != null ? replyTo : ANON_NS );

        headers.add(rt);


        Element toHeader = new Element().createElement(ADDRESSING_NS, "To");

        toHeader.setAttribute(message.env, "mustUnderstand", "1");
        toHeader.addChild(Node.TEXT, messageContext.payload.to);

        headers.add(toHeader);

        if (messageContext.payload.referenceParameters != null) {
            for (int i = 0; i < messageContext.payload.referenceParameters.size(); i++) {
                Element refParam = messageContext.payload.referenceParameters.get(i);
                // The payload's Element objects are changed in place and added as they are, so
                // they keep the attribute after this call.
                refParam.setAttribute(ADDRESSING_NS,"IsReferenceParameter","true");
                headers.add(refParam);
            }
        }


        // Headers that were already present come first, in their original order, followed by the
        // addressing headers in the order they were added.
        message.headerOut = headers.toArray(new Element[headers.size()]);

        messageContext = null;
    }

    public void setMessageContext(PaymentHolder messageContext) {
        this.messageContext = messageContext;
    }
}
