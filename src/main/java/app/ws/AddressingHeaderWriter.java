package app.ws;

import app.model.PaymentHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AddressingHeaderWriter {

    private static final String ADDRESSING_NS = "http://www.w3.org/2005/08/addressing";
    private static final String ANON_NS = "http://www.w3.org/2005/08/addressing/anonymous";

    PaymentHolder messageContext;

    public void addHeaders(ca.b_2 message) {

        // get addressing headers from messageContext
        if (messageContext == null || messageContext.payload == null || !messageContext.payload.enabled) {
            messageContext = null;
            return;
        }


        List<fa.b_2> headers = new ArrayList<fa.b_2>();


        fa.a_2[] ah = message.headerOut;

        if (ah != null) {
            headers.addAll(Arrays.asList(ah));
        }


        fa.a_2 actionHeader = new fa.a_2().c(ADDRESSING_NS, "Action");

        actionHeader.w(message.env, "mustUnderstand", "1");
        actionHeader.b(4, messageContext.payload.action);

        headers.add(actionHeader);


        fa.b_2 messageIDHeader = new fa.a_2().c(ADDRESSING_NS, "MessageID");

        messageIDHeader.b(4, "urn:uuid:" + UUID.randomUUID().toString());

        headers.add(messageIDHeader);

        fa.b_2 rt = new fa.a_2().c(ADDRESSING_NS, "ReplyTo");

        fa.b_2 addr = new fa.a_2().c(ADDRESSING_NS, "Address");

        rt.b(2, addr);

        String replyTo = messageContext.payload.replyTo;

        addr.b(4, replyTo != null ? replyTo : ANON_NS );

        headers.add(rt);


        fa.a_2 toHeader = new fa.a_2().c(ADDRESSING_NS, "To");

        toHeader.w(message.env, "mustUnderstand", "1");
        toHeader.b(4, messageContext.payload.to);

        headers.add(toHeader);

        if (messageContext.payload.referenceParameters != null) {
            for (int i = 0; i < messageContext.payload.referenceParameters.size(); i++) {
                fa.a_2 refParam = messageContext.payload.referenceParameters.get(i);
                refParam.w(ADDRESSING_NS,"IsReferenceParameter","true");
                headers.add(refParam);
            }
        }


        message.headerOut = headers.toArray(new fa.a_2[headers.size()]);

        messageContext = null;
    }

    public void setMessageContext(PaymentHolder messageContext) {
        this.messageContext = messageContext;
    }
}
