/*
 * Checks how RemoteConfig.fetch changes its static switches and the stored parameter try. The
 * tests point a system property at a properties file for the fetch, and wait on TestStore.until
 * because the fetch finishes asynchronously. setUp saves the static values and tearDown restores
 * them with the property and database, so fetched values can't carry into other tests.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorverix.global.database.MusicDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dialogs.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {
    private static final String FILE_PROPERTY = "firebase.remoteconfig.file";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private int pageLimit;
    private boolean regionFlag;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The statics are saved before any fetch, because fetch changes them for the whole
        // process.
        pageLimit = RemoteConfig.pageLimit;
        regionFlag = RemoteConfig.regionFlag;
    }

    @After
    public void tearDown() throws Exception {
        // The property is cleared so a later fetch isn't pointed at this test's file.
        System.clearProperty(FILE_PROPERTY);
        RemoteConfig.pageLimit = pageLimit;
        RemoteConfig.regionFlag = regionFlag;
        FreshDatabase.drop();
    }

    private String lastTry() {
        String v = MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry);
        // A missing setting is read as "", so the isEmpty checks below work before any try is
        // noted.
        return v == null ? "" : v;
    }

    @Test
    public void fetchedSwitchesAreStoredAndTakeEffect() throws Exception {
        File switches = folder.newFile("remote.properties");
        // Key P26 with value 45 is expected in RemoteConfig.pageLimit and under "26" in the stored
        // parameters, while P5=false is expected as regionFlag.
        Files.write(switches.toPath(), "P26=45\nP5=false\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FILE_PROPERTY, switches.getPath());
        // A non-empty try note is stored first, so its clearing to "" shows that a successful
        // fetch resets it.
        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, "1");

        RemoteConfig.fetch(context, false);
        assertTrue(TestStore.until(() -> RemoteConfig.pageLimit == 45));
        assertEquals("45", MusicDatabase.getInstance(context).getEqParams().get("26"));
        assertFalse(RemoteConfig.regionFlag);
        assertEquals("", lastTry());
    }

    @Test
    public void aFailedFetchKeepsTheSwitchesAndNotesTheTry() throws Exception {
        // Lets any answers still pending from earlier work arrive before the fetch starts.
        TestStore.settle();
        // The note starts empty, so any non-empty value afterwards means this failed fetch
        // recorded its try.
        MusicDatabase.getInstance(context).saveSetting(MusicDatabase.SettingKey.EqOnlineParameterLastTry, "");
        RemoteConfig.fetch(context, false);
        assertTrue(TestStore.until(() -> !lastTry().isEmpty()));
        // The failed fetch left pageLimit at the value saved in setUp.
        assertEquals(pageLimit, RemoteConfig.pageLimit);
    }
}
