/*
 * Offers a static initialization hook taking the Application; its body is empty.
 */
package error;

import android.app.Application;

public class AppInitializer {
    public static void init(Application application) {
    }
}
