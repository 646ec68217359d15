/*
 * Checks that starting the app through Start reaches a live Main whose pager has seven pages, and
 * that the songs tab lists the two tagged WAV files from a temporary Music folder. Before each
 * test, setUp writes the files and hands their folder to HostMedia. After each test, tearDown
 * closes the database singleton and calls FreshDatabase.drop, so no library data reaches the next
 * test. Start.showTab returns each visible row as one string.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.main.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.FreshDatabase;

/** The start (Start's steps): from the launcher through permissions and the first-run skin choice to Main. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("Music");
        // The titles sort the opposite way to the file names ("Zebra" before "Apple" only by
        // file), so the final assertion can tell which order the tab uses.
        MakeAudio.write(new File(dir, "one.wav"), "Zebra Crossing", "The Sines", "First Light", "Ambient", 1, 1);
        MakeAudio.write(new File(dir, "two.wav"), "Apple Tree", "Square Root", "Basement", "Electronic", 2, 2);
        HostMedia.install(dir);
    }

    @After
    public void tearDown() throws Exception {
        // the database singleton would outlive this test's application
        MusicDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        FreshDatabase.drop();
    }

    @Test
    public void startReachesMainAndTheSongsTabListsTheFolderByTagTitle() {
        Main main = Start.launch(false);
        assertFalse(main.isFinishing());
        assertEquals(7, main.viewPager.getAdapter().getCount());
        List<String> titles = new ArrayList<>();
        // Each row string holds its cell texts joined by " | ", with the pipe escaped because
        // split takes a regex. Only the two known titles are kept, so other cells of a row are not
        // counted.
        for (String row : Start.showTab(main, 1)) {
            for (String text : row.split(" \\| ")) if (text.equals("Apple Tree") || text.equals("Zebra Crossing")) titles.add(text);
        }
        assertEquals(List.of("Zebra Crossing", "Apple Tree"), titles); // by file name, one.wav then two.wav
    }
}
