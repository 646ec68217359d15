/*
 * Main-thread task, posted by ImageSubscriber after a successful fetch, that gives the decoded
 * bitmap and the subscriber's path to onSuccessWithPath.
 */
package app.dialogs;

import android.graphics.Bitmap;

class BitmapRunnable implements Runnable {
    final Bitmap bitmap;
    final ImageSubscriber subscriber;

    BitmapRunnable(ImageSubscriber imageSubscriber, final Bitmap bitmap) {
        super();
        this.subscriber = imageSubscriber;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        this.subscriber.callback.onSuccessWithPath(this.bitmap, this.subscriber.path);
    }
}
