/*
 * Wraps an OnItemSelectedListener and forwards onItemSelected only when the position differs from
 * the last one seen, starting from initialSelectedPosition. onNothingSelected is always forwarded
 * and leaves the stored position as it was.
 */
package app.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

public class ItemSelectedFilter implements OnItemSelectedListener {

    private OnItemSelectedListener delegate;
    public int selectedPosition;

    public ItemSelectedFilter(OnItemSelectedListener listener, int initialSelectedPosition)
    {
        selectedPosition = initialSelectedPosition;
        delegate = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        // Example: created with 2, a report of 2 is swallowed, then 3 is forwarded and stored.
        boolean selectedNew = selectedPosition != position;
        if (selectedNew)
        {
            delegate.onItemSelected(adapterView, view, position, id);
        }

        selectedPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

        delegate.onNothingSelected(adapterView);
    }
}
