/*
 * Password transformation that shows every character as an asterisk while length and subSequence
 * pass through to the real text.
 */
package app.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMask extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new MaskedText(source);
	}
    
    private class MaskedText implements CharSequence  {
        private CharSequence text;
         
        public MaskedText(CharSequence text) {
            this.text = text;
        }
         
        @Override
        public int length() {
            return text.length();
        }
 
        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }
 
        @Override
        public char charAt(int index) {
            // Every index maps to '*', so the view draws one asterisk per character, while
            // subSequence still returns the real characters.
            return '*';
        }
    }

}
