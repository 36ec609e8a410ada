/*
 * Holds two pairs of integer attribute resource ids as shared static arrays.
 */
package error;

public final class AttrIds {
    public static final int[] attrIdsA = new int[]{2130968992, 2130968993};
    public static final int[] attrIdsB = new int[]{2130968856, 2130968857};
}
