/*
 * Grid adapter that shows the image file of each exchange stream as a square thumbnail of itemSize
 * pixels. Each getView call decodes a subsampled bitmap from the stream's url path, sized to the
 * target view, so a recycled view is given a freshly decoded bitmap every time.
 */
package app.scan;

import app.model.ExchangeStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ScanImageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ExchangeStream> scans;
    private int itemSize;
    /**
     * Fallback edge length in pixels, used while the view is not yet laid out and reports a size
     * of zero.
     */
    private int placeholderSize = 300;

    public ScanImageAdapter( Context context, ArrayList<ExchangeStream> scans, int itemSize ) {
        this.context = context;
        this.scans = scans;
        this.itemSize = itemSize;
    }

    /**
     * Decodes twice: first only the bounds, to read the image size, then the pixels using
     * inSampleSize. E.g. a 3000x4000 photo for a 300x300 target gives min(10, 13) = 10, which the
     * decoder rounds down to a power of two, 8. An image smaller than the target gives 0, which
     * the decoder treats as 1.
     */
    private Bitmap decodeThumbnail( ImageView gridThumbnail, int position ) {
        int targetW = gridThumbnail.getWidth();
        int targetH = gridThumbnail.getHeight();

        if (targetH == 0) {
            targetH = placeholderSize;
        }
        if (targetW == 0) {
            targetW = placeholderSize;
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scans.get(position).url, bmOptions );

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile( scans.get(position).url, bmOptions );
    }

    @Override
    public int getCount() {
        return scans.size();
    }

    @Override
    public Object getItem(int position) {
        return scans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0; ScanListFragment reads the stream's rowId from
        // getItemAtPosition instead.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView gridThumbnail;

        if (view == null) {
            gridThumbnail = new ImageView(context);
            gridThumbnail.setLayoutParams( new AbsListView.LayoutParams(itemSize, itemSize) );
            gridThumbnail.setScaleType( ImageView.ScaleType.CENTER_CROP );
            gridThumbnail.setPadding( 8, 8, 8, 8 );
        } else {
            gridThumbnail = (ImageView) view;
        }

        Bitmap decodedBitmap = decodeThumbnail( gridThumbnail, position );
        gridThumbnail.setImageBitmap( decodedBitmap );

        return gridThumbnail;
    }

}
