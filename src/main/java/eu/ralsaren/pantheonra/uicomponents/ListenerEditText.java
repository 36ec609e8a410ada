/*
 * Edit text that passes each key event it receives before the input method handles it, such as the
 * back key that closes the keyboard, to an optional KeyImeChangeListener.
 */
package eu.ralsaren.pantheonra.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class ListenerEditText extends androidx.appcompat.widget.AppCompatEditText {

    private KeyImeChangeListener keyImeChangeListener;

    public ListenerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            keyImeChangeListener.onKey(keyCode, event);
        }
        // Returning false leaves the event unconsumed, so the listener only observes and the input
        // method and view handle the key as usual.
        return false;
    }

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {
        keyImeChangeListener = listener;
    }

    public interface KeyImeChangeListener {
        void onKey(int keyCode, KeyEvent event);
    }
}
