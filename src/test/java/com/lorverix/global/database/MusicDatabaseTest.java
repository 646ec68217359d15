/*
 * Tests MusicDatabase's playlist, favourites, recents and settings operations on the Robolectric
 * application context. Each test takes the singleton from getInstance, and tearDown closes it and
 * calls FreshDatabase.drop. settingSurvivesReopeningTheDatabase calls tearDown in the middle and
 * still expects its settings back, so data written there outlives that step. Playlist ids travel
 * as strings in most calls and as int in getPlaylistSongIds.
 */
package com.lorverix.global.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.dialogs.FreshDatabase;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseTest {

    private Context context;
    private MusicDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = MusicDatabase.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
        FreshDatabase.drop();
    }

    /**
     * Builds a mutable ArrayList from the varargs, the type the database calls take and return, so
     * assertEquals compares the ids in order.
     */
    private static ArrayList<String> ids(String... ids) {
        return new ArrayList<String>(Arrays.asList(ids));
    }

    @Test
    public void playlistIsCreatedFilledReorderedOverwrittenAndDeleted() {
        // null means no playlist has that name yet. After creation the name maps to the new id as
        // a string.
        assertNull(db.checkPlaylistName("Road"));
        long id = db.createPlaylist("Road");
        assertEquals(String.valueOf(id), db.checkPlaylistName("Road"));

        assertTrue(db.addTracksToPlaylist(String.valueOf(id), ids("3", "1", "2")));
        // a song already in the list is not added twice; new ones go to the end
        assertTrue(db.addTracksToPlaylist(String.valueOf(id), ids("1", "7")));
        // Adding 3, 1, 2 and then 1, 7 skips the repeated 1 and appends 7, giving 3, 1, 2, 7.
        assertEquals(ids("3", "1", "2", "7"), db.getPlaylistSongIds((int) id, false));

        db.updatePlaylistOrder((int) id, ids("7", "2", "3", "1"));
        assertEquals(ids("7", "2", "3", "1"), db.getPlaylistSongIds((int) id, false));
        assertTrue(db.removeFromPlaylist("2", String.valueOf(id), false));
        // The second removal returns false because song 2 is already gone.
        assertFalse(db.removeFromPlaylist("2", String.valueOf(id), false));

        ArrayList<HashMap<String, Object>> info = db.getPlaylists(false, false, false, String.valueOf(id));
        assertEquals("Road", info.get(0).get("NAME"));
        // The count is the string "3": four songs less the one removed.
        assertEquals("3", info.get(0).get("QTDE_MUS"));

        // overwrite, as OverwritePlaylistListener does: delete the named one, save anew
        db.deletePlaylist(db.checkPlaylistName("Road"));
        long newId = db.createPlaylist("Road");
        db.addTracksToPlaylist(String.valueOf(newId), ids("9"));
        assertEquals(ids("9"), db.getPlaylistSongIds((int) newId, false));
        // The old id has no songs left once its playlist is deleted.
        assertEquals(0, db.getPlaylistSongIds((int) id, false).size());

        db.deletePlaylist(String.valueOf(newId));
        assertNull(db.checkPlaylistName("Road"));
        // Even with the second flag on, the deleted id yields no rows.
        assertEquals(0, db.getPlaylists(false, true, false, String.valueOf(newId)).size());
    }

    @Test
    public void favouritesArePlaylistMinusTen() {
        // The favourites list exists from the start under id -10, found through the localized
        // favourite name.
        assertEquals("-10", db.checkPlaylistName(context.getString(com.lorverix.musicplayer.R.string.favorite)));
        assertFalse(db.isFavorite("5", false));
        assertTrue(db.addTracksToPlaylist("-10", ids("5")));
        assertTrue(db.isFavorite("5", false));
        assertEquals(ids("5"), db.getPlaylistSongIds(-10, false));

        // listed only when asked for
        assertEquals("-10", db.getPlaylists(false, true, false, null).get(0).get("ID"));
        // With that flag off nothing is listed, since this database holds no other playlist.
        assertEquals(0, db.getPlaylists(false, false, false, null).size());

        assertTrue(db.removeFromPlaylist("5", "-10", false));
        assertFalse(db.isFavorite("5", false));
    }

    @Test
    public void recentsListTheNewestFirst() {
        // Recent types are MediaKind ordinals written as strings.
        String album = String.valueOf(MusicDatabase.MediaKind.Album.ordinal());
        String music = String.valueOf(MusicDatabase.MediaKind.Music.ordinal());
        db.addRecent(album, "4", "/art/4.jpg");
        db.addRecent(music, "11", null);
        db.addRecent(album, "8", null);
        // playing an item again moves it to the top
        db.addRecent(album, "4", "/art/4.jpg");

        ArrayList recents = db.getRecentItems();
        // Playing album 4 again leaves three rows, not four, ordered 4, 8, 11.
        assertEquals(3, recents.size());
        assertEquals("4", ((HashMap) recents.get(0)).get("ID"));
        assertEquals("8", ((HashMap) recents.get(1)).get("ID"));
        assertEquals(music, ((HashMap) recents.get(2)).get("TYPE"));

        // Removal is keyed on both type and id.
        db.removeRecent(music, "11");
        assertEquals(2, db.getRecentItems().size());
    }

    @Test
    public void settingSurvivesReopeningTheDatabase() throws Exception {
        // A setting never saved reads back as null.
        assertNull(db.getSetting(MusicDatabase.SettingKey.OrderForAlbun));
        db.saveSetting(MusicDatabase.SettingKey.OrderForAlbun, "Ano");
        db.saveSetting(MusicDatabase.SettingKey.InverseForAlbun, "true");

        // Runs the same close and drop as tearDown, then opens a new instance.
        tearDown();
        db = MusicDatabase.getInstance(context);

        assertEquals("Ano", db.getSetting(MusicDatabase.SettingKey.OrderForAlbun));
        assertEquals("true", db.getSetting(MusicDatabase.SettingKey.InverseForAlbun));
    }
}
