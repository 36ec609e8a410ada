package app.tree;

import s8.p_2;

import y8.j_2;

/**
 * A custom node factory interface.
 *
 * @param <T>   The type derived from <i>p_2</i> that will be created from the source.
 */
public interface NodeFactory<T extends p_2> {
    /**
     * Generates an object derived from <i>p_2</i>.
     *
     * @param source    The source item.
     * @param context   The current context.
     *
     * @return          The created instance of T.
     */
    T create(j_2 source, q8.c_2 context);
}
