package app.imagesearch;

import android.app.Activity;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * Downloads a premium image pack to destPath with FileDownloader (set up in Aplication) as soon as
 * it is made, and tells the callback on the main thread: 1 done, 0 an error (the caller may try
 * again), -1 stopped without an error (paused, or the same download already running).
 */
public class ImageDownloader {

    public interface DownloadCallback {
        void onDownloadResult(int result, Throwable error);
    }

    public ImageDownloader(Activity activity, String source, String destPath, int expectedSize, DownloadCallback callback) {
        FileDownloader.getImpl().create(source).setPath(destPath).setListener(new FileDownloadSampleListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                callback.onDownloadResult(1, null);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                callback.onDownloadResult(0, e);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                callback.onDownloadResult(-1, null);
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                callback.onDownloadResult(-1, null);
            }
        }).start();
    }
}
