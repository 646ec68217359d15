/*
 * Runs the three home-screen widgets against a playback service hosted by ServiceHost over a
 * temporary music folder, using Robolectric's ShadowAppWidgetManager to create widgets and expose
 * their rendered views. setUp grants audio read permission, starts the service and plays from the
 * first song. Tests then read widget text or click widget views, and use waitFor until the service
 * or the views catch up. The configure-screen tests start each configure activity with a widget id
 * and check the result it sets; in the paid case, premium is first bought through TestStore and
 * BillingManager.
 */
package com.lorverix.musicplayer.widget;

import static com.lorverix.musicplayer.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.lorverix.global.database.MusicDatabase;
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
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.BillingManager;
import app.billing.TestStore;

/**
 * The three home-screen widgets over a running service: they show the song playing and their
 * buttons command the service; and their two configure screens, the premium one gated.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceHost host;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost(tmp.newFolder("Music"));
        // The permission is granted before the service starts, so it is already in place for the
        // service's first actions.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        host.start();
        // Every test begins with the first song playing, shown in the checks below as Alpha by
        // ArtA.
        host.playFrom(0);
    }

    @After
    public void tearDown() throws Exception {
        host.destroy();
        TestStore.close();
        ServiceHost.resetStatics();
    }

    private String text(int widgetId, int id) {
        // Pumping first lets each read see updates queued since the last one. Because text() runs
        // inside waitFor conditions, every retry pumps again.
        host.pump();
        // String.valueOf turns a null text into "null" rather than throwing, so the equals checks
        // just fail and waitFor tries again.
        return String.valueOf(((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText());
    }

    @Test
    public void eachWidgetShowsTheSongPlaying() {
        int free = widgets.createWidget(WidgetFree.class, R.layout.widget_layout_free);
        int small = widgets.createWidget(WidgetPremiumSmall.class, R.layout.widget_layout_small);
        int large = widgets.createWidget(WidgetPremiumLarge.class, R.layout.widget_layout_large);
        // The artist is read only after the title shows Alpha, by which point the widget holds
        // that song.
        waitFor(() -> "Alpha".equals(text(free, R.id.widget_layout_free_titulo_musica)), "free widget title");
        assertEquals("ArtA", text(free, R.id.widget_layout_free_artista_musica));
        waitFor(() -> "Alpha".equals(text(small, R.id.widget_layout_small_titulo_musica)), "small widget title");
        waitFor(() -> "Alpha".equals(text(large, R.id.widget_layout_large_titulo_musica)), "large widget title");

        // The skip command is sent with no extra data, and the free widget must then switch to the
        // second song, Bravo.
        host.send(IntentAction.Entrada_BroadComandSkipToNext, null);
        waitFor(() -> "Bravo".equals(text(free, R.id.widget_layout_free_titulo_musica)), "free widget follows the song");
    }

    private void click(int widgetId, int id) {
        View button = widgets.getViewFor(widgetId).findViewById(id);
        // performClick returns true only when a click listener ran, so a widget view with no click
        // handler fails here.
        assertTrue(button.performClick());
        // Handles the command the click sent before the caller's next check.
        host.pump();
    }

    @Test
    public void freeWidgetButtonsCommandTheService() {
        int free = widgets.createWidget(WidgetFree.class, R.layout.widget_layout_free);
        host.pump();
        click(free, R.id.widget_layout_free_btn_proximo);
        waitFor(() -> "Bravo".equals(host.title()), "next from the widget");
        click(free, R.id.widget_layout_free_btn_play_pause);
        waitFor(() -> host.engine().getPlaybackState() == PlaybackStateCompat.STATE_PAUSED, "paused from the widget");
    }

    @Test
    public void tappingTheSongOpensTheFullPlayer() {
        int free = widgets.createWidget(WidgetFree.class, R.layout.widget_layout_free);
        waitFor(() -> "Alpha".equals(text(free, R.id.widget_layout_free_titulo_musica)), "free widget title");
        widgets.getViewFor(free).findViewById(R.id.widget_layout_free_titulo_musica).performClick();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), opened.getComponent().getClassName());
        // The tap must set iscallfromNotification to true. Because the default passed here is
        // false, a missing extra fails the check.
        assertTrue(opened.getBooleanExtra("iscallfromNotification", false));
    }

    @Test
    public void premiumWidgetButtonsCommandTheService() {
        int small = widgets.createWidget(WidgetPremiumSmall.class, R.layout.widget_layout_small);
        int large = widgets.createWidget(WidgetPremiumLarge.class, R.layout.widget_layout_large);
        host.pump();
        click(small, R.id.widget_layout_small_btn_proximo);
        waitFor(() -> "Bravo".equals(host.title()), "next from the small widget");
        click(large, R.id.widget_layout_large_btn_play_pause);
        waitFor(() -> host.engine().getPlaybackState() == PlaybackStateCompat.STATE_PAUSED, "paused from the large widget");
    }

    @Test
    public void heartMarksTheSongFavourite() {
        int free = widgets.createWidget(WidgetFree.class, R.layout.widget_layout_free);
        waitFor(() -> "Alpha".equals(text(free, R.id.widget_layout_free_titulo_musica)), "free widget title");
        click(free, R.id.widget_layout_free_btn_favorites);
        // host.ids.get(0) is the id of the first song, the one playing when the heart was clicked.
        assertTrue(MusicDatabase.getInstance(host.app).isFavorite(host.ids.get(0), false));
    }

    private Intent configure(Class<? extends Activity> screen) {
        // The configure screens must echo this widget id, 7, back in their result intent.
        return new Intent(host.app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
    }

    @Test
    public void freeConfigureScreenAcceptsTheWidget() {
        Activity screen = Robolectric.buildActivity(WidgetConfigureForFree.class, configure(WidgetConfigureForFree.class)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void premiumConfigureScreenUnpaidShowsTheOffer() {
        Activity screen = Robolectric.buildActivity(WidgetConfigureForPremium.class, configure(WidgetConfigureForPremium.class)).setup().get();
        // Idles so the work the screen started has run before the result, the toast and the offer
        // dialog are checked.
        ServiceHost.idle();
        // Unpaid, the screen leaves RESULT_CANCELED, so the widget is not placed, and shows the
        // premium offer in a dialog instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(host.app.getString(R.string.msg_widget_premium), ShadowToast.getTextOfLatestToast());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        assertTrue(offer.isShowing());
    }

    @Test
    public void premiumConfigureScreenPaidAcceptsTheWidget() throws Exception {
        TestStore.open();
        TestStore.buy(TestStore.PREMIUM);
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // BillingManager runs on a throwaway activity. TestStore.until then waits until
        // hasPreset(any, 1) holds, so the purchase is recorded before the configure screen is
        // built.
        new BillingManager(any, false).checkPurchaseAndQuery(any, 1);
        assertTrue(TestStore.until(() -> BillingManager.hasPreset(any, 1)));
        Activity screen = Robolectric.buildActivity(WidgetConfigureForPremium.class, configure(WidgetConfigureForPremium.class)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
