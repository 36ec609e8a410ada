/*
 * Singleton with no state, standing for the absence of a meaningful value.
 */
package runtime;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }

    private Unit() {
    }
}
