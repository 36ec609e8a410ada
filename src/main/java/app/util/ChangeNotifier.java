/*
 * Collects edits from text views and item selections from spinners into one ChangeListener
 * callback. attachListener or attachListeners hooks the shared textWatcher or spinnerListener onto
 * each view, and both route to fireChange. fireChange calls the listener only after enable() has
 * run and only while a listener is set. Events before that are dropped, so values filled in during
 * setup report nothing, and nothing here switches it off again.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class ChangeNotifier {

    private ChangeListener listener;
    private boolean enabled = false;

    public interface ChangeListener {
        void onChanged();
    }

    private void fireChange() {
        if(enabled && listener != null) {
            listener.onChanged();
        }
    }

    public void setListener(ChangeListener changeListener) {
        this.listener = changeListener;
    }

    public void enable() {
        enabled = true;
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            fireChange();
        }

        @Override
        public void afterTextChanged(Editable editable) { }
    };

    /**
     * Both selection callbacks count as a change, including onNothingSelected.
     */
    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            fireChange();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            fireChange();
        }
    };

    public void attachListener(View view) {
        // TextView also matches subclasses such as EditText. A Spinner gets this notifier as its
        // only item-selected listener, replacing any set before. Other view types and null are
        // ignored.
        if (view instanceof TextView) {
            ((TextView) view).addTextChangedListener(textWatcher);
        } else if (view instanceof Spinner) {
            ((Spinner) view).setOnItemSelectedListener(spinnerListener);
        }
    }

    public void attachListeners(ViewGroup view, int... ids) {
        for (int id : ids) {
            // findViewById returns null for an id not under this group, and attachListener then
            // does nothing for it.
            View child = view.findViewById(id);
            attachListener(child);
        }
    }
}
