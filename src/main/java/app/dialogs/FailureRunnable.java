/*
 * Posted by ImageSubscriber when a fetch fails. On the main thread it reports a null bitmap and
 * the subscriber's path.
 */
package app.dialogs;

class FailureRunnable implements Runnable {
    final ImageSubscriber subscriber;

    FailureRunnable(ImageSubscriber imageSubscriber) {
        super();
        this.subscriber = imageSubscriber;
    }

    @Override
    public void run() {
        this.subscriber.callback.onSuccessWithPath(null, this.subscriber.path);
    }
}
