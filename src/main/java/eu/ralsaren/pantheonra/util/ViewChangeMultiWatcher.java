/*
 * Attaches one shared text listener and one shared item listener to many views, and reports any
 * edit as a single change flag plus an optional callback. Events before startWatching() are
 * ignored, so fields can be filled in code first. After that, every event sets the flag, which
 * stays set until clearChanges().
 */
package eu.ralsaren.pantheonra.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class ViewChangeMultiWatcher {

    public interface IWatcher {
        void onChange();
    }

    private boolean ready = false;
    private boolean changed = false;
    private IWatcher watcher;

    /**
     * Shared by every watched TextView; only onTextChanged counts as a change.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            signal();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Shared by every watched Spinner; a cleared selection also counts as a change.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            signal();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            signal();
        }
    };

    public void watchAllChildren(ViewGroup root, int depth) {
        _watchAllChildren(root, depth, 0);
    }

    /**
     * Non-group views are watched at every visited level, and nested groups are entered only while
     * depth < maxDepth. With maxDepth 1, children of root and of its direct child groups are
     * watched, while deeper ones are not.
     */
    private void _watchAllChildren(ViewGroup root, int maxDepth, int depth) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof ViewGroup) {
                if (depth < maxDepth) {
                    _watchAllChildren((ViewGroup) view, maxDepth, depth + 1);
                }
            }
            else {
                watch(view);
            }
        }
    }

    public void watch(ViewGroup root, int... ids) {
        for (int id: ids) {
            // An id not found under root yields null, which watch(View) ignores.
            watch(root.findViewById(id));
        }
    }

    public void watch(View view) {
        // Any TextView, EditText included, gets the text listener added, so watching one twice
        // reports each edit twice. A Spinner's existing item listener is replaced, and other views
        // or null are ignored.
        if (view instanceof TextView) {
            ((TextView) view).addTextChangedListener(textWatcher);
        }
        else if (view instanceof Spinner) {
            ((Spinner) view).setOnItemSelectedListener(itemSelectedListener);
        }
    }

    public void setWatcher(IWatcher watcher) {
        this.watcher = watcher;
    }

    public void startWatching() {
        // Call after the views hold their initial values; nothing resets ready afterwards.
        ready = true;
    }

    public boolean hasChanges() {
        return changed;
    }

    public void clearChanges() {
        changed = false;
    }

    private void signal() {
        if (ready) {
            this.changed = true;
            if (watcher != null) {
                watcher.onChange();
            }
        }
    }
}
