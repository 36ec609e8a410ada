/*
 * Plain holder of WS-Addressing values; referenceParameters starts as an empty list.
 */
package app.ws;

import java.util.ArrayList;

import org.kxml2.kdom.Element;

public class AddressingInfo {
    public boolean enabled;
    public String action;
    public String to;
    public String replyTo;
    public ArrayList<Element> referenceParameters = new ArrayList<Element>();
}
