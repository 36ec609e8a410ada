/*
 * Checks and requests runtime permissions for storage, Bluetooth and camera, plus all-files
 * access. Checks use the application context; requests need a caller-supplied Activity. Below API
 * 23 permissions are granted at install time, so hasPermission returns true and the runtime
 * request methods do nothing. Every request uses request code 100, so onRequestPermissionsResult
 * has to tell them apart by the permissions array.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;

import eu.ralsaren.pantheonra.PantheonRAApplication;

public class PermissionUtil {

    public static boolean hasPermission(@NonNull String permission) {
        // Short-circuiting keeps checkSelfPermission, which exists from API 23, from being called
        // on older releases.
        return (Build.VERSION.SDK_INT < 23 ||
                PantheonRAApplication.getContext().checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasStoragePermission() {
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasBluetoothConnectPermission() {
        return hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }

    public static void requestPermission(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            // The answer arrives later in the activity's onRequestPermissionsResult; this returns
            // before the user decides.
            activity.requestPermissions(new String[] { permission }, 100);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestBluetoothPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            // Asks for connect and scan together so the user sees one request.
            activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN }, 100);
        }
    }

    public static boolean hasBluetoothScanPermission() {
        return hasPermission(Manifest.permission.BLUETOOTH_SCAN);
    }

    public static boolean hasCameraPermission() {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public static void requestCameraPermission(Activity activity) {
        requestPermission(activity, Manifest.permission.CAMERA);
    }

    /**
     * All-files access (API 30+): below API 30 the storage permission stands for it.
     */
    public static boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return hasStoragePermission();
    }

    /**
     * Opens the system screen where the user grants all-files access to this app (API 30+);
     * below API 30 asks for the storage permission.
     */
    public static void requestAllFilesAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            // The package: URI opens the settings page for this app rather than the list of all
            // apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // Returns at once; hasAllFilesAccess has to be checked again once the user comes back.
            activity.startActivity(intent);
        } else {
            requestStoragePermission(activity);
        }
    }
}
