package app.tracking;

import android.net.Uri;

public abstract class UriResolver {

    /**
     * Tries base first, then options[0], then placement, which differs from the parameter order.
     * The first non-null result wins, or null if none. Each result must be a Uri, or the cast
     * throws.
     */
    public static Uri resolveUri(Object base, Object placement, Object[] options, com.facebook.common.internal.Fn function) {

        // check if we have a built-in url
        if (base != null) {

            Uri uri = (Uri)function.apply(base);
            if (uri != null) {
                return uri;
            }
        }

        // check if we have options passed in
        if (options != null && options.length > 0 && options[0] != null) {

            Uri uri = (Uri)function.apply(options[0]);
            if (uri != null) {
                return uri;
            }
        }

        // check if we have a placement passed in
        if (placement != null) {

            Uri uri = (Uri)function.apply(placement);
            if (uri != null) {
                return uri;
            }
        }

        return null;
    }
}
