/*
 * Static pass-throughs that read and set an accessibility event's content-change-type flags by
 * calling the event's own methods.
 */
package accessibility;

import android.view.accessibility.AccessibilityEvent;

public final class AccessibilityEventCompat {
   public static int getContentChangeTypes(AccessibilityEvent event) {
      return event.getContentChangeTypes();
   }

   public static void setContentChangeTypes(AccessibilityEvent event, int contentChangeTypes) {
      event.setContentChangeTypes(contentChangeTypes);
   }
}
