package eu.ralsaren.galebprinter.model;

import java.util.ArrayList;

/**
 * Plain invoice data; items and payments start as null, so callers must assign both lists.
 */
public class GalebInvoice {
    /**
     *  Kod operatora
     */
    public int operatorCode;

    /**
     * Hasło operatora
     */
    public String operatorPassword;

    /**
     * Numer kasy
     */
    public int tillNumber;

    /**
     * Produkty na fakturze
     */
    public ArrayList<GalebInvoiceItem> items;

    /**
     * Płatności
     */
    public ArrayList<GalebInvoicePayment> payments;

}
