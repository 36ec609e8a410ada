/*
 * Plain mutable holder of a Money value, two strings and an int code.
 */
package app.fiscal;

import app.money.Money;

public class FiscalItem {
    public Money type;
    public String description;
    public String name;
    public int code;
}
