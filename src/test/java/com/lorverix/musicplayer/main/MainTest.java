/*
 * Drives the main screen through Robolectric over a library of two generated songs. setUp installs
 * them and sets both scan timestamps to now, so opening the screen starts no scan of its own.
 * open() marks the skin choice as made, builds Main and waits for its tab adapter. drawer() fires
 * a navigation entry and returns the screen it started, and songsShown() reads the titles the
 * songs tab draws. Tests that need a scan first write a third file to external storage and wait
 * for the library to pick it up. Settings written through db are the ones the screen reads, and
 * tearDown resets the remote flag and drops the database.
 */
package com.lorverix.musicplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.Lists.waitFor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.ads.SelfAds_License;
import com.lorverix.musicplayer.equalizer.EqualizerActivity;
import com.lorverix.musicplayer.preferences.PrefActivity;
import com.lorverix.musicplayer.premium.PremiumScreenActivity;
import com.lorverix.musicplayer.search.SearchActivity;
import com.lorverix.musicplayer.skinManagerNew.NewSkinManagerActivity;
import com.lorverix.musicplayer.tabMusicas.tabMusicasAsActivity;
import com.lorverix.musicplayer.tabNewFiles.tabNewFilesAsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.billing.RemoteConfig;
import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;
import mediascan.MediaLibraryScanner;
import tabs.TabPagerAdapter;

/** The main screen: its tabs, toolbar buttons and drawer, as a user reaches them after the start. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MusicDatabase db;
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void setUp() throws Exception {
        File dir = tmp.newFolder("Music");
        // b.wav is written before a.wav, yet the songs tab lists Morning Tone first, so the order
        // checked later is not the order the files were created in.
        MakeAudio.write(new File(dir, "b.wav"), "Second Wave", "The Sines", "First Light", "Ambient", 2, 2);
        MakeAudio.write(new File(dir, "a.wav"), "Morning Tone", "The Sines", "First Light", "Ambient", 1, 1);
        // Makes the two files known to the media store before any screen opens.
        HostMedia.install(dir);
        db = MusicDatabase.getInstance(RuntimeEnvironment.getApplication());
        // False leaves the promo button hidden, as promoButtonHiddenWhenTheRemoteSwitchIsOff
        // checks; the licence test sets it to true before opening.
        RemoteConfig.secondaryFlag = false;
        // scanned just now: no silent scan at start
        db.saveSetting(MusicDatabase.SettingKey.UpdateScan, String.valueOf(System.currentTimeMillis()));
        db.saveSetting(MusicDatabase.SettingKey.CompleteScan, String.valueOf(System.currentTimeMillis()));
    }

    @After
    public void tearDown() throws Exception {
        // Reset here too, since the licence test leaves it true.
        RemoteConfig.secondaryFlag = false;
        db.close();
        FreshDatabase.drop();
    }

    /**
     * Depth first in child order: a view's own text comes before its children's, so list rows come
     * out in the order of the list's children.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    private void open() {
        // Without this, Main sends the user to the skin choice and finishes, as
        // firstRunGoesToTheSkinChoice shows.
        db.saveSetting(MusicDatabase.SettingKey.SkinMFirstAccess, "true");
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // The pager gets its adapter after setup, so callers wait for it before reading tabs.
        waitFor(() -> main.viewPager != null && main.viewPager.getAdapter() != null);
    }

    private Intent drawer(int id) {
        NavigationView nav = main.findViewById(R.id.activity_main_layout_principal_drawer_view);
        // Runs the entry's action as a tap would, with no flags.
        nav.getMenu().performIdentifierAction(id, 0);
        // Runs the work the entry posted to the main looper before the started screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the entry started no screen, as for favourites on an empty list or support
        // without a mail app.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Only these titles are collected, so any other text inside the songs tab does not enter the
     * result.
     */
    private static final List<String> SONGS = List.of("Morning Tone", "Second Wave", "Low Hum");

    /** The test songs (n of them) in the order the songs tab lists them. */
    private List<String> songsShown(int n) {
        // Index 1 is the songs tab in the adapter order checked by
        // sevenTabsInTheOrderTheAdapterMapsThem.
        main.viewPager.setCurrentItem(1);
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            titles.clear();
            // The fragment is fetched again on each poll, since a sort or a rescan rebuilds the
            // tab and a list read from an older fragment would not change.
            Fragment songs = ((TabPagerAdapter) main.viewPager.getAdapter()).getSongsTab(main, false, false);
            RecyclerView list = songs == null ? null : Lists.findRecycler(songs.getView());
            if (list == null) return false;
            // Measured and laid out at 1080 by 1920 pixels on each poll, so the RecyclerView binds
            // rows for the songs in that area.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (String t : texts(list)) if (SONGS.contains(t)) titles.add(t);
            // The list is cleared at the start of each poll, so a failed round leaves nothing
            // behind; exactly n titles end the wait.
            return titles.size() == n;
        });
        return titles;
    }

    @Test
    public void firstRunGoesToTheSkinChoice() {
        // Built without open(), so SkinMFirstAccess is still unset.
        Main first = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(NewSkinManagerActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        // Main writes the flag itself before it leaves for the skin screen.
        assertEquals("true", db.getSetting(MusicDatabase.SettingKey.SkinMFirstAccess));
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /** Opens Main with the last scans this many days ago; a new file waits on the storage. */
    private void openAfter(int daysSinceUpdate, int daysSinceComplete) throws Exception {
        long now = System.currentTimeMillis();
        // daysSinceUpdate is an int and DAY a long, so the product is computed as a long; for
        // example, 8 days gives 691,200,000 ms.
        db.saveSetting(MusicDatabase.SettingKey.UpdateScan, String.valueOf(now - daysSinceUpdate * DAY));
        db.saveSetting(MusicDatabase.SettingKey.CompleteScan, String.valueOf(now - daysSinceComplete * DAY));
        // Written to external storage after the install, so only a scan run at start can put it in
        // the media store.
        MakeAudio.write(new File(Environment.getExternalStorageDirectory(), "Music/c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        open();
        // Done once the update stamp is newer than one day ago and no scan is running;
        // openAfter(2, x) sets that stamp two days back, so only a new scan can pass this check.
        waitFor(() -> Long.parseLong(db.getSetting(MusicDatabase.SettingKey.UpdateScan)) > now - DAY && !MediaLibraryScanner.isScanning);
        try (Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Low Hum"}, null)) {
            assertEquals(1, c.getCount()); // found by the silent scan
        }
    }

    @Test
    public void aWeekAfterTheLastFullScanTheStartRebuildsSilently() throws Exception {
        openAfter(2, 8);
        // With 2 and 8 days, the complete stamp is renewed to within the last day, so the start
        // also ran the full rebuild.
        assertTrue(Long.parseLong(db.getSetting(MusicDatabase.SettingKey.CompleteScan)) > System.currentTimeMillis() - DAY);
    }

    @Test
    public void aDayAfterTheLastScanTheStartOnlyUpdates() throws Exception {
        openAfter(2, 3);
        // With 2 and 3 days, the complete stamp stays three days old, earlier than now minus two
        // days, so only the update ran.
        assertTrue(Long.parseLong(db.getSetting(MusicDatabase.SettingKey.CompleteScan)) < System.currentTimeMillis() - 2 * DAY);
    }

    @Test
    public void sevenTabsInTheOrderTheAdapterMapsThem() {
        open();
        ViewPager pager = main.viewPager;
        assertEquals(7, pager.getAdapter().getCount());
        int[] names = {R.string.tabRecentsName, R.string.tabMusicasName, R.string.tabAlbunsName, R.string.tabArtistasName,
                R.string.tabPastasName, R.string.tabGenerosName, R.string.tabPlaylistName};
        // Page i must carry the title of names[i], which pins the place of each tab.
        for (int i = 0; i < 7; i++) assertEquals(main.getString(names[i]), pager.getAdapter().getPageTitle(i));
        // Opening with SkinMFirstAccess set leaves Main running.
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchButtonOpensTheSearchScreen() {
        open();
        main.findViewById(R.id.activity_main_layout_restante_toolbar_btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortReversedRebuildsTheSongsTab() {
        open();
        // The default order, before the sort is changed.
        assertEquals(List.of("Morning Tone", "Second Wave"), songsShown(2));
        main.findViewById(R.id.activity_main_layout_restante_toolbar_btn_ordenar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The sort popup offers the order-by-title entry.
        assertTrue(popup.getMenu().findItem(R.id.menu_options_order_titulo).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_order_inverso));
        // The choice is stored as a setting, and the rebuilt tab then lists the two songs the
        // other way round.
        assertEquals("true", db.getSetting(MusicDatabase.SettingKey.InverseForMusics));
        assertEquals(List.of("Second Wave", "Morning Tone"), songsShown(2));
    }

    @Test
    public void optionsPopupOffersRescanAndSleepTimer() {
        open();
        main.findViewById(R.id.activity_main_layout_restante_toolbar_btn_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.menu_options_main_scan).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_options_main_temporizador));
        // The timer dialog shows only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void promoButtonOpensTheLicenceScreenWhileUnpaid() {
        // Set before the screen opens.
        RemoteConfig.secondaryFlag = true;
        open();
        View promo = main.findViewById(R.id.activity_main_layout_restante_toolbar_btn_promo);
        assertEquals(View.VISIBLE, promo.getVisibility());
        promo.performClick();
        Intent licence = shadowOf(main).getNextStartedActivity();
        assertEquals(SelfAds_License.class.getName(), licence.getComponent().getClassName());
        // Both flags are true on the first tap.
        assertTrue(licence.getBooleanExtra("CALL_F_MAIN", false));
        assertTrue(licence.getBooleanExtra("SHOW_B_NEW", false)); // first visit: the badge
        // once visited, the badge is off on the next resume; the billing stand-in finds no purchase: still shown
        controller.pause().resume();
        // The looper is idled between the two pause and resume cycles, so work posted by the first
        // resume finishes before the second one.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertEquals(View.VISIBLE, promo.getVisibility());
        promo.performClick();
        // The default of true means only an explicit false extra passes this check.
        assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra("SHOW_B_NEW", true));
    }

    @Test
    public void promoButtonHiddenWhenTheRemoteSwitchIsOff() {
        open();
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_layout_restante_toolbar_btn_promo).getVisibility());
    }

    @Test
    public void drawerFavouritesNeedSongsThenOpenTheList() {
        open();
        // An empty favourites list starts nothing and shows a toast instead.
        assertNull(drawer(R.id.nav_favoritos));
        assertEquals(main.getString(R.string.msg_no_musics_in_playlist), ShadowToast.getTextOfLatestToast());
        // Adds track id "1" to playlist "-10", the id the favourites entry then passes to the list
        // screen.
        db.addTracksToPlaylist("-10", new ArrayList<>(List.of("1")));
        Intent list = drawer(R.id.nav_favoritos);
        assertEquals(tabMusicasAsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("-10", list.getStringExtra(tabMusicasAsActivity.ExtraKey.idPlaylist.name()));
        // the list's subtitle, as the Playlists tab gives it
        TextView subtitle = Lists.start(tabMusicasAsActivity.class, list).findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_titulo_secundario);
        // One track gives "1 songs"; the word is not made singular.
        assertEquals("1 songs", subtitle.getText().toString());
    }

    @Test
    public void drawerOpensEachScreen() {
        open();
        assertEquals(tabNewFilesAsActivity.class.getName(), drawer(R.id.nav_news).getComponent().getClassName());
        assertEquals(EqualizerActivity.class.getName(), drawer(R.id.nav_equalizer).getComponent().getClassName());
        assertEquals(PremiumScreenActivity.class.getName(), drawer(R.id.nav_premium).getComponent().getClassName());
        Intent share = drawer(R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the actual share intent under EXTRA_INTENT.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the app's own package name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));
        // The cache entry starts no screen; its toast is its only visible result.
        drawer(R.id.nav_cache);
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_countDown);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PrefActivity.class.getName(), drawer(R.id.nav_preferences).getComponent().getClassName());
        // Checked once, at the end, so this shows Main is finishing after the preferences entry
        // but not which entry closed it.
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerSkinsOpensTheSkinScreenAndClosesMain() {
        open();
        assertEquals(NewSkinManagerActivity.class.getName(), drawer(R.id.nav_skin).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerSupportWritesAMailOnlyWhenAMailAppExists() {
        open();
        // With no app that handles a mailto SENDTO, the entry starts nothing.
        assertNull(drawer(R.id.nav_support));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "mail.app";
        info.activityInfo.name = "mail.app.Compose";
        // Registers one activity for ACTION_SENDTO on "mailto:", so the support entry now finds a
        // mail app.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), info);
        Intent mail = drawer(R.id.nav_support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("V. ")); // unpaid
    }

    @Test
    public void drawerRescanIndexesANewFileAndRebuildsTheTabs() throws Exception {
        open();
        MakeAudio.write(new File(Environment.getExternalStorageDirectory(), "Music/c.wav"), "Low Hum", "Square Root", "Basement", "Electronic", 1, 1);
        // Kept so the rebuild can be detected: the rescan replaces the pager's adapter.
        Object before = main.viewPager.getAdapter();
        drawer(R.id.nav_rescan);
        // The wait is on the adapter being replaced; the scan flag and the progress bar are
        // checked only after that.
        waitFor(() -> main.viewPager.getAdapter() != before);
        // The new song comes last, after the two installed in setUp.
        assertEquals(List.of("Morning Tone", "Second Wave", "Low Hum"), songsShown(3)); // the new tabs list it
        Cursor c = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.TITLE + " = ?", new String[]{"Low Hum"}, null);
        // The scan added exactly one media-store row with the new title.
        assertEquals(1, c.getCount());
        c.close();
        assertFalse(MediaLibraryScanner.isScanning);
        // The scan progress bar is gone once the scan has ended.
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_layout_principal_progressBar_scan).getVisibility());
    }
}
