/*
 * Supplies square grid cells for a list of ExchangeStream images. Each call to getView decodes the
 * cell's bitmap again from the stream's url file at a reduced sample size. The list is held by
 * reference, so changes the owner makes appear after notifyDataSetChanged.
 */
package document.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.entity.ExchangeStream;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter
{

	private ArrayList<ExchangeStream> images;
	private Context context;
	/**
	 * Used for any view dimension that is still 0 because the view has not been laid out yet.
	 */
	private int defaultSize = 300;
	private int itemSize;

	public ImageAdapter(Context context, ArrayList<ExchangeStream> list, int itemSize)
	{
		this.context = context;
		this.images = list;
		this.itemSize = itemSize;
	}

	private Bitmap decodeThumbnail(ImageView imageView, int position)
	{
		int imageWidth = imageView.getWidth();
		int imageHeight = imageView.getHeight();

		if (imageHeight == 0)
			imageHeight = defaultSize;

		if (imageWidth == 0)
			imageWidth = defaultSize;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the image bounds into options, with no pixel data.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(images.get(position).url, options);

		int imageH = options.outWidth;
		int imageW = options.outHeight;
		// Sample size is the smaller of the two integer ratios of image size to view size.
		// Example: a 4000 by 3000 file in an unmeasured 300 by 300 cell gives min(13, 10) = 10.
		int inSampleSize = Math.min(imageH / imageWidth, imageW / imageHeight);

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(images.get(position).url, options);
	}

	@Override
	public int getCount()
	{
		return images.size();
	}

	@Override
	public Object getItem(int position)
	{
		return images.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;

		if (convertView == null)
		{
			imageView = new ImageView(context);
			// New cells get itemSize by itemSize layout params, center crop and 8 px padding;
			// recycled cells keep these settings.
			imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(8, 8, 8, 8);
		}
		else
			imageView = (ImageView) convertView;

		imageView.setImageBitmap(decodeThumbnail(imageView, position));

		return imageView;
	}
}
