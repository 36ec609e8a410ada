/*
 * Lets the user produce an image through the CanHub crop screen, shows it, and returns the cropped
 * file path to the caller. The screen has two named states, switched through the shared
 * TagStateMachine on the container layout: "state1" before any crop and "state2" once a crop has
 * been decoded and shown. The capture and recapture buttons launch cropLauncher. Its callback
 * decodes the result, stores its uri and file path and moves to state2, and the accept button then
 * finishes with the path. The state name, uri and path are saved across recreation, and the bitmap
 * is decoded again from the uri.
 */
package eu.ralsaren.pantheonra.view.imageChooser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.canhub.cropper.CropImageView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageContractOptions;

import eu.ralsaren.pantheonra.R;

import java.io.IOException;
import java.io.InputStream;

import app.ui2.BaseActivity;

import eu.ralsaren.pantheonra.util.statemachine.TagStateMachine;

public class ImageChooserActivity extends BaseActivity {

    /**
     * Shared instance; each screen change hands it the container and a state name.
     */
    private TagStateMachine stateManager = TagStateMachine.getInstance();
    /**
     * Uri of the shown image: the passed picturePath on a fresh start, then each successful crop's
     * content uri. It is decoded again after recreation and given to the crop screen by recapture.
     */
    private Uri imageUri;
    private ImageView imageView;
    private String imagePath;

    /**
     * picturePath is optional. When present, it is decoded and shown on a fresh start; after
     * recreation the image is decoded again from the saved imageUri.
     */
    public static Intent createIntent(Context context, Uri picturePath, boolean cropSquare) {
        Intent intent = new Intent(context, ImageChooserActivity.class);
        intent.putExtra("cropImageSquare", cropSquare);
        if (picturePath != null) {
            intent.putExtra("picturePath", picturePath);
        }
        return intent;
    }

    /**
     * imagePath is set only by a finished crop. It is kept in the saved state.
     */
    private void finishWithResult() {
        // RESULT_OK is set on every call; the imagePath extra is null if no crop has finished yet.
        Intent intent = new Intent();
        intent.putExtra("imagePath", imagePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private ViewGroup container;
    /**
     * Current state name, applied to the container at the end of onCreate and saved for
     * recreation.
     */
    private String state;
    private boolean cropSquare;
    /**
     * Registered in onCreate because the Activity Result API requires registration before the
     * activity reaches STARTED.
     */
    ActivityResultLauncher<CropImageContractOptions> cropLauncher;

    /** Crop screen settings: centred image, guidelines on, zoom up to 8x, title "Crop". */
    private static CropImageContractOptions cropOptions(Uri uri) {
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.scaleType = CropImageView.ScaleType.CENTER;
        cropImageOptions.guidelines = CropImageView.Guidelines.ON;
        cropImageOptions.maxZoom = 8;
        cropImageOptions.activityTitle = "Crop";
        return new CropImageContractOptions(uri, cropImageOptions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_chooser_activity);

        container = findViewById(R.id.container_layer);

        Bundle args = getIntent().getExtras();

        if (args != null) {
            cropSquare = args.getBoolean("cropImageSquare", false);
        }

        cropLauncher = registerForActivityResult(new CropImageContract(), new ActivityResultCallback<CropImageView.CropResult>() {
            @Override
            public void onActivityResult(CropImageView.CropResult result) {
                // A null, unsuccessful or uri-less result leaves the image, the fields and the
                // state unchanged.
                if (result != null && result.getUriContent() != null && result.isSuccessful()) {
                    try {
                        // ImageDecoder exists only from API 28 (P), so older devices decode
                        // through MediaStore. In both branches the decode runs before any field is
                        // assigned, so an IOException caught below keeps the previous uri, path
                        // and image.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(
                                    getContentResolver(), result.getUriContent());
                            imageUri = result.getUriContent();
                            imagePath = result.getUriFilePath(getApplicationContext(), true);
                            if (imageUri != null) {
                                imageView.setImageBitmap(bitmap);
                                stateManager.switchToState(container, "state2");
                                state = "state2";
                            }
                        } else {
                            Bitmap bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(),
                                    result.getUriContent()));
                            imageUri = result.getUriContent();
                            imagePath = result.getUriFilePath(getApplicationContext(), true);
                            if (imageUri != null) {
                                imageView.setImageBitmap(bitmap);
                                stateManager.switchToState(container, "state2");
                                state = "state2";
                            }

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        imageView = findViewById(R.id.imageview);

        findViewById(R.id.capture_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropImageContractOptions options = cropOptions(null);
                cropLauncher.launch(options);
            }
        });

        findViewById(R.id.state2_accept_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        findViewById(R.id.state2_recapture_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the capture button, this passes the current imageUri into CropImageContractOptions
                // instead of null.
                CropImageContractOptions options = cropOptions(imageUri);
                cropLauncher.launch(options);
            }
        });


        // On recreation the saved state name, uri and path are restored, and the bitmap is read
        // again from the uri through the content resolver; with no saved uri the view is cleared
        // with null.
        if (savedInstanceState != null) {
            String restoredState = savedInstanceState.getString("state");

            imageUri = savedInstanceState.getParcelable("imageUri");

            imagePath = savedInstanceState.getString("imagePath");

            Bitmap restoredImage = imageUri != null ? loadBitmap(imageUri) : null;

            imageView.setImageBitmap(restoredImage);

            this.state = restoredState;
        } else {

            // A fresh start always begins in state1, even when a picture is passed in.
            this.state = "state1";

            if (args != null && args.containsKey("picturePath")) {

                Uri picturePath = (Uri) args.get("picturePath");

                String path = picturePath.getPath();

                // decodeFile treats the uri's path as a file path, so the passed uri has to point
                // at a local file; imageUri is set only when that path is non-null.
                if (path != null) {

                    Bitmap bitmap = BitmapFactory.decodeFile(path);

                    imageView.setImageBitmap(bitmap);

                    imageUri = picturePath;

                }

            }

        }
        // Runs after either branch so the container shows the restored or the initial state.
        stateManager.switchToState(container, state);

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The bitmap itself is not kept; it is decoded again from imageUri on restore.
        outState.putString("state", state);
        outState.putParcelable("imageUri", imageUri);
        outState.putString("imagePath", imagePath);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null when the stream cannot be opened or read, or when decodeStream cannot decode
     * the data; try-with-resources closes the stream.
     */
    private Bitmap loadBitmap(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


}
