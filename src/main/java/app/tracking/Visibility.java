/*
 * Maps visibility states to fixed integer codes and back.
 */
package app.tracking;

public enum Visibility {

    UNKNOWN(-1),
    VISIBLE(1),
    INVISIBLE(2);

    private final int value;
    public final int getValue() {
        return value;
    }

    Visibility(int value) {
        this.value = value;
    }

    public static final Lookup Companion = new Lookup(null);

    /**
     * Converts a code back to its constant by scanning VALUES in declaration order. fromValue(2)
     * returns INVISIBLE, and a code with no constant, such as 0, returns null.
     */
    public static final class Lookup {

        /**
         * Ignores its argument and delegates to the private constructor.
         */
        public Lookup(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Lookup() {
        }

        public final Visibility fromValue(int value) {

            for (Visibility visibilityValue : VALUES) {

                if (visibilityValue.getValue() == value) {
                    return visibilityValue;
                }
            }

            return null;
        }

    }

    /**
     * Cached once when the class loads, so fromValue does not build a new array on each call.
     */
    private static final Visibility[] VALUES = values();
}
