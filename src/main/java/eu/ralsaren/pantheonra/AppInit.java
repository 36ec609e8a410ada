package eu.ralsaren.pantheonra;

import android.app.Application;

public class AppInit {
	/**
	 * Here you can add your stuff, that needs to be initialized
	 *
	 * @param pPantheonRAApplication Application from which you can retrieve context
	 */
	public static void preformInitialization(Application pPantheonRAApplication) {

	}
}
