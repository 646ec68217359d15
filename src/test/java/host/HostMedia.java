package host;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Registers the phone's media side on Robolectric, for the start and the tests: the MediaStore
 * stand-in under authority "media", indexing the given folder (or the one named by the system
 * property music.dir), and a MediaPlayer that knows each file's real length, whether it is given a
 * path, a file:// or content://media URI, or a file descriptor; and the user's answer to MediaStore's
 * write and delete requests. Call install in each test (Robolectric
 * resets the MediaPlayer shadow between tests). The scanner (HostMediaScanner) is a shadow named
 * in robolectric.properties.
 */
public final class HostMedia {
    private HostMedia() {
    }

    public static MediaStoreProvider install(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (folder != null) provider.scan(folder);
        // a descriptor is known by the file it is open on (Linux /proc), so its length can be found too
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                int n = ReflectionHelpers.getField(fd, "fd");
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n)).toString();
            } catch (Exception e) {
                return fd + "@" + offset;
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(ReflectionHelpers.getField(source, "dataSource"));
            return file == null || !file.isFile() ? null : new ShadowMediaPlayer.MediaInfo(MediaStoreProvider.durationOf(file), 0);
        });
        return provider;
    }

    /**
     * The user's answer to the MediaStore write, delete, trash or favourite request the activity
     * (or one of its fragments) launched last: when allowed, the stand-in carries it out as the
     * phone does; then the activity gets its result, RESULT_OK or RESULT_CANCELED.
     */
    public static void answerLastRequest(Activity activity, boolean allow) {
        ShadowActivity.IntentSenderRequest request = Shadows.shadowOf(activity).getLastIntentSenderRequest();
        if (allow) activity.getContentResolver().call(Uri.parse("content://media"), MediaStoreProvider.METHOD_GRANT, null, null);
        Shadows.shadowOf(activity).callOnActivityResult(request.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The file behind a MediaPlayer data source: a path, a file:// URI or a MediaStore row. */
    static File fileOf(String source) {
        if (source == null) return null;
        if (source.startsWith("/")) return new File(source);
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        if ("content".equals(uri.getScheme())) {
            Context context = RuntimeEnvironment.getApplication();
            try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst()) return new File(c.getString(0));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
