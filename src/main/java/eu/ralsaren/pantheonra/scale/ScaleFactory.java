package eu.ralsaren.pantheonra.scale;

import android.text.TextUtils;

import eu.ralsaren.bluetooth.libela.IScale;
import eu.ralsaren.bluetooth.libela.IScaleReceiver;
import eu.ralsaren.bluetooth.libela.LibelaScale;
import eu.ralsaren.pantheonra.config.Config;
import eu.ralsaren.pantheonra.enums.ScaleModel;

public class ScaleFactory
{
	public static IScale getScale(IScaleReceiver listener)
	{
		if (!isScaleConfigured()) {
			return null;
		}

		ScaleModel scaleModel = Config.getScaleModel();
		if (scaleModel == ScaleModel.G30)
		{
			IScale scale = new LibelaScale(Config.getScaleAddress(), listener);
			scale.setRetainConnection(true);
			return scale;
		}

		return null;		
	}

	public static boolean isScaleConfigured() {
		return Config.getScaleModel() != null && !TextUtils.isEmpty(Config.getScaleAddress());
	}	
}
