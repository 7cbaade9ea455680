/*
 * Small string helpers: a null-or-whitespace test, and lowering of only the first character.
 */
package au.com.melmeren.util;

public final class Strings {

    private Strings() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * "FooBar" gives "fooBar".
     */
    public static String toCamelCase(String s) {
        // Only the first character changes, so "URL" gives "uRL"; a null argument throws.
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
