/*
 * Drives ImageSearchDialog inside a FullScreenPlayerActivity against a local ImageSearchServer
 * that serves a temporary folder of one-colour PNGs. searchSwitch writes remote switch index 3
 * into the database and rebuilds RemoteConfig, so the dialog queries this server. Background work
 * ends on the paused main looper, so tests use await to poll until a result slot is visible, a
 * toast appears or the progress dialog closes. A picked image is saved to a file, and its path
 * goes to the callback, which records it in picked. tearDown stops the server and the activity and
 * resets shared static and database state.
 */
package app.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorverix.global.database.AZ_DBManager;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.lorverix.musicplayer.service.PlaybackCommand;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.billing.RemoteConfig;
import app.dialogs.FreshDatabase;
import host.ImageSearchServer;

/**
 * The online cover search, against the image search stand-in (stubs/host) over a folder of
 * images on 127.0.0.1; the app is pointed at it through its remote switches (search source, reversed address prefix, CSS
 * selector, attribute, WebView mode, wait).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageSearchDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every PNG written by png() goes into this folder, which is the one the server searches.
     */
    private File folder;
    private ImageSearchServer server;
    /**
     * This holds the server's address. One test points it at another server before calling
     * searchSwitch.
     */
    private String base;
    private ActivityController<FullScreenPlayerActivity> controller;
    private FullScreenPlayerActivity activity;
    /**
     * This records the paths passed to the dialog's pick callback, in the order they arrive.
     */
    private final List<String> picked = new ArrayList<>();

    /** An image of one colour in the search's folder, under the given name. */
    private byte[] png(String name, Color color) throws Exception {
        // Each image is 40 by 40 pixels of one colour, so differently coloured images produce
        // different bytes.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        Files.write(new File(folder, name).toPath(), out.toByteArray());
        // The bytes returned are the same bytes written to the file, so a test can compare a saved
        // copy with them byte for byte.
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("images");
        server = new ImageSearchServer(0, folder);
        // The address is built from whatever port server.port() reports, not from a fixed port.
        base = "http://127.0.0.1:" + server.port();
        // setup() takes the activity through create, start and resume. The idle call then runs the
        // work it posted.
        controller = Robolectric.buildActivity(FullScreenPlayerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        controller.pause().stop();
        // adSelectors is a static field, so it would otherwise keep its value into the next test.
        RemoteConfig.adSelectors = "";
        FreshDatabase.forget();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper, without waiting for future
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, so search threads get real time to finish. That
        // allows roughly 200 rounds of 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            idle();
        }
        // One more idle runs anything posted during the last check. On timeout await simply
        // returns, and the caller's assertions then fail.
        idle();
    }

    /**
     * The remote switch of the search (index 3), stored as the app stores fetched switches. The
     * address prefix is kept reversed, as the app expects.
     */
    private void searchSwitch(String source, String path, String mode, String wait) {
        String prefix = new StringBuilder(base + path + "?q=").reverse().toString();
        AZ_DBManager.EqP p = new AZ_DBManager.EqP();
        p.setParam_Index("3");
        // The fields are joined with commas in the order the class comment gives: source, prefix,
        // a fixed "g", selector img.cover, attribute src, mode and wait.
        p.setParam_Value(source + "," + prefix + ",g,img.cover,src," + mode + "," + wait);
        ArrayList<AZ_DBManager.EqP> params = new ArrayList<>();
        params.add(p);
        MusicDatabase.getInstance(activity).saveEqParams(params);
        // This runs after the save, so the RemoteConfig it builds sees the switch row just stored.
        RemoteConfig.getInstance(activity, true);
    }

    private ImageSearchDialog search(String album, String artist, String title) {
        // The dialog is shown as soon as it is built. searchDialog() finds it among the shown
        // dialogs.
        return new ImageSearchDialog(activity, album, artist, title, path -> picked.add(path));
    }

    /** The search dialog (the progress dialog shows over it). */
    private static Dialog searchDialog() {
        // The search dialog is found by its first image view, so the progress dialog shown over it
        // is skipped. It returns null when no search dialog is showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.dialog_gi_work_img1) != null) return d;
        return null;
    }

    private static boolean searching() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private static boolean shown(Dialog d, int container) {
        // This throws if the dialog has no view with that id, so only image container ids are
        // passed.
        return d.findViewById(container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void searchShowsTheFoundImagesInOrderAndSavesThePickedOne() throws Exception {
        // Three file names contain "sines" and other.png does not. The second slot holds the red
        // image, so its bytes are kept for the check below.
        byte[] red = png("sines_red.png", Color.RED);
        png("sines_white.png", Color.WHITE);
        png("tone_live_sines.png", Color.GREEN);
        png("other.png", Color.BLACK);
        searchSwitch("j", "/search", "n", "0");

        search("Live (Remastered) - Vol. 2", "The Sines", null);
        Dialog d = searchDialog();
        await(() -> shown(d, R.id.dialog_gi_work_container_img3));
        assertFalse(searching());
        // the unmatched one is not listed
        assertFalse(shown(d, R.id.dialog_gi_work_container_img4));

        d.findViewById(R.id.dialog_gi_work_img2).performClick();
        idle();
        assertEquals(1, picked.size());
        // The pick is saved under a fixed name in the app's external files folder, and that path
        // is what the callback receives.
        assertEquals(new File(activity.getExternalFilesDir(null), "_EqHDIMc1_").getPath(), picked.get(0));
        // The saved file must be an exact copy of the served PNG, not a re-encoded one.
        assertArrayEquals(red, Files.readAllBytes(new File(picked.get(0)).toPath()));
        assertFalse(d.isShowing());
    }

    @Test
    public void atMostEightImagesAreShown() throws Exception {
        // The red channel steps 0, 20, ... 180, so the ten images all differ, and every name
        // contains "sines".
        for (int i = 0; i < 10; i++) png("sines_" + i + ".png", new Color(20 * i, 0, 0));
        searchSwitch("j", "/search", "n", "0");

        search(null, "The Sines", null);
        Dialog d = searchDialog();
        await(() -> shown(d, R.id.dialog_gi_work_container_img8));
        // After the eighth slot appears, extra time and an idle give any ninth slot the chance to
        // show before the check.
        SystemClock.sleep(300);
        idle();
        assertFalse(shown(d, R.id.dialog_gi_work_container_img9));
    }

    @Test
    public void webViewModeLoadsTheSearchPageAndReadsItThroughTheHtmlBridge() throws Exception {
        png("tone.png", Color.RED);
        // Mode "w" makes the dialog load the search page in its WebView instead of fetching it.
        searchSwitch("w", "/search", "n", "0");

        ImageSearchDialog dialog = search(null, "The Sines", "Morning Tone");
        idle();
        WebView web = dialog.webView;
        String url = shadowOf(web).getLastLoadedUrl();
        // The query is artist and title joined by a space, with the null album left out. The space
        // is not encoded in the loaded URL.
        assertEquals(base + "/search?q=The Sines Morning Tone", url);
        String page;
        // java.net.URL cannot open an address that contains a space, so the space is encoded
        // before the test fetches the same page itself.
        try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // the page has loaded: its HTML is asked for through the bridge the app put in the page
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // After onPageFinished, the dialog loads a javascript: URL that calls showHTML on its
        // bridge. The shadow has no JavaScript engine, so the test makes that call itself.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HtmlViewer.showHTML("));
        Object bridge = shadowOf(web).getJavascriptInterface("HtmlViewer");
        // Reflection is used because the test cannot name the bridge's class type. The page
        // fetched above is passed in, just as the page script would pass it.
        bridge.getClass().getMethod("showHTML", String.class).invoke(bridge, page);
        Dialog d = searchDialog();
        await(() -> shown(d, R.id.dialog_gi_work_container_img1));
        // The folder holds only tone.png, so only the first slot fills.
        assertFalse(shown(d, R.id.dialog_gi_work_container_img2));
        assertFalse(searching());
    }

    @Test
    public void unreachableSearchShowsNoInternet() throws Exception {
        searchSwitch("j", "/search", "n", "0");
        // The switch still points at the server's address, so the search's connection fails.
        server.stop();
        search(null, "The Sines", null);
        // the toast comes from the search thread, the progress dialog closes after it
        await(() -> activity.getString(R.string.dialog_no_internet).equals(ShadowToast.getTextOfLatestToast()) && !searching());
        assertFalse(searching());
    }

    @Test
    public void failureWithoutMessageEndsTheSearchWithNoImageFound() throws Exception {
        // a compressed answer cut off in its header: the reader throws without a message
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/broken", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            // The response declares a body of one byte and sends just that byte under a gzip
            // encoding.
            ex.sendResponseHeaders(200, 1);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(0x1f);
            }
        });
        broken.start();
        // base must change before searchSwitch, because the reversed prefix is built from it.
        base = "http://127.0.0.1:" + broken.getAddress().getPort();
        searchSwitch("j", "/broken", "n", "0");
        search(null, "The Sines", null);
        await(() -> activity.getString(R.string.dialog_no_image).equals(ShadowToast.getTextOfLatestToast()) && !searching());
        // The test's own server is stopped here. The server field is still stopped by tearDown.
        broken.stop(0);
        assertFalse(searching());
    }

    @Test
    public void emptySearchTextAsksForText() {
        searchSwitch("j", "/search", "n", "0");
        // The folder holds no images, so this first search ends with the no-image toast before the
        // text is changed.
        search(null, "The Sines", null);
        Dialog d = searchDialog();
        await(() -> activity.getString(R.string.dialog_no_image).equals(ShadowToast.getTextOfLatestToast())); // nothing found
        ((TextView) d.findViewById(R.id.dialog_gi_work_search_text)).setText("   ");
        d.findViewById(R.id.dialog_gi_work_btn_search).performClick();
        idle();
        assertEquals(activity.getString(R.string.dialog_no_text_search), ShadowToast.getTextOfLatestToast());
        assertFalse(searching());
    }

    public static class Sink {
        /**
         * The list is copy-on-write because EventBus delivers on the posting thread, which can
         * differ from the thread reading the list.
         */
        public final List<PlaybackCommand> got = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(PlaybackCommand c) {
            got.add(c);
        }
    }

    @Test
    public void songCoverChosenFromTheSearchIsStoredForTheSongAndSentToTheService() throws Exception {
        byte[] red = png("first_light.png", Color.RED);
        searchSwitch("j", "/search", "n", "0");
        String song = "/storage/emulated/0/Music/morning.wav";
        Bundle item = new Bundle();
        item.putString(ExtraKey.IDMusic.toString(), "7");
        item.putString(ExtraKey.MediaURL.toString(), song);
        item.putString(ExtraKey.Title.toString(), "Morning Tone");
        item.putString(ExtraKey.ArtistName.toString(), "The Sines");
        item.putString(ExtraKey.NameAlbum.toString(), "First Light");
        item.putLong(ExtraKey.Duration.toString(), 3000L);
        item.putInt(ExtraKey.PlaybackObj_StateCompatInt.toString(), PlaybackStateCompat.STATE_PAUSED);
        // The bundle describes a paused current item. Posting it as the current-item reply gives
        // the player a song whose cover can be edited.
        EventBus.getDefault().post(new PlaybackCommand(IntentAction.Resposta_BroadCastCurrentItemData, item));
        idle();
        Sink sink = new Sink();
        // The sink is registered after that post, so it records only commands sent by the cover
        // edit.
        EventBus.getDefault().register(sink);
        try {
            // the cover's long press, "image", then "search online"
            ViewGroup pager = activity.findViewById(R.id.activity_full_player_paginas_capa);
            // The pager can hold several pages. Each one whose card accepts a long press gets one.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View card = pager.getChildAt(i).findViewById(R.id.activity_full_player_img_capa_cardview_image);
                if (card.isLongClickable()) card.performLongClick();
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_capa_options_edit_imagem).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_image_picker_from_download).performClick();
            idle();
            Dialog d = searchDialog();
            await(() -> shown(d, R.id.dialog_gi_work_container_img1));
            d.findViewById(R.id.dialog_gi_work_img1).performClick();
            idle();

            // A song's cover file is named from the String.hashCode() of the song's path, not from
            // the song id.
            File stored = new File(activity.getExternalFilesDir(null), "MST_HD_" + song.hashCode());
            assertArrayEquals(red, Files.readAllBytes(stored.toPath()));
            // The fixed pick file from the album search is not left behind for a song cover.
            assertFalse(new File(activity.getExternalFilesDir(null), "_EqHDIMc1_").exists());
            PlaybackCommand update = null;
            // The last metadata update wins. If none was sent, update stays null and the next line
            // throws.
            for (PlaybackCommand c : sink.got) if (c.action == IntentAction.Entrada_BroadComand_Metadata_Update) update = c;
            assertEquals(song, update.intent.getStringExtra("caminhoMusica"));
            assertEquals("Morning Tone", update.intent.getStringExtra("nome"));
            assertEquals(activity.getString(R.string.msg_no_sucesso_edit_Metadata), ShadowToast.getTextOfLatestToast());
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving the sink on the
            // process-wide bus.
            EventBus.getDefault().unregister(sink);
        }
    }
}
