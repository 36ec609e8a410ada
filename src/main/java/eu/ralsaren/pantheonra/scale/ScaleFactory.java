package eu.ralsaren.pantheonra.scale;

import android.text.TextUtils;

import eu.ralsaren.bluetooth.libela.IScale;
import eu.ralsaren.bluetooth.libela.IScaleReceiver;
import eu.ralsaren.bluetooth.libela.LibelaScale;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.ScaleModel;
import hardware.scale.BluetoothScale;
import hardware.scale.ScaleDevice;
import hardware.scale.ScaleListener;

public class ScaleFactory
{
	public static IScale getScale(IScaleReceiver listener)
	{
		if (!isScaleConfigured()) {
			return null;
		}

		ScaleModel scaleModel = AppSettings.getScaleModel();
		if (scaleModel == ScaleModel.G30)
		{
			IScale scale = new LibelaScale(AppSettings.getScaleAddress(), listener);
			scale.setRetainConnection(true);
			return scale;
		}

		return null;		
	}

	/**
	 * The device ScaleService drives, built like getScale: a G30 at the configured Bluetooth
	 * address, kept waiting while no listener is set (paused), or null when none is configured.
	 */
	public static ScaleDevice createScaleDevice(ScaleListener listener)
	{
		if (!isScaleConfigured()) {
			return null;
		}

		if (AppSettings.getScaleModel() == ScaleModel.G30)
		{
			ScaleDevice scale = new BluetoothScale(AppSettings.getScaleAddress(), listener);
			scale.setPaused(true);
			return scale;
		}

		return null;
	}

	public static boolean isScaleConfigured() {
		return AppSettings.getScaleModel() != null && !TextUtils.isEmpty(AppSettings.getScaleAddress());
	}	
}
