/*
 * Supplies an entity of type E and receives its saved, canceled and refreshed events.
 */
package eu.ralsaren.pantheonra.util.undo;

public interface IMdListener<E>
{
    E getEntity();
    void onEntitySaved(E entity);
    void onEntityCanceled(E entity);
    void onEntityRefresh(E entity);
}
