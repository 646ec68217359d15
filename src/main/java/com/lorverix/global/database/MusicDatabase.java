package com.lorverix.global.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorverix.musicplayer.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own SQLite store: settings, recents, playlists (favourites is playlist -10), the saved
 * play queue, play counts, equalizer presets, art paths, and the remote parameters and images.
 * One instance per process, on the application context.
 */
public class MusicDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "music.db";
    private static final int DATABASE_VERSION = 1;
    /** Playlist id of the favourites, passed around as the string "-10". */
    public static final int FAVORITES_ID = -10;
    private static MusicDatabase instance = null;
    private final Context context;

    /**
     * Settings are stored under the constant's ordinal, so new constants go at the end.
     */
    public enum SettingKey {
        CompleteScan, UpdateScan, Rating, RatingRapido, InverseForGenre,
        EqPresetBaseI1A, EqPresetBaseI2A, EqPresetBaseI3A, EqPresetBaseI4A,
        EqPresetBaseI1, EqPresetBaseI2, EqPresetBaseI3, EqPresetBaseI4,
        EqPresetDBase, EqPresetBaseF1, EqPresetBase, EqPresetBaseA1, EqOnlineParameterLastTry,
        InverseForArtist, OrderForRecents, OrderForMusics, InverseForMusics, OrderForAlbun,
        InverseForAlbun, OrderForArtist, OrderForFolder, InverseForFolder, OrderForGenre,
        OrderForPlaylist, InverseForPlaylist, OrderForMusicFromAlbuns, InverseForMusicFromAlbuns,
        OrderForMusicFromAlbunsFromArtist, InverseForMusicFromAlbunsFromArtist,
        OrderForMusicFromFolder, InverseForMusicFolder, OrderForMusicFromAlbunsFromGenre,
        InverseForMusicFromAlbunsFromGenre, SdCardPermission, NotificationColorKey,
        UserTextColorName, UserIconColorName, PathBackGroundImage, ImageUserURL, ForceBlackFont,
        UserImageTransparenciaValue, LastIDPlayed, imgPackQtde, imgPackAcess, PositionCapaSeleted,
        IsEqualizerEnabled, LastPresetUsed, SurroundLastValue, BassBostLastValue, PresetReverb,
        isLastPlaying, LoopButtonState, LastPosition, ShuffleButtonState, EqPresetBaseA2,
        SkinMFirstAccess
    }

    /**
     * Kind of a recent item. Callers store and compare String.valueOf(ordinal()), so the order is
     * fixed.
     */
    public enum MediaKind {Music, Album, Artist, Folder, Genre, Playlist}

    /** A remote parameter row (AZ_DBManager.EqP, and the rows RemoteConfigManager builds). */
    public interface RemoteParam {
        String getParam_Index();

        String getParam_Value();
    }

    /** A remote image row (AZ_DBManager.EqIMA). */
    public interface RemoteImage extends RemoteParam {
        String getParam_Premium();
    }

    private MusicDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized MusicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (KEY INTEGER PRIMARY KEY, VALUE TEXT)");
        db.execSQL("CREATE TABLE recents (TYPE TEXT, ID TEXT, ART TEXT, TIME INTEGER, PRIMARY KEY (TYPE, ID))");
        db.execSQL("CREATE TABLE plays (ID TEXT PRIMARY KEY, COUNT INTEGER, TIME INTEGER)");
        db.execSQL("CREATE TABLE playlists (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT)");
        db.execSQL("CREATE TABLE playlist_songs (PLAYLIST INTEGER, SONG TEXT, POSITION INTEGER)");
        db.execSQL("CREATE TABLE queue (SLOT INTEGER, ITEM TEXT, POSITION INTEGER)");
        // Preset names match regardless of case, as the equalizer screen compares them.
        db.execSQL("CREATE TABLE presets (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT UNIQUE COLLATE NOCASE)");
        db.execSQL("CREATE TABLE preset_bands (PRESET INTEGER, BAND INTEGER, VALUE TEXT, PRIMARY KEY (PRESET, BAND))");
        db.execSQL("CREATE TABLE art (ID TEXT PRIMARY KEY, ART TEXT)");
        db.execSQL("CREATE TABLE params (IDX TEXT PRIMARY KEY, VALUE TEXT)");
        db.execSQL("CREATE TABLE images (IDX TEXT PRIMARY KEY, PREMIUM TEXT, VALUE TEXT)");
        // The favourites exist from the start, under the localized name, so checkPlaylistName
        // finds them.
        ContentValues values = new ContentValues();
        values.put("ID", FAVORITES_ID);
        values.put("NAME", context.getString(R.string.favorite));
        db.insert("playlists", null, values);
        // The first user preset exists from the start, flat (one band at "0", which the equalizer
        // reads as every band at 0 dB), so a band moved on the equalizer screen is kept under it.
        String userPreset = context.getString(R.string.equalizer_user_preset1);
        db.execSQL("INSERT INTO presets (NAME) VALUES (?)", new Object[]{userPreset});
        db.execSQL("INSERT INTO preset_bands (PRESET, BAND, VALUE) SELECT ID, ?, ? FROM presets WHERE NAME = ?", new Object[]{0, "0", userPreset});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //region SETTINGS

    /** The stored value, or null when the key was never saved. */
    public String getSetting(SettingKey key) {
        Cursor c = getReadableDatabase().rawQuery("SELECT VALUE FROM settings WHERE KEY = ?", new String[]{String.valueOf(key.ordinal())});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void saveSetting(SettingKey key, String value) {
        ContentValues values = new ContentValues();
        values.put("KEY", key.ordinal());
        values.put("VALUE", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    //endregion

    //region RECENTS AND PLAY COUNTS

    /**
     * Records an item the user played: type is String.valueOf(MediaKind.ordinal()), art an image
     * path or subtitle, or null. Adding an item again moves it to the top.
     */
    public void addRecent(String type, String id, String art) {
        ContentValues values = new ContentValues();
        values.put("TYPE", type);
        values.put("ID", id);
        values.put("ART", art);
        values.put("TIME", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("recents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeRecent(String type, String id) {
        getWritableDatabase().delete("recents", "TYPE = ? AND ID = ?", new String[]{type, id});
    }

    /** Maps with "TYPE", "ID", "ART" and "TIME", newest first; empty when nothing is recorded. */
    public ArrayList getRecentItems() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor c = getReadableDatabase().rawQuery("SELECT TYPE, ID, ART, TIME FROM recents ORDER BY TIME DESC, rowid DESC", null);
        try {
            while (c.moveToNext()) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("TYPE", c.getString(0));
                item.put("ID", c.getString(1));
                item.put("ART", c.getString(2));
                item.put("TIME", c.getString(3));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Counts one play of a song (PlaybackService calls it after 30 s of playing time). */
    public void registerPlay(String songId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO plays (ID, COUNT, TIME) VALUES (?, 0, 0)", new Object[]{songId});
        db.execSQL("UPDATE plays SET COUNT = COUNT + 1, TIME = ? WHERE ID = ?", new Object[]{System.currentTimeMillis(), songId});
    }

    /** Song ids, most played first; among equal counts the latest played first. */
    public ArrayList getMostPlayedIds() {
        return readColumn("SELECT ID FROM plays ORDER BY COUNT DESC, TIME DESC", null);
    }

    //endregion

    //region PLAYLISTS

    /** The new playlist's id, or -1 when the insert fails. */
    public long createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        return getWritableDatabase().insert("playlists", null, values);
    }

    /** The id (as a string) of the playlist with this name, or null when the name is unused. */
    public String checkPlaylistName(String name) {
        Cursor c = getReadableDatabase().rawQuery("SELECT ID FROM playlists WHERE NAME = ?", new String[]{name});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public void deletePlaylist(String playlistId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("playlist_songs", "PLAYLIST = ?", new String[]{playlistId});
            db.delete("playlists", "ID = ?", new String[]{playlistId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Playlists as maps with "ID", "NAME" and "QTDE_MUS" (song count), all strings, in creation
     * order, favourites first. withSongIds adds "SONGS", the ids in playlist order. withFavorites
     * keeps playlist -10 in the full list, and a non-null playlistId returns only that playlist
     * (favourites included). Every caller passes false as flag, which changes nothing.
     */
    public ArrayList<HashMap<String, Object>> getPlaylists(boolean withSongIds, boolean withFavorites, boolean flag, String playlistId) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        String sql = "SELECT p.ID, p.NAME, (SELECT COUNT(*) FROM playlist_songs s WHERE s.PLAYLIST = p.ID) FROM playlists p";
        String[] args = null;
        if (playlistId != null) {
            sql += " WHERE p.ID = ?";
            args = new String[]{playlistId};
        } else if (!withFavorites) {
            sql += " WHERE p.ID <> " + FAVORITES_ID;
        }
        Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY p.ID = " + FAVORITES_ID + " DESC, p.ID", args);
        try {
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("ID", c.getString(0));
                item.put("NAME", c.getString(1));
                item.put("QTDE_MUS", c.getString(2));
                if (withSongIds) item.put("SONGS", getPlaylistSongIds(c.getInt(0), false));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Song ids of the playlist in their stored order; empty, never null, for an unknown or empty
     * playlist. Every caller passes false as flag, which changes nothing.
     */
    public ArrayList getPlaylistSongIds(int playlistId, boolean flag) {
        return readColumn("SELECT SONG FROM playlist_songs WHERE PLAYLIST = ? ORDER BY POSITION", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Appends the songs not yet in the playlist, keeping the list's order. False when the
     * database write fails.
     */
    public boolean addTracksToPlaylist(String playlistId, ArrayList songIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ArrayList present = getPlaylistSongIds(Integer.parseInt(playlistId), false);
            Cursor c = db.rawQuery("SELECT COALESCE(MAX(POSITION), -1) FROM playlist_songs WHERE PLAYLIST = ?", new String[]{playlistId});
            int position;
            try {
                c.moveToFirst();
                position = c.getInt(0);
            } finally {
                c.close();
            }
            for (Object songId : songIds) {
                if (present.contains(String.valueOf(songId))) continue;
                present.add(String.valueOf(songId));
                ContentValues values = new ContentValues();
                values.put("PLAYLIST", playlistId);
                values.put("SONG", String.valueOf(songId));
                values.put("POSITION", ++position);
                if (db.insert("playlist_songs", null, values) == -1) return false;
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when the song was in the playlist and is removed (a song is stored once per playlist).
     * Every caller passes false as flag, which changes nothing.
     */
    public boolean removeFromPlaylist(String songId, String playlistId, boolean flag) {
        return getWritableDatabase().delete("playlist_songs", "PLAYLIST = ? AND SONG = ?", new String[]{playlistId, songId}) > 0;
    }

    /** Stores songIds as the playlist's whole content, in this order. */
    public void updatePlaylistOrder(int playlistId, ArrayList songIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("playlist_songs", "PLAYLIST = ?", new String[]{String.valueOf(playlistId)});
            for (int i = 0; i < songIds.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("PLAYLIST", playlistId);
                values.put("SONG", String.valueOf(songIds.get(i)));
                values.put("POSITION", i);
                db.insert("playlist_songs", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Whether the song is in playlist -10. Every caller passes false as flag, which changes nothing. */
    public boolean isFavorite(String songId, boolean flag) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM playlist_songs WHERE PLAYLIST = ? AND SONG = ?", new String[]{String.valueOf(FAVORITES_ID), songId});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    //endregion

    //region PLAY QUEUE

    /** Replaces the list saved in slot (1 natural order, 2 shuffled); null clears it. */
    public void saveList(int slot, ArrayList items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("queue", "SLOT = ?", new String[]{String.valueOf(slot)});
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("SLOT", slot);
                    values.put("ITEM", String.valueOf(items.get(i)));
                    values.put("POSITION", i);
                    db.insert("queue", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The list saved in slot, in its order; null when none is saved. The flag (true only for the
     * crash-report keys) changes nothing.
     */
    public ArrayList loadList(int slot, boolean flag) {
        ArrayList list = readColumn("SELECT ITEM FROM queue WHERE SLOT = ? ORDER BY POSITION", new String[]{String.valueOf(slot)});
        return list.size() == 0 ? null : list;
    }

    //endregion

    //region EQUALIZER PRESETS

    /** Names of the user presets, in the order they were first saved. */
    public ArrayList<String> getPresetNames() {
        return readColumn("SELECT NAME FROM presets ORDER BY ID", null);
    }

    /** Band number to stored value for the preset; null when the preset has no bands. */
    public HashMap<Integer, String> getPresetValues(String name) {
        HashMap<Integer, String> values = new HashMap<Integer, String>();
        Cursor c = getReadableDatabase().rawQuery("SELECT b.BAND, b.VALUE FROM preset_bands b JOIN presets p ON p.ID = b.PRESET WHERE p.NAME = ?", new String[]{name});
        try {
            while (c.moveToNext()) {
                values.put(c.getInt(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return values.size() == 0 ? null : values;
    }

    /** Saves one band of the named preset, creating the preset on its first band. */
    public void savePresetBand(String name, short band, int value) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO presets (NAME) VALUES (?)", new Object[]{name});
        db.execSQL("INSERT OR REPLACE INTO preset_bands (PRESET, BAND, VALUE) SELECT ID, ?, ? FROM presets WHERE NAME = ?", new Object[]{band, String.valueOf(value), name});
    }

    //endregion

    //region ART PATHS

    /** Stores the image path for an album or artist id, or a folder path. */
    public void updateArtPath(String id, String artPath) {
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("ART", artPath);
        getWritableDatabase().insertWithOnConflict("art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** A map with "ID" and "ART", or null when nothing is stored for id. */
    public HashMap getAlbumData(String id) {
        String art = getAlbumCover(id);
        if (art == null) return null;
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ID", id);
        data.put("ART", art);
        return data;
    }

    /** The stored image path for id, or null. */
    public String getAlbumCover(String id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT ART FROM art WHERE ID = ?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    //endregion

    //region REMOTE PARAMETERS AND IMAGES

    /** Stores each parameter under its index; indexes not in the list keep their value. */
    public void saveEqParams(ArrayList<? extends RemoteParam> params) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (RemoteParam p : params) {
                ContentValues values = new ContentValues();
                values.put("IDX", p.getParam_Index());
                values.put("VALUE", p.getParam_Value());
                db.insertWithOnConflict("params", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Index to value of every stored parameter (read by RemoteConfig). */
    public HashMap<String, String> getEqParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        Cursor c = getReadableDatabase().rawQuery("SELECT IDX, VALUE FROM params", null);
        try {
            while (c.moveToNext()) {
                params.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return params;
    }

    /** Replaces the stored images with this scan's. */
    public void saveImages(ArrayList<? extends RemoteImage> images) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("images", null, null);
            for (RemoteImage im : images) {
                ContentValues values = new ContentValues();
                values.put("IDX", im.getParam_Index());
                values.put("PREMIUM", im.getParam_Premium());
                values.put("VALUE", im.getParam_Value());
                db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored images as maps with "ID", "PREMIUM" and "VALUE", by index. */
    public ArrayList<HashMap<String, Object>> getOnImageList() {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        Cursor c = getReadableDatabase().rawQuery("SELECT IDX, PREMIUM, VALUE FROM images ORDER BY CAST(IDX AS INTEGER), IDX", null);
        try {
            while (c.moveToNext()) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("ID", c.getString(0));
                item.put("PREMIUM", c.getString(1));
                item.put("VALUE", c.getString(2));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    //endregion

    private ArrayList readColumn(String sql, String[] args) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
