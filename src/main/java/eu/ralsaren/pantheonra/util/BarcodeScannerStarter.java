/*
 * Obtains one barcode and returns it to the caller as a result. onCreate reads the configured
 * printer type: one type uses the device engine's built-in scanner, where the init callback starts
 * a scan and the result callback maps status codes to messages or to the result. Every other type
 * builds a Play services BarcodeDetector and a CameraSource, starts the camera when the preview
 * surface exists and finishes on the first detection. Both paths do their UI work through
 * runOnUiThread, and onDestroy releases the camera source or the detector.
 */
package eu.ralsaren.pantheonra.util;

import eu.ralsaren.pantheonra.enums.PrinterType;
import app.config.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.dorvovan.oaf.apiv3.APIProxy;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.device.scanner.OnScannerListener;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.ScannerCfgEntity;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.io.IOException;

/**
 * Scans one barcode and returns it as the "SCANNED_BARCODE" extra with RESULT_OK. DORVOVAN printers
 * use the device's built-in scanner; every other printer type uses the camera with a Play services
 * barcode detector.
 */
public class BarcodeScannerStarter extends AppCompatActivity {
    private final String scanAction = "com.google.zxing.client.android.SCAN";
    private final String barcodeAction = "android.intent.action.SCAN_BARCODE";
    private final String sourcePackage = "com.srowen.bs.android.simple";

    private SurfaceView surfaceView;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private DeviceEngine deviceEngine;

    /**
     * Configures the device scanner with auto focus on and the front camera off, and starts the
     * scan only from inside the init callback, once initialization has reported its result.
     */
    private void startDorvovanScanner() {
        // The engine is obtained with the application context rather than this activity and is
        // kept in a field.
        deviceEngine = APIProxy.getDeviceEngine(
                PantheonRAApplication.getContext());

        Scanner scanner = deviceEngine.getScanner();
        ScannerCfgEntity scannerCfgEntity = new ScannerCfgEntity();
        scannerCfgEntity.setAutoFocus(true);
        scannerCfgEntity.setUsedFrontCcd(false);
        scanner.initScanner(scannerCfgEntity, new OnScannerListener() {
            @Override
            public void onInitResult(int i) {
                // Only an init result of 0 leads to a scan; any other value shows the open-failed
                // message and leaves the activity open with no result set.
                if (i == 0) {
                    // startScan is given 60 and a second listener whose init callback is empty;
                    // only its scan-result callback matters, and its own return value is checked
                    // below.
                    int scannerResult = scanner.startScan(60, new OnScannerListener() {
                        @Override
                        public void onInitResult(int i) {
                        }

                        @Override
                        public void onScannerResult(int i, String s) {
                            // Each branch posts its work through runOnUiThread so toasts and
                            // finish run on the main thread, whatever thread delivers this
                            // callback.
                            switch (i) {
                                // Code -3 shows the cancel message and code -2001 shows the
                                // timeout message; neither sets a result or finishes, so the
                                // activity stays open.
                                case -3:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.scanner_error_cancel), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                case -2001:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.scanner_error_timeout), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                // Code 0 carries the barcode in s, which is copied to a final
                                // local for the Runnable and returned as the "SCANNED_BARCODE"
                                // extra with RESULT_OK before the activity finishes.
                                case 0:
                                    final String scannedBarcode = s;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent resultIntent = new Intent();
                                            resultIntent.putExtra("SCANNED_BARCODE", scannedBarcode);

                                            setResult(Activity.RESULT_OK, resultIntent);
                                            finish();
                                        }
                                    });

                                    break;
                                // Any other code shows the generic failure message and, like the
                                // error codes above, leaves the activity open.
                                default:
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.scanner_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                            }
                        }
                    });
                    if (scannerResult != 0) {//扫码模块异常
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.scanner_open_failed), Toast.LENGTH_SHORT).show();
                    }
                } else {//初始化失败
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.scanner_open_failed), Toast.LENGTH_SHORT).show();
                }
            }

            // The outer listener only serves initialization, so its scan-result callback has
            // nothing to do.
            @Override
            public void onScannerResult(int i, String s) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner_starter);

        // The surface view is looked up on both paths, but only the camera path attaches a
        // callback to it.
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);

        PrinterType pt = AppSettings.getPrinterType();
        if (pt == PrinterType.DORVOVAN) {
            startDorvovanScanner();
        } else {
            // ALL_FORMATS lets the detector accept every barcode format it supports.
            barcodeDetector =
                    new BarcodeDetector.Builder(this)
                            .setBarcodeFormats(Barcode.ALL_FORMATS)
                            .build();

            // If the detector is not operational, onCreate returns without a camera source or
            // message and no result is set; onDestroy then releases only the detector.
            if (!barcodeDetector.isOperational()) {
                return;
            }

            // The camera source feeds its frames into barcodeDetector; 960 by 720 is a requested
            // preview size, and the camera may use the closest size it supports.
            cameraSource = new CameraSource.Builder(this, barcodeDetector)
                    .setAutoFocusEnabled(true)
                    .setRequestedPreviewSize(960, 720)
                    .build();

            // The camera can only start once the preview surface exists, so starting is deferred
            // to surfaceCreated and stopping is done in surfaceDestroyed.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                                    @Override
                                                    public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                                        try {
                                                            // A failure here, for example a SecurityException
                                                            // when camera permission is missing, shows the
                                                            // open-failed message and finishes the activity
                                                            // without setting a result.
                                                            cameraSource.start(surfaceHolder);
                                                        } catch (IOException | SecurityException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(getApplicationContext(),
                                                                    getString(R.string.scanner_open_failed), Toast.LENGTH_SHORT).show();
                                                            finish();
                                                        }
                                                    }

                                                    @Override
                                                    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

                                                    }

                                                    @Override
                                                    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                                        cameraSource.stop();
                                                    }
                                                }

            );

            barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {
                    // Frames with no barcode arrive as an empty array and are ignored, so scanning
                    // goes on until a code is seen.
                    final SparseArray<Barcode> barcodes =
                            detections.getDetectedItems();
                    if (barcodes.size() != 0) {
                        // valueAt(0) takes the first entry of the array, so if one frame holds
                        // several codes only one of them is returned.
                        final String barcodeValue = barcodes.valueAt(0).displayValue.toString();

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("SCANNED_BARCODE", barcodeValue);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("SCANNED_BARCODE", barcodeValue);

                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the camera source also releases the detector attached to it, so the detector
        // is released on its own only when no camera source was built.
        if (cameraSource != null) {
            cameraSource.release();
        } else if (barcodeDetector != null) {
            barcodeDetector.release();
        }
    }
}
