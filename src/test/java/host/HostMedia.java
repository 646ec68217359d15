package host;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 * path, a file:// or content://media URI, or a file descriptor. Call it in each test (Robolectric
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
