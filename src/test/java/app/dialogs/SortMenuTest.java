/*
 * Opens the sort popup on a plain view and calls its item listener directly. It then reads back
 * the MusicDatabase settings and what AppUtils.getSortColumn returns for a list number. The number
 * given to SortMenu chooses which setting is read and written; lists 0, 1, 2 and 20 are used here.
 * The entry in force is the one that carries an icon. Each choice runs the callback, which counts
 * into changed.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;


/** The sort button of the lists (Main's tabs, the song lists of an album/artist/folder/genre). */
@RunWith(RobolectricTestRunner.class)
public class SortMenuTest {
    private AppCompatActivity activity;
    private View button;
    private MusicDatabase db;
    private int changed;

    @Before
    public void setUp() throws Exception {
        FreshDatabase.forget();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        button = new View(activity);
        // The button is made the activity's content so the popup has an anchor inside a window.
        activity.setContentView(button);
        db = MusicDatabase.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /** Opens the menu as Main does and returns it. */
    private PopupMenu open(int list) {
        // Each SortMenu shows a new popup, so the latest one is this one; opening again after a
        // choice shows the marks as read from the saved settings.
        new SortMenu(button, activity, list, () -> changed++);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu popup, int item) {
        // Calls the listener the popup was given with the item found by id, as a tap on that entry
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void choiceIsSavedForItsListMarkedAndReadBackByTheQuery() {
        Menu menu = open(1).getMenu();
        // nothing saved yet: the songs list sorts by file name
        assertNotNull(menu.findItem(R.id.menu_options_order_nome_arquivo).getIcon());
        // With no saved choice, list 1 sorts by DISPLAY_NAME.
        assertEquals(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.getSortColumn(db, 1));

        choose(open(1), R.id.menu_options_order_artista);
        assertEquals(1, changed);
        assertEquals(MediaStore.Audio.Media.ARTIST, AppUtils.getSortColumn(db, 1));
        menu = open(1).getMenu();
        assertNotNull(menu.findItem(R.id.menu_options_order_artista).getIcon());
        assertNull(menu.findItem(R.id.menu_options_order_nome_arquivo).getIcon());
        // another list keeps its own choice
        assertEquals(MediaStore.Audio.Media.DISPLAY_NAME, AppUtils.getSortColumn(db, 20));
        // List 20's menu does not mark artist either, so the mark follows the list's own setting.
        assertNull(open(20).getMenu().findItem(R.id.menu_options_order_artista).getIcon());
    }

    @Test
    public void reverseTogglesEachTime() {
        PopupMenu popup = open(2);
        // No icon means reverse starts off.
        assertNull(popup.getMenu().findItem(R.id.menu_options_order_inverso).getIcon());
        choose(popup, R.id.menu_options_order_inverso);
        assertEquals("true", db.getSetting(MusicDatabase.SettingKey.InverseForAlbun));
        // Reverse is stored per list as the strings "true"/"false": list 2 writes InverseForAlbun
        // and leaves InverseForMusics unset (null).
        assertNull(db.getSetting(MusicDatabase.SettingKey.InverseForMusics));

        popup = open(2);
        assertNotNull(popup.getMenu().findItem(R.id.menu_options_order_inverso).getIcon());
        choose(popup, R.id.menu_options_order_inverso);
        assertEquals("false", db.getSetting(MusicDatabase.SettingKey.InverseForAlbun));
        // Each of the two choices ran the callback once.
        assertEquals(2, changed);
    }

    @Test
    public void recentsOffersOnlyItsOwnOrders() {
        Menu menu = open(0).getMenu();
        // List 0 hides reverse, shows the recents-type entry and marks menu_options_order_recents
        // by default.
        assertEquals(false, menu.findItem(R.id.menu_options_order_inverso).isVisible());
        assertEquals(true, menu.findItem(R.id.menu_options_order_recents_tipos).isVisible());
        assertNotNull(menu.findItem(R.id.menu_options_order_recents).getIcon());
        choose(open(0), R.id.menu_options_order_recents_tipos);
        // The setting holds the enum constant's name.
        assertEquals(AppUtils.SortField.TiposRecentes.name(), db.getSetting(MusicDatabase.SettingKey.OrderForRecents));
    }
}
