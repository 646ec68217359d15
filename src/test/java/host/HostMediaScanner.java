package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's media scanner, for Robolectric (named in robolectric.properties, shadows=): each
 * path given to MediaScannerConnection.scanFile goes to the MediaStore stand-in, which (re)indexes
 * it, and the listener hears of every path with its content URI (null when nothing was indexed), on
 * the caller's thread. Robolectric's own shadow only records the paths.
 */
@Implements(MediaScannerConnection.class)
public class HostMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        if (paths == null) return;
        for (String path : paths) {
            Bundle result = context.getContentResolver().call(Uri.parse("content://media"), MediaStoreProvider.METHOD_SCAN, path, null);
            Uri uri = result == null ? null : (Uri) result.getParcelable("uri");
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
