/*
 * Mutable holder whose public fields callers set directly, with no validation.
 */
package eu.ralsaren.hcpprinterp2ds.model;

public class Cashier {

    public int number;
    public int code;
    public String name;
    public int level;

    public Cashier() {
    }

}
