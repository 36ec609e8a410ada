/*
 * Plain holder for WS-Addressing header values; its reference parameter list starts empty.
 */
package app.soap2;

import java.util.ArrayList;

import org.kxml2.kdom.Element;

public class AddressingInfo {
    public boolean addressingEnabled;
    public String action;
    public String replyTo;
    public String to;
    public ArrayList<Element> referenceParameters = new ArrayList<>();

}
