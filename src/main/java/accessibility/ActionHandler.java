/*
 * A handler performs an action on a view, given an arguments object. Every nested arguments class
 * is an empty subclass of ActionArguments, which only holds a Bundle set through setArguments, so
 * those subclasses differ from each other by type alone.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;

public interface ActionHandler {

   boolean perform(View view, ActionArguments arguments);

   public static final class ClickArguments extends ActionArguments {

   }

   public static final class FocusArguments extends ActionArguments {

   }

   public static final class ScrollArguments extends ActionArguments {

   }

   public static final class HoverArguments extends ActionArguments {

   }

   public static final class DismissArguments extends ActionArguments {

   }

   public static final class SelectArguments extends ActionArguments {

   }

   public static final class LongClickArguments extends ActionArguments {

   }

   public abstract static class ActionArguments {

      Bundle arguments;

      public void setArguments(Bundle arguments) {
         this.arguments = arguments;
      }
   }

}
