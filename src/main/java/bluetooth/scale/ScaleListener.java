/*
 * Callbacks a scale driver posts to, plus the Handler they run on.
 */
package bluetooth.scale;

import android.os.Handler;

public interface ScaleListener {
    void onStateChanged(ConnectionState state);
    Handler getHandler();
    void onReadingReceived(ScaleReading reading);
}
