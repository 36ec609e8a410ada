/*
 * Event object holding one androidx Fragment reference, set in the constructor but left mutable.
 */
package eu.ralsaren.pantheonra.view.tables.events;

import androidx.fragment.app.Fragment;

public class RequestRemoveFragmentEvent {
    public Fragment fragmentToRemove;

    public RequestRemoveFragmentEvent(Fragment fragmentToRemove) {
        this.fragmentToRemove = fragmentToRemove;
    }
}
