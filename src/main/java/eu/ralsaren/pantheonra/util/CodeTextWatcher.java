/*
 * Keeps an EditText showing one letter at a time. Each typed letter, uppercased, goes to a
 * listener whose returned text replaces the whole field, while other input restores the previous
 * text. The first character is then selected so the next keystroke overwrites it.
 */
package eu.ralsaren.pantheonra.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CodeTextWatcher implements TextWatcher {

	private CharSequence oldText;
	private Character newChar;
	private EditText mEditText;
	/**
	 * Set while afterTextChanged rewrites the text, so the clear and append there, which fire this
	 * watcher again, are ignored; enable(false) also sets it so edits pass through untouched.
	 */
	private boolean working = false;
	private ITextChangedListener mListener;

	public CodeTextWatcher(EditText e, ITextChangedListener listener) {
		mEditText = e;
		mListener = listener;
	}

	public static CodeTextWatcher addWatcher(EditText e, ITextChangedListener listener) {
		CodeTextWatcher w = new CodeTextWatcher(e, listener);
		e.addTextChangedListener(w);
		return w;
	}

	public void removeTextWatcher() {
		mEditText.removeTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (!working)
			oldText = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only the first inserted character counts; on a deletion count is 0, so newChar keeps the
		// letter from the previous edit.
		if (!working && count > 0)
			newChar = Character.toUpperCase(s.charAt(start));
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!working) {
			working = true;
			s.clear();
			if (newChar != null && Character.isLetter(newChar)) {
				s.append(mListener.textChanged(newChar));
			} else {
				s.append(oldText);
			}
			mEditText.setSelection(0, s.length() > 0 ? 1 : 0);
			working = false;
		}
	}

	public void enable(boolean enable) {
		working = !enable;
	}

	public static interface ITextChangedListener {
		String textChanged(char c);
	}

}
