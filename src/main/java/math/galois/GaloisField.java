/*
 * Builds exponent and logarithm tables for a binary extension field of the given size, taking 2 as
 * the generator, and does element arithmetic through them. Elements are ints in 0..size-1.
 * Addition is XOR, and multiplication adds logarithms modulo size-1. Polynomials come from
 * buildPolynomial and share one zero instance.
 */
package math.galois;

public final class GaloisField {

  /**
   * GF(64) with primitive polynomial 0x43
   */
  public static final GaloisField FIELD_64;

  /**
   * GF(256) with primitive polynomial 0x11d
   */
  public static final GaloisField FIELD_256;

  private final int[] expTable;
  private final GaloisPolynomial zero;
  private final int[] logTable;
  private final int primitivePoly;
  private final int size;
  private final int generatorBase;

  static {
    new GaloisField(0x1069, 4096, 1);
    new GaloisField(0x409, 1024, 1);
    FIELD_64 = new GaloisField(0x43, 64, 1);
    new GaloisField(0x13, 16, 1);
    FIELD_256 = new GaloisField(0x11d, 256, 0);
    new GaloisField(0x12d, 256, 1);
  }

  public GaloisField(int primitivePoly, int size, int generatorBase) {
    this.primitivePoly = primitivePoly;
    this.size = size;
    this.generatorBase = generatorBase;

    expTable = new int[size];
    logTable = new int[size];
    int x = 1;
    // Each step doubles x; on overflow the polynomial is XORed in and masked to the field width.
    // For size 16 and 0x13 the sequence is 1, 2, 4, 8, then 16 ^ 0x13 = 3.
    for (int i = 0; i < size; i++) {
      expTable[i] = x;
      x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
      if (x >= size) {
        x ^= primitivePoly;
        x = x & (size - 1);
      }
    }
    // Stops at size-2 because the cycle repeats: expTable[size-1] is 1 again and would overwrite
    // logTable[1] = 0 with size-1.
    for (int i = 0; i < size - 1; i++) {
      logTable[expTable[i]] = i;
    }
    // logTable[0] == 0 but this should never be used
    zero = new GaloisPolynomial(this, new int[] { 0 });
    new GaloisPolynomial(this, new int[] { 1 });
  }

  /**
   * Returns coeffecient·x^degree as an array of degree+1 entries, with the coefficient first and
   * zeros after. A zero coefficient returns the shared zero polynomial for any degree.
   */
  GaloisPolynomial buildPolynomial(int degree, int coeffecient) {
    if (degree < 0) {
      throw new IllegalArgumentException();
    }
    if (coeffecient == 0) {
      return zero;
    }
    int[] coefficients = new int[degree + 1];
    coefficients[0] = coeffecient;
    return new GaloisPolynomial(this, coefficients);
  }

  static int add(int a, int b) {
    // result is the same for subtraction
    return a ^ b;
  }

  /**
   * No bounds check; a must lie in 0..size-1.
   */
  int exp(int a) {
    return expTable[a];
  }

  public int getSize() {
    return size;
  }

  GaloisPolynomial getZeroPolynomial() {
    return zero;
  }

  int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    // a·α^(size-1-log a) = α^(size-1) = 1. In GF(16), 2 has log 1, so its inverse is expTable[14].
    return expTable[size - logTable[a] - 1];
  }

  int log(int a) {
    if (a == 0) {
      throw new IllegalArgumentException();
    }
    return logTable[a];
  }

  int multiply(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    // Log sums reach at most 2(size-2), so the modulo by size-1 folds them back into range.
    return expTable[(logTable[a] + logTable[b]) % (size - 1)];
  }

  public String toString() {
    return "GF(0x" + Integer.toHexString(primitivePoly) + "," + size + ")";
  }

}
