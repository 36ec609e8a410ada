package app.ui;

/**
 * This interface provides an events handling for the cases in
 * which the working fragment can change in the application.
 */
public interface FragmentListener {

    /**
     * Method that indicates that the fragment has been selected.
     * @param thisFragment current fragment.
     */
    void onFragmentSelected(android.app.Fragment thisFragment);
}
