/*
 * Runs the delayed follow-up that SearchPageClient schedules for a finished page, calling
 * loadSearchPage on the captured WebView with the client's mode.
 */
package app.imagesearch;

import android.webkit.WebView;

class PostLoadRunnable implements Runnable {
    final SearchPageClient searchPageClient;
    final WebView view;

    PostLoadRunnable(SearchPageClient searchPageClient, WebView view) {
        this.searchPageClient = searchPageClient;
        this.view = view;
    }

    @Override
    public void run() {
        searchPageClient.imageSearchDialog.loadSearchPage(view, searchPageClient.mode);
    }
}
