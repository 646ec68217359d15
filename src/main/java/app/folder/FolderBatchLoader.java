package app.folder;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Multimap;
import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;

import java.io.File;
import java.util.HashMap;

import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;

/**
 * Builds folder covers for folder rows on a background thread: the image stored for the folder,
 * else the cached image of the first album found in it (folder path to album ids, from the
 * multimap the list built). The row keeps its folder placeholder when there is none, and an answer
 * for a row that was bound to another folder meanwhile is dropped.
 */
public class FolderBatchLoader {

    private final Activity activity;
    private final int size;
    private final ImageLoader imageLoader;
    private HandlerThread thread;
    private Handler background;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HashMap<SimpleDraweeView, String> pending = new HashMap<>();

    public FolderBatchLoader(Activity activity, int size, ImageLoader imageLoader) {
        this.activity = activity;
        this.size = size;
        this.imageLoader = imageLoader;
        thread = new HandlerThread("FolderBatch");
        thread.start();
        background = new Handler(thread.getLooper());
    }

    public void loadFolderArt(final ArtworkLoader cache, final SimpleDraweeView view, int position, final String name,
                              final String folderPath, final Multimap<String, String> albumsByFolder) {
        if (view == null || background == null) return;
        pending.put(view, folderPath);
        background.post(new Runnable() {
            @Override
            public void run() {
                String art = ArtworkLoader.findAlbumArtFromDatabase(activity, name, folderPath, MusicDatabase.getInstance(activity));
                if ((art == null || !new File(art).exists()) && cache != null && albumsByFolder != null) {
                    art = null;
                    for (String albumId : albumsByFolder.get(folderPath)) {
                        art = cache.findAlbumArt(albumId, null);
                        if (art != null) break;
                    }
                }
                final String found = art;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (background == null || found == null) return;
                        if (folderPath == null || !folderPath.equals(pending.get(view))) return;
                        imageLoader.loadFileSquare(found, size, view, 0, R.drawable.folder72dp, -1, null, false);
                    }
                });
            }
        });
    }

    public void release() {
        if (background != null) background.removeCallbacksAndMessages(null);
        main.removeCallbacksAndMessages(null);
        background = null;
        if (thread != null) thread.quit();
        thread = null;
        pending.clear();
    }
}
