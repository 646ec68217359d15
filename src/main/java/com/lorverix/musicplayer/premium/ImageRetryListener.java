/*
 * Holds no state of its own: it reads the fragment, file path and pack type from the
 * ImageDownloadListener that created it, so both attempts report to the same fragment and file.
 * Unlike the first listener it starts no further download.
 */
package com.lorverix.musicplayer.premium;

import android.widget.Toast;

import app.helpers.AppUtils;
import app.imagesearch.ImageDownloader;

import com.lorverix.musicplayer.R;

import java.io.File;

import toast.Toaster;

/**
 * Handles the second and last download attempt. Result 1 unzips the pack, 0 logs and shows a
 * message without retrying, and both 0 and any other value mark the pack as failed.
 */
class ImageRetryListener implements ImageDownloader.DownloadCallback {
    /**
     * The first attempt's listener, whose fragment, filePath and type decide where this result is
     * reported.
     */
    final ImageDownloadListener downloadListener;

    ImageRetryListener(ImageDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public void onDownloadResult(int result, Throwable error) {
        if (result == 1) {
            boolean unzipped = downloadListener.fragment.unzipPack(downloadListener.filePath);
            downloadListener.fragment.showPackResult(downloadListener.type, unzipped, false);

            if (!unzipped)
                Toaster.makeText(downloadListener.fragment.getContext(), R.string.msg_error_downloading_image, Toast.LENGTH_LONG).show();

            // Deleted on result 1 even when unzipping failed, so the archive does not stay on
            // disk.
            new File(downloadListener.filePath).delete();
        } else if (result == 0) {
            AppUtils.logError(true, error, downloadListener.fragment.getActivity());
            // The first attempt only logs on result 0, but this attempt also shows the error
            // message before marking the pack failed.
            Toaster.makeText(downloadListener.fragment.getContext(), R.string.msg_error_downloading_image, Toast.LENGTH_LONG).show();
            downloadListener.fragment.showPackResult(downloadListener.type, false, false);
        } else {
            downloadListener.fragment.showPackResult(downloadListener.type, false, false);
        }
    }
}
