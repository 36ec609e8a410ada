/*
 * Binds scanned packages to list rows. Each row shows the document reference, the creation time
 * formatted by FormatUtil.formatDateLong, and a status view that is hidden while the package is
 * WORK and visible for any other status. Rows are recycled, with a ViewHolder kept in each view's
 * tag.
 */
package document.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralsaren.pantheonra.R;

import app.entity.ExchangePackageEntity;

import eu.ralsaren.pantheonra.enums.SyncStatus;

import app.util.FormatUtil;
import app.util.ViewUtils;

import java.util.List;

public class DocumentListAdapter extends ArrayAdapter<ExchangePackageEntity>
{
	private int layoutRes = R.layout.list_scanned_documents;
	private LayoutInflater inflater;

	/**
	 * Caches the two text views so that recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		TextView nameView;
		TextView noteView;
	}

	public DocumentListAdapter(Context context, List<ExchangePackageEntity> objects)
	{
		super(context, R.layout.list_scanned_documents, objects);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A new row is inflated only when no recycled view is passed in; otherwise the holder
		// stored in its tag is reused.
		if (convertView == null)
		{
			convertView = inflater.inflate(layoutRes, parent, false);
			holder = new ViewHolder();
			holder.nameView = ((TextView) convertView.findViewById(R.id.documentName));
			holder.noteView = ((TextView) convertView.findViewById(R.id.documentNote));
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		ExchangePackageEntity document = getItem(position);

		if (document != null)
		{
			holder.nameView.setText(document.documentRef);
			holder.noteView.setText(FormatUtil.formatDateLong(document.creationTime));

			// INVISIBLE rather than GONE keeps the space of the status view, so rows line up
			// whether it shows or not.
			int visibility = document.getSyncStatus() == SyncStatus.WORK ? View.INVISIBLE
				: View.VISIBLE;
			ViewUtils.setChildVisibility(convertView, R.id.status, visibility);
		}

		return convertView;
	}
}
