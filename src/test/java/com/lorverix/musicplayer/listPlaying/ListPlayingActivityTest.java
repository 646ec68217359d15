/*
 * Drives the playing-list screen against a playing service run by ServiceHost. setUp starts the
 * host on a three-song queue, plays from the first song, builds the screen and waits until all
 * three rows are drawn. Each test then acts on one row, by a tap, its drag handle or its options
 * menu, and pumps the host. It then checks the host's queue, current title and playback state.
 * rows() is the only helper that lays the window out, so row(i) finds view holders only after
 * rows() has run, which setUp ensures.
 */
package com.lorverix.musicplayer.listPlaying;

import static com.lorverix.musicplayer.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.service.ServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import app.playlist.PlayingListAdapter;

/**
 * The playing-list screen over a playing service: it lists the queue; a tap plays a row, a drag
 * reorders the queue and "remove" takes a song out of it, each told to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPlayingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceHost host;
    private ActivityController<ListPlayingActivity> controller;
    private ListPlayingActivity screen;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(tmp.newFolder("Music"));
        host.start();
        // Song 0 is Alpha, so every test starts with Alpha current and playing; the drag and
        // remove tests rely on that.
        host.playFrom(0);
        // Set before the activity is built, so the screen reads false from its first start.
        app.dialogs.AppUtils.flagTwo = false;
        controller = Robolectric.buildActivity(ListPlayingActivity.class).setup();
        screen = controller.get();
        // The message carries the rows seen at the last poll, so a timeout reports what was drawn.
        waitFor(() -> rows().size() == 3, "the three rows, shown " + rows());
    }

    @After
    public void tearDown() throws Exception {
        // The screen is paused and stopped before the host is destroyed, and ServiceHost's static
        // state is reset only after the host is gone.
        controller.pause().stop();
        host.destroy();
        ServiceHost.resetStatics();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
    }

    /** The song titles the list shows, after a layout pass. */
    private List<String> rows() {
        // Pumped before each layout pass, so every poll that waitFor makes through rows() also
        // pumps the host.
        host.pump();
        DisplayMetrics m = screen.getResources().getDisplayMetrics();
        View root = screen.getWindow().getDecorView();
        // A full measure and layout at the display size makes the RecyclerView bind and attach
        // rows for the current data; without it the child count could still reflect an earlier
        // pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, m.widthPixels, m.heightPixels);
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        // A list not yet inflated gives an empty result instead of throwing, so waitFor keeps
        // polling.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.fragment_tab_musicas_nome_musica);
            // Rows whose title view is missing or not visible are skipped.
            if (title != null && title.getVisibility() == View.VISIBLE) titles.add(String.valueOf(title.getText()));
        }
        return titles;
    }

    private View row(int i) {
        // Holders exist only for rows laid out by an earlier rows() call; for any other row this
        // returns null and the call throws.
        return list().findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void listsTheQueueWithItsCount() {
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), rows());
        String title = String.valueOf(((TextView) screen.findViewById(R.id.activity_list_playing_toolbar_title)).getText());
        // "(3 " matches the queue size in the toolbar title without tying the test to the words
        // after the number.
        assertTrue(title, title.contains("(3 "));
    }

    @Test
    public void tappingARowPlaysIt() {
        row(2).performClick();
        // Title and state are polled together, since the service changes song and starts playback
        // asynchronously.
        waitFor(() -> "Charlie".equals(host.title()) && host.engine().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING, "Charlie playing");
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // One event at point (1,1), with down time equal to event time and no meta state; both the
        // down and the up of the drag come from here.
        return MotionEvent.obtain(now, now, action, 1, 1, 0);
    }

    @Test
    public void draggingARowReordersTheQueue() {
        // the finger goes down on Alpha's handle, the row passes Bravo (ItemTouchHelper's move), the
        // finger is lifted
        row(0).findViewById(R.id.fragment_tab_musicas_img_reorder_icon).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ((PlayingListAdapter) list().getAdapter()).canFit(0, 1);
        // Lifting the finger ends the drag; the queue is read only after this and a pump.
        list().dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        host.pump();
        // Alpha and Bravo trade places and Charlie stays third: ids[1], ids[0], ids[2].
        assertEquals(List.of(host.ids.get(1), host.ids.get(0), host.ids.get(2)), host.queue());
        // Moving the playing song keeps it current and playing.
        assertEquals("Alpha", host.title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, host.engine().getPlaybackState());
    }

    @Test
    public void removingASongTakesItOutOfTheQueue() {
        row(1).findViewById(R.id.fragment_tab_musicas_options_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu's listener is called directly with the delete item, as a tap on that item would
        // call it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_options_delete_item_playlist));
        host.pump();
        assertEquals(List.of(host.ids.get(0), host.ids.get(2)), host.queue());
        assertEquals(List.of("Alpha", "Charlie"), rows());
        // Removing a song that is not playing leaves Alpha current.
        assertEquals("Alpha", host.title());
    }
}
