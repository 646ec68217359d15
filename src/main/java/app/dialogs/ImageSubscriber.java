package app.dialogs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Delivers fetchImage results on the main thread. callback must not be null, since both runnables
 * call it unconditionally.
 */
class ImageSubscriber extends g5.b_2 {
    final ImageLoader.ImageCallback callback;
    final ImageLoader loader;
    final String path;

    ImageSubscriber(ImageLoader imageLoader, final ImageLoader.ImageCallback callback, String path) {
        super();
        this.loader = imageLoader;
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void e(com.facebook.datasource.c_2 dataSource) {
        new Handler(Looper.getMainLooper()).post(new FailureRunnable(this));
    }

    @Override
    public void g(final Bitmap bitmap) {
        // Copied before posting, so the runnable holds its own ARGB_8888 bitmap.
        Bitmap bmAux = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        new Handler(Looper.getMainLooper()).post(new BitmapRunnable(this, bmAux));
    }
}
