/*
 * Runs SmallScreenPlayerFragment inside a plain FragmentActivity on top of ServiceHost, which
 * hosts the playback service over songs in a temporary Music folder. playing() starts the service
 * and plays from a position. showMiniPlayer() adds the fragment with commitNow and pumps the host,
 * and title() pumps again before each read, so waitFor loops see new state. tearDown pauses and
 * stops the activity when one was built, then destroys the host and calls
 * ServiceHost.resetStatics() so the next test starts afresh.
 */
package app.fullplayer.ui;

import static com.lorverix.musicplayer.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The mini player, added to its host's container as the app's screens add it, over the playing
 * service: it shows the song, its button plays and pauses, a tap opens the full player.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreenPlayerFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceHost host;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private SmallScreenPlayerFragment mini;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(tmp.newFolder("Music"));
    }

    @After
    public void tearDown() throws Exception {
        // The controller is null if the test ended before showMiniPlayer ran.
        if (controller != null) controller.pause().stop();
        host.destroy();
        ServiceHost.resetStatics();
    }

    private void showMiniPlayer() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        mini = new SmallScreenPlayerFragment();
        // commitNow attaches the fragment at once, so getView() is usable right after.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mini).commitNow();
        // Pumping lets the host deliver its pending state to the newly attached fragment.
        host.pump();
    }

    private String title() {
        host.pump();
        return String.valueOf(((TextView) mini.getView().findViewById(R.id.small_screen_player_titulo)).getText());
    }

    private void playing(int position) {
        host.start();
        // Positions index the host's songs from 0: 0 plays "Alpha", 1 plays "Bravo", and the song
        // after Bravo is "Charlie".
        host.playFrom(position);
    }

    @Test
    public void showsTheSongPlayingAndFollowsIt() {
        playing(1);
        showMiniPlayer();
        waitFor(() -> "Bravo".equals(title()), "Bravo in the mini player");
        assertEquals("ArtB", String.valueOf(((TextView) mini.getView().findViewById(R.id.small_screen_player_artist)).getText()));
        // Skips from Bravo; the mini player must follow to Charlie.
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        waitFor(() -> "Charlie".equals(title()), "Charlie in the mini player");
    }

    @Test
    public void buttonPausesAndPlays() {
        playing(0);
        showMiniPlayer();
        waitFor(() -> "Alpha".equals(title()), "Alpha in the mini player");
        mini.getView().findViewById(R.id.small_screen_player_btn_play_pause).performClick();
        // First the engine must pause, then the state reported to clients under
        // "PlaybackObj_StateCompatInt" must show it, so the second click finds a paused player.
        waitFor(() -> host.engine().getPlaybackState() == PlaybackStateCompat.STATE_PAUSED, "paused");
        waitFor(() -> {
            host.pump();
            return host.current().getInt("PlaybackObj_StateCompatInt") == PlaybackStateCompat.STATE_PAUSED;
        }, "the pause told");
        mini.getView().findViewById(R.id.small_screen_player_btn_play_pause).performClick();
        // Pumping delivers the play command before the wait on the engine.
        host.pump();
        waitFor(() -> host.engine().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING, "playing again");
    }

    @Test
    public void tapOpensTheFullPlayer() {
        playing(0);
        showMiniPlayer();
        waitFor(() -> "Alpha".equals(title()), "Alpha in the mini player");
        mini.getView().findViewById(R.id.small_screen_player_cardview).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void withNothingLoadedItAsksToChooseASong() {
        showMiniPlayer();
        // No song was ever played, so the button must show the choose-a-song toast and open
        // nothing.
        mini.getView().findViewById(R.id.small_screen_player_btn_play_pause).performClick();
        assertEquals(activity.getString(R.string.choice_music), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
