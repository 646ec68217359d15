package app.ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import app.billing.BillingManager;
import app.billing.TestStore;

import com.google.android.gms.ads.AdView;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.main.Main;

import host.HostMedia;
import host.MakeAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** The banner under the main screen's list, as Main asks for it on resume. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicDatabase db;

    @Before
    public void setUp() throws Exception {
        TestStore.open();
        File dir = tmp.newFolder("Music");
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        HostMedia.install(dir);
        db = MusicDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveSetting(MusicDatabase.SettingKey.UpdateScan, String.valueOf(System.currentTimeMillis()));
        db.saveSetting(MusicDatabase.SettingKey.CompleteScan, String.valueOf(System.currentTimeMillis()));
        // something was played before: the banner's turn
        db.saveSetting(MusicDatabase.SettingKey.LastIDPlayed, "1");
    }

    @After
    public void tearDown() throws Exception {
        TestStore.close();
        db.close();
        Field instance = MusicDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static View banner(Main main) {
        return ((RelativeLayout) main.findViewById(R.id.activity_main_layout_principal_container_principal)).findViewWithTag("adview_adview");
    }

    @Test
    public void unpaidABannerIsAskedForAndItsSpaceFoldsWhenNoneComes() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View banner = banner(main);
        assertTrue(banner instanceof AdView);
        View spacer = main.findViewById(R.id.activity_main_layout_principal_adView_Rodape_Espaco);
        assertTrue(TestStore.until(() -> spacer.getLayoutParams().height == 0));
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void premiumOwnedGetsNoBanner() throws Exception {
        TestStore.buy(TestStore.PREMIUM);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's resume restores the purchase from Play; the next resume has it
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(main, 1)));
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(banner(again));
    }
}
