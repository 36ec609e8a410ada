/*
 * Inflates the crop image layout from the cropper library and wraps its root, which must itself be
 * a CropImageView. Callers reach the view through the cropImageView field or through getRoot(),
 * and both return the same object.
 */
package callanix;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.canhub.cropper.CropImageView;

import com.canhub.cropper.R;

public final class CropImageBinding {
    private final CropImageView root;

    public final CropImageView cropImageView;

    private CropImageBinding(CropImageView rootView, CropImageView cropImageView) {
        this.root = rootView;
        this.cropImageView = cropImageView;
    }

    public CropImageView getRoot() {
        return root;
    }

    public static CropImageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static CropImageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated unattached and added afterwards so that bind() gets the layout
        // root rather than the parent. Passing attachToParent true with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.crop_image_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static CropImageBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A layout root that is not a CropImageView throws ClassCastException here.
        CropImageView cropImageView = (CropImageView) rootView;


        return new CropImageBinding((CropImageView) rootView, cropImageView);
    }
}
