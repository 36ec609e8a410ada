/*
 * Starts an external payment activity with a PaymentRequest extra and reads the response extra
 * back from the result Intent. The target component is a fixed activity class in a package chosen
 * from the calling app's own package name.
 */
package payment.intent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class PaymentIntents {

	/**
	 * Any exception while reading the extra, including a null data Intent, yields null instead of
	 * propagating.
	 */
	public static PaymentResponse getResponse(Intent data) {
		try {
			return data.getParcelableExtra(REQUEST_KEY_IN);
		} catch (Exception e) {

		}
		return null;
	}
	
	public static void startPayment(Activity activity, PaymentRequest request) {
		// Uses request code 1, so the caller's onActivityResult must match that code.
		startPaymentForResult(activity, request, 1);

	}

	public static void startPaymentForResult(Activity activity, PaymentRequest request, int code) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(ComponentName.unflattenFromString(getPaymentActivityPackage(activity) + "/si.tortador.pwminipos.PaymentTypeActivity"));

		// Forces printReceipt off on the caller's request object before sending, overwriting any
		// earlier setting.
		request.setPrintReceipt(false);

		intent.putExtra(REQUEST_KEY_OUT, request);

		activity.startActivityForResult(intent, code);
	}

	static private String getPaymentActivityPackage (Activity activity) {
		String appPackage = "si.tortador.pwminipos";
		// A null activity or any other calling package keeps the base package.
		if (activity != null && activity.getPackageName().equals("si.tortador.mclanstvo")) {
			appPackage += ".mclanstvo";
		}
		return appPackage;
	}

	public static final String REQUEST_KEY_OUT	= "PWPaymentRequest";
	public static final String REQUEST_KEY_IN	= "PWPaymentResponse";

}
