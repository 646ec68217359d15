/*
 * Tests the song-list screen under Robolectric, opened as the Folders tab does (folder) or as the
 * Playlists tab does (playlist). setUp writes a.wav and b.wav, titled Alpha and Beta, into Music
 * on external storage and installs them with HostMedia. Each test uses a toolbar button or a row's
 * popup menu, then checks stored settings, files on disk, playlist rows, the started Intent or the
 * listed titles. When the list is rebuilt in the background, titlesNow is checked through
 * Lists.waitFor until it matches. System prompts are answered through the AppOps shadow or
 * HostMedia.answerLastRequest.
 */
package com.lorverix.musicplayer.tabMusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

import app.dialogs.FreshDatabase;
import host.HostMedia;
import host.Lists;
import host.MakeAudio;

/** The song list of an album, artist, genre, folder or playlist: sort, sleep timer, rescan, the row menu, multi-select. */
@RunWith(RobolectricTestRunner.class)
public class tabMusicasAsActivityTest {
    private Context context;
    /**
     * The folder the screen lists and the rescan reads, shared by setUp, the helpers and the file
     * checks.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FreshDatabase.forget();
        // on the phone's storage, where the rescan looks for files
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        MakeAudio.songs(music, "a.wav", "b.wav");
        HostMedia.install(music);
    }

    @After
    public void tearDown() throws Exception {
        FreshDatabase.forget();
    }

    /** The folder's song list as the Folders tab opens it. */
    private tabMusicasAsActivity folder() {
        Intent i = new Intent(context, tabMusicasAsActivity.class);
        // The origin extra marks the screen as opened from the Folders tab; the menu test below
        // shows folder rows hide some entries because of it.
        i.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), tabMusicasAsActivity.OriginScreen.tab_Pastas.name());
        i.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), "Folder: Music");
        i.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "2");
        i.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasCompleto.name(), music.getPath());
        i.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoPastaMusicasDisplay.name(), "Music");
        // A cover width of 100; playlist(0) covers the case where the width is still 0.
        i.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), 100);
        i.putExtra(tabMusicasAsActivity.ExtraKey.CaminhoImagem.name(), "");
        return Lists.start(tabMusicasAsActivity.class, i);
    }

    private RecyclerView songs(Activity a, int rows) {
        return Lists.list(a, rows);
    }

    private List<String> titles(RecyclerView rv) {
        return Lists.column(rv, R.id.fragment_tab_musicas_nome_musica);
    }

    /** The titles the list shows now (it may be being rebuilt). */
    private List<String> titlesNow(Activity a) {
        // Lays the activity out first so rows added by a rebuild are bound; a missing RecyclerView
        // gives an empty list, so the check is false instead of throwing.
        Lists.layout(a);
        RecyclerView rv = a.findViewById(R.id.activity_main_recycler_view_base_recyclerViewLayout);
        return rv == null ? List.of() : titles(rv);
    }

    private static void choose(PopupMenu popup, int item) {
        // Calls the popup's click listener directly with the item, without showing the menu and
        // tapping it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private PopupMenu rowMenu(RecyclerView rv, String title) {
        // Each song row has its own options icon; clicking it creates the popup that
        // ShadowPopupMenu then records as the latest.
        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, title).findViewById(R.id.fragment_tab_musicas_options_icon).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void inverseSortIsSavedAndTheListRebuilt() {
        tabMusicasAsActivity a = folder();
        assertEquals(List.of("Alpha", "Beta"), titles(songs(a, 2)));
        a.findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_sorts).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_options_order_inverso);
        // The inverse choice is stored as "true" under InverseForMusicFolder before the list is
        // redrawn.
        assertEquals("true", MusicDatabase.getInstance(context).getSetting(MusicDatabase.SettingKey.InverseForMusicFolder));
        Lists.waitFor(() -> titlesNow(a).equals(List.of("Beta", "Alpha")), "the list in inverse order");
    }

    @Test
    public void sleepTimerOpensItsDialog() {
        tabMusicasAsActivity a = folder();
        songs(a, 2);
        a.findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_options).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_options_main_temporizador);
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
    }

    @Test
    public void rescanListsANewFile() throws Exception {
        tabMusicasAsActivity a = folder();
        songs(a, 2);
        // c.wav is written after the list has loaded and is not installed through HostMedia, so
        // only the rescan can make Gamma appear.
        MakeAudio.songs(music, "c.wav");
        a.findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_options).performClick();
        choose(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_options_main_scan);
        Lists.waitFor(() -> titlesNow(a).equals(List.of("Alpha", "Beta", "Gamma")), "the new file listed");
    }

    /** The user's "modify system settings" switch for this app. */
    private void writeSettings(int mode) {
        // Sets this app's OPSTR_WRITE_SETTINGS mode for its own uid and package, which is what the
        // screen sees as the user's switch.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsSetOnceTheSettingsGrantComesBack() {
        tabMusicasAsActivity a = folder();
        // MODE_ERRORED denies the permission, so choosing the ringtone sends the user to
        // ACTION_MANAGE_WRITE_SETTINGS for a result instead.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(rowMenu(songs(a, 2), "Beta"), R.id.menu_options_file_set_as_ringtone);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        // The grant is switched on before the result comes back, so the result handling finds the
        // permission and sets the ringtone then.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The ringtone is the MediaStore audio URI with Beta's id appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Lists.idOf("Beta")), ringtone);
    }

    @Test
    public void deleteFromDeviceAsksTheSystemThenRemovesTheRowTheFileAndItsPlaylistEntries() {
        MusicDatabase db = MusicDatabase.getInstance(context);
        String beta = Lists.idOf("Beta");
        // Beta is put in the favourites and the recents first, so the test can show the delete
        // also clears both.
        db.addTracksToPlaylist(String.valueOf(MusicDatabase.FAVORITES_ID), new java.util.ArrayList<>(List.of(beta)));
        db.addRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), beta, null);
        tabMusicasAsActivity a = folder();
        choose(rowMenu(songs(a, 2), "Beta"), R.id.menu_options_file_delete_from_device);
        // Allows the system delete request the menu item raised; nothing is removed before this
        // answer.
        HostMedia.answerLastRequest(a, true);
        Lists.waitFor(() -> titlesNow(a).equals(List.of("Alpha")), "the row removed");
        assertFalse(new File(music, "b.wav").exists());
        assertEquals(List.of(), db.getPlaylistSongIds(MusicDatabase.FAVORITES_ID, false));
        assertEquals(List.of(), db.getRecentItems());
    }

    @Test
    public void selectedSongsArePlayed() {
        tabMusicasAsActivity a = folder();
        RecyclerView rv = songs(a, 2);
        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Beta").performLongClick();
        TabMusicasAdapter adapter = (TabMusicasAdapter) rv.getAdapter();
        assertNotNull(adapter.actionMode);
        adapter.actionMode.getMenu().performIdentifierAction(R.id.menu_options_multi_select_action_bar_play, 0);
        Intent player = Lists.nextStarted(a);
        assertEquals(FullScreenPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(List.of(Lists.idOf("Beta")), player.getStringArrayListExtra("lista_ids"));
    }

    /** Opens what a song row's menu item leads to and returns the titles that screen lists. */
    private List<String> openFromRow(int item, int rowId) {
        // Every call builds a new playlist named Road, and road keeps only the id of the latest
        // one.
        tabMusicasAsActivity a = playlist();
        choose(rowMenu(songs(a, 2), "Beta"), item);
        Intent next = Lists.nextStarted(a);
        // The artist entry opens the album screen and the other entries open song lists, so the
        // class to start is chosen from the started component's name.
        Class<? extends Activity> type = next.getComponent().getClassName().endsWith("tabAlbunsAsActivity")
                ? com.lorverix.musicplayer.tabAlbuns.tabAlbunsAsActivity.class : tabMusicasAsActivity.class;
        Activity opened = Lists.start(type, next);
        return Lists.column(songs(opened, 1), rowId);
    }

    @Test
    public void rowMenuOpensTheSongsAlbumArtistAndFolder() {
        // Beta's album holds only Beta, its artist's album screen lists Second, and its folder
        // holds both songs.
        assertEquals(List.of("Beta"), openFromRow(R.id.menu_options_open_album_from_file, R.id.fragment_tab_musicas_nome_musica));
        assertEquals(List.of("Second"), openFromRow(R.id.menu_options_open_artist_from_file, R.id.fragment_albuns_card_view_album_name));
        assertEquals(List.of("Alpha", "Beta"), openFromRow(R.id.menu_options_open_folder_from_file, R.id.fragment_tab_musicas_nome_musica));
    }

    @Test
    public void folderRowsDoNotOfferTheWayToAlbumArtistOrFolder() {
        // Opened with the Folders origin, the row menu hides open-album, open-folder and
        // remove-from-playlist.
        PopupMenu menu = rowMenu(songs(folder(), 2), "Beta");
        assertFalse(menu.getMenu().findItem(R.id.menu_options_open_album_from_file).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_options_open_folder_from_file).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.menu_options_delete_item_playlist).isVisible());
    }

    /**
     * Id of the last playlist made by playlist(int), read back when the test checks what the
     * playlist holds.
     */
    private long road;

    /** The song list of the playlist Road (Beta, Alpha) as the Playlists tab opens it. */
    private tabMusicasAsActivity playlist() {
        return playlist(100);
    }

    /** The same, with the width the tab measured its cover at (0 before the cover is laid out). */
    private tabMusicasAsActivity playlist(int coverWidth) {
        MusicDatabase db = MusicDatabase.getInstance(context);
        road = db.createPlaylist("Road");
        // Beta is added before Alpha, so a list showing Beta first follows playlist order, not
        // title order.
        db.addTracksToPlaylist(String.valueOf(road), new java.util.ArrayList<>(List.of(Lists.idOf("Beta"), Lists.idOf("Alpha"))));
        Intent i = new Intent(context, tabMusicasAsActivity.class);
        i.putExtra(tabMusicasAsActivity.ExtraKey.idPlaylist.name(), String.valueOf(road));
        i.putExtra(tabMusicasAsActivity.ExtraKey.WidthImage.name(), coverWidth);
        i.putExtra(tabMusicasAsActivity.ExtraKey.TituloPrincipalAlbum.name(), "Playlist: Road");
        i.putExtra(tabMusicasAsActivity.ExtraKey.TituloSecundarioAlbum.name(), "2");
        i.putExtra(tabMusicasAsActivity.ExtraKey.nomeClasseQChamou.name(), tabMusicasAsActivity.OriginScreen.tab_Playlists.name());
        return Lists.start(tabMusicasAsActivity.class, i);
    }

    @Test
    public void aPlaylistOpenedBeforeItsCoverIsMeasuredListsItsSongsAndOffersItsOptions() {
        // A cover width of 0, as when the Playlists tab has not yet laid out the cover.
        tabMusicasAsActivity a = playlist(0);
        assertEquals(List.of("Beta", "Alpha"), titles(songs(a, 2)));
        a.findViewById(R.id.activity_albuns_e_lista_musicas_layout_principal_toolbar_btn_options).performClick();
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(options);
        assertTrue(options.getMenu().findItem(R.id.menu_options_main_scan).isVisible());
    }

    @Test
    public void songRemovedFromAPlaylistLeavesItsList() {
        tabMusicasAsActivity a = playlist();
        choose(rowMenu(songs(a, 2), "Beta"), R.id.menu_options_delete_item_playlist);
        Lists.waitFor(() -> titlesNow(a).equals(List.of("Alpha")), "the row removed");
        // Removing the row also removes the song from the playlist in the database, leaving only
        // Alpha's id.
        assertEquals(List.of(Lists.idOf("Alpha")), MusicDatabase.getInstance(context).getPlaylistSongIds((int) road, false));
    }

    @Test
    public void editedTagsAreWrittenOnceThePhoneAllowsAndTheRowShowsThem() throws Exception {
        tabMusicasAsActivity a = folder();
        choose(rowMenu(songs(a, 2), "Beta"), R.id.menu_options_file_edit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag_edit_dialog_editNome)).setText("Bravo");
        // The positive button saves the edit; the file itself is written only after the system
        // write request below is answered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Lists.waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null, "the phone's write request");
        HostMedia.answerLastRequest(a, true);
        Lists.waitFor(() -> titlesNow(a).contains("Bravo"), "the new title listed");
        // The new title is read back from the WAV file's tag with jaudiotagger, so the check
        // covers the file, not only the row.
        assertEquals("Bravo", AudioFileIO.read(new File(music, "b.wav")).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void selectedSongsAreDeletedTogetherOnceThePhoneAllows() throws Exception {
        // c.wav is installed before the screen opens, so the list starts with three rows.
        MakeAudio.songs(music, "c.wav");
        HostMedia.install(music);
        tabMusicasAsActivity a = folder();
        RecyclerView rv = songs(a, 3);
        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Alpha").performLongClick();
        Lists.row(rv, R.id.fragment_tab_musicas_nome_musica, "Gamma").performClick();
        ((TabMusicasAdapter) rv.getAdapter()).actionMode.getMenu().performIdentifierAction(R.id.menu_options_multi_select_action_bar_delete, 0);
        Lists.waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null, "the phone's delete request");
        HostMedia.answerLastRequest(a, true);
        // Only Beta stays listed, and only b.wav stays on disk.
        Lists.waitFor(() -> titlesNow(a).equals(List.of("Beta")), "the rows removed");
        assertFalse(new File(music, "a.wav").exists());
        assertFalse(new File(music, "c.wav").exists());
        assertTrue(new File(music, "b.wav").exists());
    }
}
