/*
 * Each method calls the matching method on the record it is given and adds no checks, so a null
 * record fails at that call. The scroll setters record maximum scroll offsets, and setSource ties
 * the record to a virtual descendant of the given view.
 */
package accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

/**
 * Static helpers that forward to {@link AccessibilityRecord} setters.
 */
public class AccessibilityRecordCompat {

    public static void setMaxScrollX(final AccessibilityRecord accessibilityRecord, final int scrollX) {
            accessibilityRecord.setMaxScrollX(scrollX);
    }

    public static void setMaxScrollY(final AccessibilityRecord accessibilityRecord, final int scrollY) {
            accessibilityRecord.setMaxScrollY(scrollY);
    }

    public static void setSource(final AccessibilityRecord accessibilityRecord, final View child, final int virtualDescendantId) {
            accessibilityRecord.setSource(child, virtualDescendantId);
    }
}
