/*
 * Tests a cover loader against two WAV files in a temporary Music folder that are registered with
 * the media store, where only the first has a PNG embedded in its tag. Each test sends a request
 * to the loader. It then polls with waitFor, which sleeps and drains the main looper, until the
 * result arrives either in the callback's list or in a view's tag. The cached cover file must
 * match the PNG bytes built in setUp byte for byte. The loader made in setUp is shut down after
 * each test.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import host.HostMedia;
import host.MakeAudio;

/** Covers for the player and the album list: found in the files' tags, cached, found again. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File withArt;
    private File without;
    private byte[] png;
    private ArtworkLoader loader;
    /**
     * Filled by the loader's callback with each result's path as text; the tests count its size to
     * know when a request has finished.
     */
    private final List<String> delivered = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        File music = tmp.newFolder("Music");
        withArt = MakeAudio.write(new File(music, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        without = MakeAudio.write(new File(music, "b.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        // An 8x8 image with one red pixel, so the encoded PNG is a small non-empty byte array that
        // the cached cover can be compared with.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        png = out.toByteArray();
        // Embeds the PNG as the first file's artwork through jaudiotagger and writes it back with
        // commit before the media store is filled, leaving the second file with no cover.
        AudioFile audio = AudioFileIO.read(withArt);
        Artwork art = ArtworkFactory.getNew();
        art.setBinaryData(png);
        art.setMimeType("image/png");
        audio.getTag().setField(art);
        audio.commit();
        HostMedia.install(music);
        // as the player's controller makes it
        loader = new ArtworkLoader(activity, "Player", (path, key, view, requestId) -> delivered.add(String.valueOf(path)));
    }

    @After
    public void tearDown() {
        loader.shutdown();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds in all, and drains the main
     * looper each time so results posted there are delivered. On timeout it returns quietly and
     * leaves the failure to the assertion that follows.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Looks up the album_id the media store gave a file by its _data path; the result of
     * moveToFirst is not checked, so the row must exist.
     */
    private String albumId(File song) {
        Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id"},
                "_data = ?", new String[]{song.getPath()}, null);
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        return id;
    }

    @Test
    public void songCoverIsTakenFromTheTagAndCached() throws Exception {
        loader.requestImage(withArt.getPath(), false, albumId(withArt), "1", null, -1);
        waitFor(() -> delivered.size() == 1);
        File cover = new File(delivered.get(0));
        assertArrayEquals(png, Files.readAllBytes(cover.toPath()));

        // a song without a cover: an empty marker, so the tag is not read again
        loader.requestImage(without.getPath(), false, albumId(without), "2", null, -1);
        waitFor(() -> delivered.size() == 2);
        File marker = new File(delivered.get(1));
        assertTrue(marker.getName().endsWith("MN"));
        assertEquals(0, marker.length());
    }

    @Test
    public void albumCoverIsFoundFromItsTracksAndShownInTheRow() throws Exception {
        SimpleDraweeView row = new SimpleDraweeView(activity);
        String album = albumId(withArt);
        // as the albums tab binds a row: name, album id, no video, no album_art
        loader.loadImageAsync(ArtworkLoader.ArtworkType.imgAlbum, row, "First Light", album, null, null, null, -1);
        // The loader reports by setting the view's tag to the cover file's path, so a non-null tag
        // marks completion.
        waitFor(() -> row.getTag() != null);
        assertNotNull(row.getTag());
        assertArrayEquals(png, Files.readAllBytes(new File((String) row.getTag()).toPath()));
        // the search list finds the same cover without reading tags
        assertEquals(row.getTag(), loader.findAlbumArt(album, null));

        SimpleDraweeView other = new SimpleDraweeView(activity);
        loader.loadImageAsync(ArtworkLoader.ArtworkType.imgAlbum, other, "Basement", albumId(without), null, null, null, -1);
        waitFor(() -> other.getTag() != null);
        // For an album with no cover the row's tag is still set, to a path ending in "N", while
        // findAlbumArt returns null for that album.
        assertTrue(((String) other.getTag()).endsWith("N"));
        assertNull(loader.findAlbumArt(albumId(without), null));
    }
}
