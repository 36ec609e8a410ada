/*
 * Static entry point whose methods each forward their arguments unchanged to m_2, k_2 or l_2 and
 * return that result, with no logic of their own. The trailing int and Object parameters are
 * passed straight through. For startsWith, l_2 uses the bit with value 2 in the int to default
 * ignoreCase to false.
 */
package z7;

public final class c_2 extends o_2 {
    public static String B(String $this$replace, char oldChar, String newValue, int startIndex, Object obj) {
        return m_2.B($this$replace, oldChar, newValue, startIndex, obj);
    }

    public static String E(String str, char c, String str2, int i, Object obj) {
        return m_2.E(str, c, str2, i, obj);
    }

    public static String F(String str, String str2, String str3, int i, Object obj) {
        return m_2.F(str, str2, str3, i, obj);
    }

    public static CharSequence G(CharSequence receiver) {
        return m_2.G(receiver);
    }

    /**
     * Returns null instead of throwing for empty, malformed or overflowing text, through k_2's
     * radix-10 parser.
     */
    public static Integer toIntOrNull(String $this$toIntOrNull) {
        return k_2.toIntOrNull($this$toIntOrNull);
    }

    public static Long toLongOrNull(String $this$toLongOrNull) {
        return k_2.toLongOrNull($this$toLongOrNull);
    }

    /**
     * Null-safe: two nulls compare equal, and a null never equals a non-null.
     */
    public static boolean e(String s1, String s2, boolean ignoreCase) {
        return l_2.e(s1, s2, ignoreCase);
    }

    public static boolean startsWith(String str, String str2, boolean z, int i, Object obj) {
        return l_2.startsWith(str, str2, z, i, obj);
    }

    public static boolean j(CharSequence charSequence, CharSequence charSequence2, boolean z, int i, Object obj) {
        return m_2.j(charSequence, charSequence2, z, i, obj);
    }

    public static int p(CharSequence charSequence, char c, int i, boolean z, int i2, Object obj) {
        return m_2.p(charSequence, c, i, z, i2, obj);
    }

    public static int v(CharSequence charSequence, String str, int i, boolean z, int i2, Object obj) {
        return m_2.v(charSequence, str, i, z, i2, obj);
    }

    public static String z(String str, String str2, String str3, int i, Object obj) {
        return m_2.z(str, str2, str3, i, obj);
    }
}
