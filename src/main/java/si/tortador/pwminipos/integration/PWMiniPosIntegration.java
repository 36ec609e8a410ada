/*
 * Launches activities of a companion point-of-sale app by explicit component and reads back the
 * Parcelable results they return. Each launcher picks the target package with
 * getCorrectAppPackageName, joins it to a fully qualified activity class as "package/class",
 * attaches one extra under a key from PWPaymentObject and calls startActivityForResult on the
 * caller's activity. The caller must then pass the Intent received in onActivityResult to the
 * matching Get... reader. Only the settings and transaction-status launchers first check that the
 * target activity resolves.
 */
package si.tortador.pwminipos.integration;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

public class PWMiniPosIntegration {
    /**
     * Returns the package of the app that receives the requests. A null activity or any other
     * caller package yields the base name. A caller in the package checked below gets the suffixed
     * name, for example "si.tortador.pwminipos.mclanstvo".
     */
    private static String getCorrectAppPackageName(Activity activity) {
        String packageName = "si.tortador.pwminipos";
        if (activity != null) {
            if (activity.getPackageName().equals("si.tortador.mclanstvo")) {
                packageName += ".mclanstvo";
            }
        }
        return packageName;
    }

    /**
     * Uses request code 1, the same default as CheckMoneta and GetPaymentTransactionStatus, so a
     * caller relying on the defaults cannot tell those results apart by request code alone.
     */
    public static void RequestPayment(Activity activity, si.tortador.pwminipos.integration.PWPaymentRequest paymentRequest) {
        RequestPayment(activity, paymentRequest, 1);
    }

    public static void RequestPayment(Activity activity, si.tortador.pwminipos.integration.PWPaymentRequest paymentRequest, int requestCode) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // The class part stays under the base package even when the package part gets the suffix,
        // e.g. "si.tortador.pwminipos.mclanstvo/si.tortador.pwminipos.PaymentTypeActivity". If no
        // matching activity is installed, startActivityForResult throws ActivityNotFoundException.
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.PaymentTypeActivity"));
        // Sets the flag on the caller's own object before it is parcelled, so that object still
        // holds false after this call returns.
        paymentRequest.setPWPGRequest(false);
        i.putExtra(PWPaymentObject.Request, paymentRequest);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Returns null instead of throwing in three cases: data is null, data has no extra under the
     * Response key, or the extra is of another type. This holds because every exception is
     * swallowed.
     */
    public static PWPaymentResponse GetResponse(Intent data) {
        PWPaymentResponse response = null;
        try {
            response = data.getParcelableExtra(PWPaymentObject.Response);
        } catch (Exception e) {
        }
        return response;
    }

    public static void CheckMoneta(Activity activity, PWMonetaCheck paymentRequest) {
        CheckMoneta(activity, paymentRequest, 1);
    }

    public static void CheckMoneta(Activity activity, PWMonetaCheck paymentRequest, int requestCode) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.PaymentTypeActivity"));
        i.putExtra(PWPaymentObject.MonetaCheck, paymentRequest);
        activity.startActivityForResult(i, requestCode);
    }

    public static void VoidPayment(Activity activity, PWVoidRequest voidRequest) {
        // Default request code 2 keeps void results apart from payment results, which default to
        // 1.
        VoidPayment(activity, voidRequest, 2);
    }

    public static void VoidPayment(Activity activity, PWVoidRequest voidRequest, int requestCode) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.PaymentTypeActivity"));
        i.putExtra(PWPaymentObject.VoidRequest, voidRequest);
        activity.startActivityForResult(i, requestCode);
    }

    public static boolean RequestSettings(Activity activity, int requestCode) {
        // ACTION_SEND here and ACTION_MAIN above do not choose the target activity, because the
        // explicit component does.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.SettingsActivity"));
        // resolveActivityInfo returns null when no installed activity matches the component, so
        // the method reports false and launches nothing rather than throwing.
        if (i.resolveActivityInfo(activity.getPackageManager(),0) != null) {
            activity.startActivityForResult(i, requestCode);
            return true;
        }
        return false;
    }

    public static boolean RetrieveSettings(Activity activity, int requestCode) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.RetrieveSettingsActivity"));
        if (i.resolveActivityInfo(activity.getPackageManager(),0) != null) {
            activity.startActivityForResult(i, requestCode);
            return true;
        }
        return false;
    }

    public static PWMiniPosSettingsResponse GetResponseRetrieveSettings(Intent data){
        PWMiniPosSettingsResponse response = null;
        try {
            response = data.getParcelableExtra(PWPaymentObject.ResponseSettings);
        } catch (Exception e) {
        }
        return response;
    }

    public static void GetPaymentTransactionStatus(Activity activity, String referenceID) {
        // Discards the boolean from the three-argument form, so the caller is not told whether the
        // status activity was found.
        GetPaymentTransactionStatus(activity, referenceID, 1);
    }

    public static boolean GetPaymentTransactionStatus(Activity activity, String referenceID, int requestCode) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setComponent(ComponentName.unflattenFromString(getCorrectAppPackageName(activity) + "/si.tortador.pwminipos.PayPlazaIntegrationTransactionStatusCheckActivity"));
        i.putExtra(PWPaymentObject.PaymentTransactionStatusReferenceID, referenceID);
        if (i.resolveActivityInfo(activity.getPackageManager(),0) != null) {
            activity.startActivityForResult(i, requestCode);
            return true;
        }
        return false;
    }

    public static PWPaymentTransactionStatusResponse GetResponsePaymentTransactionStatus(Intent data) {
        PWPaymentTransactionStatusResponse response = null;
        try {
            response = data.getParcelableExtra(PWPaymentObject.PaymentTransactionStatusResponse);
        } catch (Exception e) {
        }
        return response;
    }
}
