/*
 * Appends one element of any type to an Appendable. With a transform, the transform's result is
 * appended. Otherwise null and CharSequence values are appended as they are, a Character as a
 * single char, and anything else as its String.valueOf text.
 */
package util.text;

import C3.l_2;
import D3.i_2;

import java.io.IOException;

class CharSequenceAppender {
    public static <T> void appendElement(Appendable appendable, T element, l_2<? super T, ? extends CharSequence> transform) throws IOException {
        i_2.e(appendable, "<this>");
        if (transform != null) {
            CharSequence transformed = transform.g(element);
            appendable.append(transformed);
        } else {
            if (element == null || (element instanceof CharSequence)) {
                appendable.append((CharSequence) element);
            } else {
                if (element instanceof Character) {
                    appendable.append(((Character) element).charValue());
                } else {
                    appendable.append(String.valueOf(element));
                }
            }

        }
    }
}
