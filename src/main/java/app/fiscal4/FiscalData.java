/*
 * Public mutable record whose fields, boxed Integers included, all start as null.
 */
package app.fiscal4;

public class FiscalData {
    public String operatorCode;
    public Integer sequenceNumber;
    public String address;
    public Integer amount;
    public  String taxNumber;
    public String name;
}
