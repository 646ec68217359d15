/*
 * Receives fetchImage's decoded results and moves them to the main thread. Success posts a
 * BitmapRunnable and failure a FailureRunnable, and both end in the callback's onSuccessWithPath
 * with the stored path.
 */
package app.dialogs;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;

class ImageSubscriber extends BaseBitmapDataSubscriber {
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
    public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
        new Handler(Looper.getMainLooper()).post(new FailureRunnable(this));
    }

    @Override
    public void onNewResultImpl(final Bitmap bitmap) {
        // The pipeline releases its bitmap once this method returns, so an immutable ARGB_8888
        // copy is posted.
        Bitmap bmAux = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        new Handler(Looper.getMainLooper()).post(new BitmapRunnable(this, bmAux));
    }
}
