/*
 * A click on this text span is forwarded as an action: onClick puts the span id into a new Bundle
 * under a fixed key and hands it, with the stored action id, to the host.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
   private final int spanId;
   private final ActionHost host;
   private final int actionId;

   public AccessibilityClickableSpan(int spanId, ActionHost host, int actionId) {
      this.spanId = spanId;
      this.host = host;
      this.actionId = actionId;
   }

   @Override
   public void onClick(View widget) {
      Bundle arguments = new Bundle();
      arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
      host.performAction(actionId, arguments);
   }
}
