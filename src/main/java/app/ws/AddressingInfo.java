package app.ws;

import java.util.ArrayList;

public class AddressingInfo {
    public boolean enabled;
    public String action;
    public String to;
    public String replyTo;
    public ArrayList<fa.a_2> referenceParameters = new ArrayList<fa.a_2>();
}
