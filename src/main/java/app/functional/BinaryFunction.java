package app.functional;

/**
 * Interface that represents a function that accepts two parameters and
 *  outputs a value of type <b>R</b>.
 *
 * @param <P1>  The type of the first parameter.
 * @param <P2>  The type of the second parameter.
 * @param <R>   The type of the value that will be produced by this function.
 */
public interface BinaryFunction<P1, P2, R> extends kotlin.Function<R> {
    /**
     * Arguments are passed in order, p1 then p2. R types only the result.
     */
    R invoke(P1 p1, P2 p2);
}
