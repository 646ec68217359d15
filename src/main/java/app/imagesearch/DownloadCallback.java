package app.imagesearch;

/**
 * Hears the local path of the image chosen in ImageSearchDialog, once it has been saved.
 */
public interface DownloadCallback {
    void onDownloaded(String path);
}
