/*
 * String comparison helpers. e is a null-safe equality check with optional case folding.
 * startsWith uses String.startsWith when case matters and a case-insensitive regionMatches
 * otherwise. The five-argument startsWith applies a default-argument mask before delegating.
 */
package z7;

class l_2 extends k_2 {
    public static boolean e(String s1, String s2, boolean ignoreCase) {
        if (s1 == null) {
            return s2 == null;
        } else if (!ignoreCase) {
            return s1.equals(s2);
        } else {
            return s1.equalsIgnoreCase(s2);
        }
    }

    public static final boolean regionMatches(String $this$regionMatches, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
        s7.f_2.d($this$regionMatches, "$this$regionMatches");
        s7.f_2.d(other, "other");
        if (!ignoreCase) {
            return $this$regionMatches.regionMatches(thisOffset, other, otherOffset, length);
        }
        return $this$regionMatches.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
    }

    public static final boolean startsWith(String $this$startsWith, String prefix, boolean ignoreCase) {
        s7.f_2.d($this$startsWith, "$this$startsWith");
        s7.f_2.d(prefix, "prefix");
        if (!ignoreCase) {
            return $this$startsWith.startsWith(prefix);
        }
        // Compares the whole prefix from offset 0 of both strings; a prefix longer than the string
        // yields false.
        return regionMatches($this$startsWith, 0, prefix, 0, prefix.length(), ignoreCase);
    }

    public static boolean startsWith(String str, String str2, boolean z, int i, Object obj) {
        // A set bit with value 2 means the caller omitted ignoreCase, so it defaults to false.
        if ((i & 2) != 0) {
            z = false;
        }
        return startsWith(str, str2, z);
    }
}
