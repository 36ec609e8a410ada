/*
 * Holds compile-time integer tables: arrays of attribute identifiers, and integer constants naming
 * positions within those arrays. Nothing here computes; a caller picks an array and reads one
 * element by using an index constant as its subscript. Each index therefore means something only
 * alongside the array it was written for. Several index constants share a value, such as four
 * names all equal to 0, so the number alone does not tell which array it addresses.
 */
package app.ids;

// Styleable attribute arrays and the indices into them
public final class AttrIds
{
    /**
     * Has three entries, so only subscripts 0 to 2 are in range; using a larger index against it,
     * such as attrS (15), throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrSetY = new int[]{16843017,16843264,2130968851};
    public static final int attrA = 1;
    /**
     * At 27 this is the largest index defined here; among these arrays only attrSetZ, with 28
     * entries, is long enough to accept it.
     */
    public static final int attrA0 = 27;
    public static final int attrB = 2;
    public static final int attrC0 = 0;
    public static final int attrD = 0;
    public static final int attrD0 = 1;
    public static final int attrE = 1;
    public static final int attrE0 = 2;
    public static final int attrF = 2;
    public static final int attrG = 3;
    public static final int attrH = 4;
    public static final int attrI = 5;
    public static final int attrJ = 6;
    public static final int attrK = 7;
    public static final int attrL = 8;
    public static final int attrM = 9;
    public static final int attrN = 10;
    public static final int attrO = 11;
    public static final int attrP = 12;
    public static final int attrQ = 13;
    public static final int attrR = 14;
    public static final int attrS = 15;
    public static final int attrU = 0;
    public static final int attrW = 0;
    public static final int attrX = 1;
    public static final int attrY = 2;
    /**
     * Position in each array is part of its contract: inserting or removing an entry shifts every
     * later element, so any index constant past that spot would then read a different identifier.
     */
    public static final int[] attrSetA = new int[]{2130968965,2130968966};
    public static final int[] attrSetD = new int[]{2130968636,2130968637,2130968639,2130968640};
    public static final int[] attrSetI = new int[]{
            2130968630,2130968631,2130968641,2130968811,2130968830,2130968831,
            2130968861,2130968871,2130968991,2130969022,2130969033,2130969049,
            2130969171};
    public static final int[] attrSetW = new int[]{2130968635};
    /**
     * Sixteen entries, so subscripts run from 0 to 15.
     */
    public static final int[] attrSetC = new int[]{
            16843191,16843192,16843193,16843194,2130968630,
            2130968631,2130968747,2130968872,2130968874,2130968875,
            2130968876,2130968878,2130968879,2130969033,2130969073,
            2130969074};
    public static final int[] attrSetT = new int[]{2130968638};
    public static final int[] attrSetV = new int[]{
            16843039,2130968811,2130968989};
    public static final int[] attrSetZ = new int[]{
            16842906,16843088,2130968647,2130968648,
            2130968649,2130968650,2130968651,2130968652,
            2130968653,2130968654,2130968655,2130968748,
            2130968749,2130968750,2130968751,2130968815,
            2130968816,2130968858,2130968859,2130968860,
            2130968865,2130968866,2130968867,2130969013,
            2130969014,2130969015,2130969016,2130969017};
    public static final int[] attrSetB0 = new int[]{
            16842804,2130968813,2130968814};
    /**
     * In the attrLow run ending in 0, values climb by one from 0 to 26 except that 10 is absent,
     * so no constant of that run names position 10.
     */
    public static final int attrLowA0 = 0;
    /**
     * The attrLow names without a trailing 0 restart at 0 at B, E, J, X and Z, forming separate
     * runs of 2, 4, 13, 1 and 1 values.
     */
    public static final int attrLowB = 0;
    public static final int attrLowB0 = 1;
    public static final int attrLowC = 1;
    public static final int attrLowC0 = 2;
    public static final int attrLowD0 = 3;
    public static final int attrLowE = 0;
    public static final int attrLowE0 = 4;
    public static final int attrLowF = 1;
    public static final int attrLowF0 = 5;
    public static final int attrLowG = 2;
    public static final int attrLowG0 = 6;
    public static final int attrLowH = 3;
    public static final int attrLowH0 = 7;
    public static final int attrLowI0 = 8;
    public static final int attrLowJ = 0;
    public static final int attrLowJ0 = 9;
    public static final int attrLowK = 1;
    public static final int attrLowK0 = 11;
    public static final int attrLowL = 2;
    public static final int attrLowL0 = 12;
    public static final int attrLowM = 3;
    public static final int attrLowM0 = 13;
    public static final int attrLowN = 4;
    public static final int attrLowN0 = 14;
    public static final int attrLowO = 5;
    public static final int attrLowO0 = 15;
    public static final int attrLowP = 6;
    public static final int attrLowP0 = 16;
    public static final int attrLowQ = 7;
    public static final int attrLowQ0 = 17;
    public static final int attrLowR = 8;
    public static final int attrLowR0 = 18;
    public static final int attrLowS = 9;
    public static final int attrLowS0 = 19;
    public static final int attrLowT = 10;
    public static final int attrLowT0 = 20;
    public static final int attrLowU = 11;
    public static final int attrLowU0 = 21;
    public static final int attrLowV = 12;
    public static final int attrLowV0 = 22;
    public static final int attrLowW0 = 23;
    public static final int attrLowX = 0;
    public static final int attrLowX0 = 24;
    public static final int attrLowY0 = 25;
    public static final int attrLowZ = 0;
    public static final int attrLowZ0 = 26;
}
