package app.functional;

/**
 * Interface that represents a function that accepts no parameter but
 * outputs a value of type <b>R</b>.
 *
 * @param <R>   The type of the value that will be produced by this function.
 */
public interface Producer<R> extends kotlin.Function<R> {
    /**
     * Takes no input. R is also passed to the extended interface.
     */
    R invoke();
}
