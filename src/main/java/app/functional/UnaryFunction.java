package app.functional;

/**
 * Interface that represents a function that accepts one parameter and
 * outputs a value of type <b>R</b>.
 *
 * @param <P1>  The type of the first parameter.
 * @param <R>   The type of the value that will be produced by this function.
 */
public interface UnaryFunction<P1, R> extends kotlin.Function<R> {
    /**
     * The argument type P1 is independent of the result type R.
     */
    R invoke(P1 p1);
}
