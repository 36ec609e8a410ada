package app.edit;

/**
 * Host of a DetailFragment (app.view): hands out the entity to edit and hears what became of it.
 *
 * @param <T> the entity type edited
 */
public interface DetailListener<T> {

    /** The entity the detail fragment is to show when it attaches. */
    T getEntity();

    /** The entity was saved. */
    void onEntitySaved(T entity);

    /** Editing was cancelled or the editor closed; the host removes the detail. */
    void closeDetail(T entity);

    /** The entity changed without being saved (for example a recalculated price). */
    void onEntityUpdated(T entity);
}
