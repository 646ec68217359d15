package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostMediaTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File dir;

    // the songs tab's query (TabMusicasAdapter, all songs): its projection, selection and sort order
    private static final String[] SONGS_PROJECTION = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.YEAR};

    /**
     * DURATION is in milliseconds, so "1500" keeps only files lasting at least 1.5 s.
     */
    private static String songsSelection(String minSecsMusic) {
        return MediaStore.Audio.Media.IS_MUSIC + " AND " + MediaStore.Audio.Media.DURATION + " >= " + minSecsMusic;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder("Music");
        // The last two arguments are track and seconds: b.wav lasts 2 s and a.wav 1 s, the lengths
        // the duration filter and player checks rely on.
        MakeAudio.write(new File(dir, "b.wav"), "Second Wave", "The Sines", "First Light", "Ambient", 2, 2);
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        // Runs after the files are written, because install indexes the folder at that moment;
        // files written later must go through the scanner.
        HostMedia.install(dir);
    }

    /**
     * Reads every row and closes the cursor, so each cursor passed in can be read only once.
     */
    private List<String> titles(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        c.close();
        return out;
    }

    @Test
    public void songsTabQueryListsTheFolderByTagTitle() {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONGS_PROJECTION,
                songsSelection("0"), null, "_display_name ASC");
        assertEquals(List.of("Morning Tone", "Second Wave"), titles(c));
        // the minimum length setting, in ms, leaves out the 1 s file
        c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONGS_PROJECTION,
                songsSelection("1500"), null, "_display_name ASC");
        assertEquals(List.of("Second Wave"), titles(c));
        // one album and one artist for both, with the same ids as the songs carry
        c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS}, null, null, null);
        // Both songs carry album "First Light", so there is one album row with NUMBER_OF_SONGS 2,
        // and its _ID must select both songs by ALBUM_ID.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long albumId = c.getLong(0);
        assertEquals(2, c.getInt(2));
        c.close();
        c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONGS_PROJECTION,
                MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{String.valueOf(albumId)}, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void newFilesQueryHonoursTheLimitArgument() {
        Bundle args = new Bundle();
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
        args.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Audio.Media.TITLE});
        args.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, songsSelection("0"));
        // Titles sorted descending put "Second Wave" before "Morning Tone", so a limit of 1 leaves
        // only "Second Wave".
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONGS_PROJECTION, args, null);
        assertEquals(List.of("Second Wave"), titles(c));
    }

    @Test
    public void scannerIndexesNewFilesAndDropsDeletedOnes() throws Exception {
        File added = MakeAudio.write(new File(dir, "c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        Uri[] reported = new Uri[1];
        // The listener is called on this thread before scanFile returns, so reported[0] is already
        // set; the array lets the lambda store it.
        MediaScannerConnection.scanFile(context, new String[]{added.getPath()}, null, (path, uri) -> reported[0] = uri);
        assertNotNull(reported[0]);
        Cursor c = context.getContentResolver().query(reported[0], new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);
        assertEquals(List.of("Low Hum"), titles(c));

        assertTrue(new File(dir, "a.wav").delete());
        // Scanning the path of a deleted file removes its row, so the listing becomes b.wav then
        // c.wav by display name; a null listener is allowed.
        MediaScannerConnection.scanFile(context, new String[]{new File(dir, "a.wav").getPath()}, null, null);
        c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONGS_PROJECTION,
                songsSelection("0"), null, "_display_name ASC");
        assertEquals(List.of("Second Wave", "Low Hum"), titles(c));
    }

    @Test
    public void mediaPlayerKnowsEachFilesRealLength() throws Exception {
        MediaPlayer byPath = new MediaPlayer();
        byPath.setDataSource(new File(dir, "b.wav").getPath());
        byPath.prepare();
        // The player's length comes from the media info HostMedia installs, which reads the 2 s
        // file: 2000 ms.
        assertEquals(2000, byPath.getDuration());
        byPath.release();

        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Morning Tone"}, null);
        c.moveToFirst();
        // The content URI is resolved to the file through its _data column, giving the 1 s file's
        // 1000 ms.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        MediaPlayer byUri = new MediaPlayer();
        byUri.setDataSource(context, uri);
        byUri.prepare();
        assertEquals(1000, byUri.getDuration());
        byUri.release();
    }
}
