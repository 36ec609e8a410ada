/*
 * Tax groups, each bound to one byte code. A lookup map filled once when the class loads lets
 * fromCode turn a byte back into its group.
 */
package eu.ralsaren.galebprinter.model;

import java.util.HashMap;

public enum TaxGroup {

    A((byte) 0xC0),
    G((byte) 0xC3),
    D((byte) 0xC4),
    DZ((byte) 0x80),
    E((byte) 0xC5),
    Z((byte) 0xC6),
    I((byte) 0xC8),
    J((byte) 'J'),
    K((byte) 0xCA);

    private byte code;

    TaxGroup(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Declared before the static block so that it already exists when the block fills it; the enum
     * constants are created even earlier.
     */
    private static HashMap<Byte, TaxGroup> map = new HashMap<Byte, TaxGroup>();

    static {
        for (int i = 0; i < TaxGroup.values().length; i++) {
            TaxGroup taxGroup = TaxGroup.values()[i];
            map.put(taxGroup.code, taxGroup);
        }
    }

    public static TaxGroup fromCode(Byte code) {
        // Looks up the boxed Byte by value and returns null for an unknown or null code.
        return map.get(code);
    }
}
