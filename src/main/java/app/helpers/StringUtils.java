/*
 * Reverses a string one char at a time through two arrays, e.g. "abc" becomes "cba"; null returns
 * null and "" returns "". Surrogate pairs come out in reversed order.
 */
package app.helpers;

public abstract class StringUtils {
    public static String reverse(String source) {
        if (source == null) {
            return null;
        } else {
            int n = source.length();
            char[] s = new char[n];
            char[] r = new char[n];

            int i;
            for (i = 0; i < n; ++i) {
                s[i] = source.charAt(i);
            }

            for (i = 0; i < n; ++i) {
                r[i] = s[n - 1 - i];
            }

            return new String(r);
        }
    }
}
