/*
 * Immutable, serializable holder of two values, either of which may be null. Equality and hash
 * code compare the two parts, and toString prints "(first, second)".
 */
package runtime;

import java.io.Serializable;

import intrinsics.Checks;

public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A first() {
        return this.first;
    }

    public final B second() {
        return this.second;
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }

    /**
     * component1 and component2 return the same fields as first and second, so the pair can be
     * read in destructuring style.
     */
    public final A component1() {
        return this.first;
    }

    public final B component2() {
        return this.second;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Pair) {
                Pair pair = (Pair) other;
                if (!Checks.areEqual(this.first, pair.first) || !Checks.areEqual(this.second, pair.second)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object obj = this.first;
        int i = 0;
        // Example: a first value hashing to 2 and a second hashing to 5 give 2*31+5 = 67; a null
        // part counts as 0.
        int result = (obj != null ? obj.hashCode() : 0) * 31;
        Object obj2 = this.second;
        if (obj2 != null) {
            i = obj2.hashCode();
        }
        return result + i;
    }
}
