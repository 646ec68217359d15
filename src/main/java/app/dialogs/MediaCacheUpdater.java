package app.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorverix.global.database.MusicDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the app's own lists in step with a deleted file: the song's media id is dropped from every
 * playlist (the favourites list "-10" included) and from the recents.
 */
public class MediaCacheUpdater {

    /** Call before the file's MediaStore row is deleted, while its id can still be found. */
    public static void removeFile(Context context, String path) {
        ArrayList<String> ids = new ArrayList<>();
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID}, "_data = ?", new String[]{path}, null);
        if (c != null) {
            while (c.moveToNext()) ids.add(c.getString(0));
            c.close();
        }
        removeSongs(context, ids);
    }

    /** The media ids of songs the phone has deleted (Android 11+ delete results). */
    public static void removeSongs(Context context, ArrayList ids) {
        MusicDatabase database = MusicDatabase.getInstance(context);
        ArrayList<HashMap<String, Object>> playlists = database.getPlaylists(false, true, false, null);
        for (Object id : ids) {
            for (HashMap<String, Object> playlist : playlists) {
                database.removeFromPlaylist(String.valueOf(id), String.valueOf(playlist.get("ID")), false);
            }
            database.removeRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), String.valueOf(id));
        }
    }
}
