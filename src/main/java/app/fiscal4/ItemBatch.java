/*
 * Groups an array of FiscalData records under one label; both start null.
 */
package app.fiscal4;

public  class ItemBatch {
    public FiscalData[] items;
    public String label;
}
