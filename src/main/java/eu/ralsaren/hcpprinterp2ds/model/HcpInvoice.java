/*
 * Groups an invoice's items and payments; both lists stay null until a caller assigns them.
 */
package eu.ralsaren.hcpprinterp2ds.model;

import java.util.ArrayList;

public class HcpInvoice {

    public ArrayList<HcpInvoiceItem> items;
    public ArrayList<HcpInvoicePayment> payments;

}
