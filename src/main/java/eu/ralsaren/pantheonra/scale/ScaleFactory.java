package eu.ralsaren.pantheonra.scale;

import android.text.TextUtils;

import eu.ralsaren.bluetooth.libela.IScale;
import eu.ralsaren.bluetooth.libela.IScaleReceiver;
import eu.ralsaren.bluetooth.libela.LibelaScale;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.enums.ScaleModel;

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

	public static boolean isScaleConfigured() {
		return AppSettings.getScaleModel() != null && !TextUtils.isEmpty(AppSettings.getScaleAddress());
	}	
}
