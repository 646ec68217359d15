package app.batch;

import android.app.Activity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorverix.musicplayer.R;

import java.util.HashMap;

import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;

/**
 * Loads the cover of each song row of a list in the background: the song's own image or the
 * image in its tags (through an ArtworkLoader named after the screen's prefix), else its album's
 * image, else the music placeholder. A row that has been bound again meanwhile is skipped, by the
 * row position kept for each view.
 */
public class BatchMusicManager implements ArtworkLoader.ArtworkListener {

    private final Activity activity;
    private ArtworkLoader artworkLoader;
    private final ImageLoader imageLoader;
    private final HashMap<SimpleDraweeView, String> albumIds = new HashMap<>();
    private final HashMap<SimpleDraweeView, Integer> sizes = new HashMap<>();

    public BatchMusicManager(Activity activity, String prefix) {
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance(activity);
        this.artworkLoader = new ArtworkLoader(activity, prefix, this);
    }

    /**
     * Shows the placeholder at once and asks for the cover of the song at path. count is the
     * row count of the list; the position tells stale answers apart.
     */
    public void loadSongArt(String path, String albumId, String id, SimpleDraweeView view, int position, int size, int count) {
        if (view == null || artworkLoader == null) return;
        albumIds.put(view, albumId);
        sizes.put(view, size);
        imageLoader.loadFileSquare("", size, view, 0, R.drawable.music72dp, -1, null, false);
        artworkLoader.requestImage(path, false, albumId, id, view, position);
    }

    @Override
    public void onArtworkReady(String path, String key, SimpleDraweeView view, int requestId) {
        if (view == null || artworkLoader == null) return;
        Integer size = sizes.get(view);
        if (size == null) return;
        if (path == null) path = artworkLoader.findAlbumArt(albumIds.get(view), null);
        if (path != null)
            imageLoader.loadFileSquare(path, size, view, 0, R.drawable.music72dp, -1, null, false);
    }

    public void release() {
        if (artworkLoader != null) artworkLoader.shutdown();
        artworkLoader = null;
        albumIds.clear();
        sizes.clear();
    }
}
