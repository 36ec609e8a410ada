/*
 * Checks and requests Android runtime permissions for storage, Bluetooth and camera. A check asks
 * the application context whether one permission is granted; a request goes through the given
 * activity with request code 100, so its answer arrives later in that activity's permission result
 * callback under that code.
 */
package eu.ralsaren.pantheonra.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;

public class PermissionUtil 
{
	public static final int CAMERA_REQUEST = 101;

	public static void requestPermission(Activity act, String permission)
	{
		// The request is asynchronous and returns before the user answers.
		act.requestPermissions(new String[]{
				permission
		}, 100);
	}

	// Function to check permission.
	public static boolean hasPermission(String permission)
	{
		// Any result other than PERMISSION_GRANTED, such as denied, gives false.
		if (PantheonRAApplication.getContext().checkSelfPermission(
				permission)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean hasStoragePermission()
	{
		return hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean hasBluetoothConnectPermission()
	{
		return hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
	}

	public static boolean hasBluetoothScanPermission()
	{
		return hasPermission(Manifest.permission.BLUETOOTH_SCAN);
	}

	public static void requestStoragePermission(Activity act)
	{
		requestPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static void requestBluetoothConnectPermission(Activity act)
	{
		// Asks for connect and scan together, so one system dialog covers both Bluetooth
		// permissions.
		act.requestPermissions(new String[]{
			Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN
		}, 100);
	}

	public static void requestBluetoothScanPermission(Activity act)
	{
		requestPermission(act, Manifest.permission.BLUETOOTH_SCAN);
	}

	public static void requestCameraPermission(Activity act)
	{
		act.requestPermissions(new String[]{
				android.Manifest.permission.CAMERA,
		}, 100);
	}

	public static boolean hasCameraPermission()
	{
		return hasPermission(android.Manifest.permission.CAMERA);
	}
}
