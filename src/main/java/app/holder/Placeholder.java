package app.holder;

import app.entity.MoveItemEntity;

/**
 * Holds nothing; the given item is ignored.
 */
public class Placeholder {
    /**
     * The item is neither stored nor read.
     */
    public Placeholder(MoveItemEntity moveItem) {
    }
}
