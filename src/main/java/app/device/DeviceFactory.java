/*
 * Builds a scale driver only when settings hold both a scale model and a non-empty scale address
 * and that model is G30. In every other case callers get null.
 */
package app.device;

import android.text.TextUtils;

import app.enums.LabelModel;
import app.settings.AppSettings;
import bluetooth.scale.ScaleConnectionManager;
import bluetooth.scale.ScaleDriver;
import bluetooth.scale.ScaleListener;

public class DeviceFactory {

  public static ScaleDriver createDevice(ScaleListener listener) {
    if (isConfigured() && AppSettings.getScaleModel() == LabelModel.G30) {
      ScaleDriver scale = new ScaleConnectionManager(AppSettings.getScaleAddress(), listener);
      // The driver is handed out suspended, and nothing in this method resumes it.
      scale.setSuspended(true);
      return scale;
    }

    return null;
  }

  public static boolean isConfigured() {
    return AppSettings.getScaleModel() != null && !TextUtils.isEmpty(AppSettings.getScaleAddress());
  }
}
