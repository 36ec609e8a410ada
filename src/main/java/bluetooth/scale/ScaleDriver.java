/*
 * Operations a scale driver offers: start and close the link, suspend, send a target weight, set
 * the listener and query status.
 */
package bluetooth.scale;

import android.os.Handler;

import java.io.IOException;

public interface ScaleDriver {
    void close();
    void setSuspended(boolean suspended);
    boolean isActive();
    void setTargetWeight(int presetValue) throws IOException;
    void start();
    void setListener(ScaleListener scaleListener, Handler handler);
    String getName();
}
