/*
 * Input to printInvoice: the operator login and till, then the sale lines and payments, each sent
 * in list order.
 */
package eu.ralsaren.datecsprinter;

import java.util.ArrayList;

public class MirivoInvoice {
    public int operatorCode, tillNmb;
    public String operatorPassword;
    public ArrayList<MirivoInvoiceItem> items;
    public ArrayList<MirivoInvoicePayments> payments;
}
