/*
 * Receives the result of the first pack download. On result 1 it unzips the file at filePath
 * through the fragment, shows the outcome (with a message if unzipping failed) and deletes the
 * file. On 0 it logs the error and starts a new download with the same url, path and retries,
 * whose answer goes to an ImageRetryListener that reads this object's fields. Any other value
 * marks the pack as failed.
 */
package com.lorverix.musicplayer.premium;

import android.widget.Toast;

import app.helpers.AppUtils;
import app.imagesearch.ImageDownloader;

import com.lorverix.musicplayer.R;

import java.io.File;

import toast.Toaster;

class ImageDownloadListener implements ImageDownloader.DownloadCallback {
    final PremiumFragment fragment;
    final String filePath;
    final PremiumScreenActivity.PremiumType type;
    final String url;
    final int retries;

    ImageDownloadListener(PremiumFragment fragment, String filePath, PremiumScreenActivity.PremiumType type, String url, int retries) {
        this.fragment = fragment;
        this.filePath = filePath;
        this.type = type;
        this.url = url;
        this.retries = retries;
    }

    @Override
    public void onDownloadResult(int result, Throwable error) {
        if (result == 1) {
            boolean unzipped = fragment.unzipPack(filePath);
            fragment.showPackResult(type, unzipped, false);
            if (!unzipped)
                Toaster.makeText(fragment.getContext(), R.string.msg_error_downloading_image, Toast.LENGTH_LONG).show();

            // The downloaded file is deleted whether or not unzipping succeeded.
            new File(filePath).delete();
        } else if (result == 0) {
            AppUtils.logError(true, error, fragment.getActivity());
            // on error, try the download once more
            new ImageDownloader(fragment.getActivity(), url, filePath, retries, new ImageRetryListener(this));
        } else {
            fragment.showPackResult(type, false, false);
        }
    }
}
