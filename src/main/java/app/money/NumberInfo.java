/*
 * Declares read-only getters for a year, uid, total, type and position.
 */
package app.money;

public interface NumberInfo {

    public int getYear();

    public int getUid();

    public Money getTotal();

    public int getType();

    public int getPosition();

}
