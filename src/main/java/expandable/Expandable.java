package expandable;

/**
 * A component that can be in an expanded state.
 */
public interface Expandable {

    /**
     * Returns whether this instance is in an expanded state.
     *
     * @return <code>true</code> if this instance is expanded, <code>false</code> otherwise
     */
    boolean isExpanded();
}
