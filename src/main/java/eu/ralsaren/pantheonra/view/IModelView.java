package eu.ralsaren.pantheonra.view;

/**
 * View interface to suite AbstractModelController concept
 */
public interface IModelView {

    /**
     * Method to start rendering GUI
     *
     * @param model App model
     */
    void render(Object model);

    /**
     * Method to update view. Called when any changes are made in Model
     */
    void update();

    /**
     * Method to update view when current model was deleted.
     */
    void updateDeleted();
}
