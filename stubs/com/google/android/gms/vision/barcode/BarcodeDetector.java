/*
 * Stand-in for Google Play services Vision (com.google.android.gms:play-services-vision, not served on Maven Central):
 * BarcodeDetector, decodes barcodes in NV21 frames with ZXing (com.google.zxing:core).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        if (formats != Barcode.ALL_FORMATS) {
            List<BarcodeFormat> list = new ArrayList<BarcodeFormat>();
            for (int i = 0; i < 14; i++) {
                int bit = 1 << i;
                if ((formats & bit) != 0 && toZxing(bit) != null) {
                    list.add(toZxing(bit));
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, list);
        }
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    private static BarcodeFormat toZxing(int f) {
        switch (f) {
            case Barcode.CODE_128: return BarcodeFormat.CODE_128;
            case Barcode.CODE_39: return BarcodeFormat.CODE_39;
            case Barcode.CODE_93: return BarcodeFormat.CODE_93;
            case Barcode.CODABAR: return BarcodeFormat.CODABAR;
            case Barcode.DATA_MATRIX: return BarcodeFormat.DATA_MATRIX;
            case Barcode.EAN_13: return BarcodeFormat.EAN_13;
            case Barcode.EAN_8: return BarcodeFormat.EAN_8;
            case Barcode.ITF: return BarcodeFormat.ITF;
            case Barcode.QR_CODE: return BarcodeFormat.QR_CODE;
            case Barcode.UPC_A: return BarcodeFormat.UPC_A;
            case Barcode.UPC_E: return BarcodeFormat.UPC_E;
            case Barcode.PDF417: return BarcodeFormat.PDF_417;
            case Barcode.AZTEC: return BarcodeFormat.AZTEC;
            default: return null;
        }
    }

    private static int fromZxing(BarcodeFormat f) {
        for (int i = 0; i < 14; i++) {
            if (toZxing(1 << i) == f) {
                return 1 << i;
            }
        }
        return 0;
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> out = new SparseArray<Barcode>();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getNv21(), frame.getWidth(),
                frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // This stub returns at most one barcode per frame, always at key 0, with the same text
            // in rawValue and displayValue. The Play services detector can return several barcodes
            // per frame, and its displayValue may differ from rawValue.
            out.put(0, new Barcode(fromZxing(r.getBarcodeFormat()), r.getText(), r.getText()));
        } catch (NotFoundException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
        return out;
    }
}
