package app.dialogs;

import android.content.Context;

import com.lorverix.global.database.MusicDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the app's own lists in step with a deleted file: the path is dropped from every playlist
 * (the favourites list "-10" included) and from the recents.
 */
public class MediaCacheUpdater {

    public static void removeFile(Context context, String path) {
        MusicDatabase database = MusicDatabase.getInstance(context);
        ArrayList<HashMap<String, Object>> playlists = database.getPlaylists(false, true, false, null);
        for (HashMap<String, Object> playlist : playlists) {
            database.removeFromPlaylist(path, String.valueOf(playlist.get("ID")), true);
        }
        database.removeRecent(String.valueOf(MusicDatabase.MediaKind.Music.ordinal()), path);
    }
}
