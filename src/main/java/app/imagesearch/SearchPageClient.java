/*
 * Controls the search-page WebView for ImageSearchDialog. It keeps the view on the page it was
 * given and, when the page finishes, calls loadSearchPage either at once or after a configured
 * delay. Main-frame load errors end the search with an empty result.
 */
package app.imagesearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.helpers.AppUtils;

import java.util.List;

class SearchPageClient extends WebViewClient {
    final ImageSearchDialog imageSearchDialog;
    final Context context;
    /**
     * The split RemoteConfig.adSelectors fields; only field 6, the delay, is read here.
     */
    final List selectors;
    final String mode;

    SearchPageClient(ImageSearchDialog imageSearchDialog, Context context, List selectors, String mode) {
        this.imageSearchDialog = imageSearchDialog;
        this.context = context;
        this.selectors = selectors;
        this.mode = mode;
    }

    /**
     * Returning true stops the view from following navigations started by the page, so it stays on
     * the loaded search page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        // Field 6 is the delay in milliseconds. A missing field leaves it null, and a null or "0"
        // value runs loadSearchPage immediately. "1500" posts it to the main thread 1.5 seconds
        // later.
        String waitTime = null;
        try {
            waitTime = selectors.get(6).toString();
        } catch (Exception e) {
        }

        if (waitTime != null && !waitTime.equals("0"))
            new Handler(Looper.getMainLooper()).postDelayed(new PostLoadRunnable(this, view), Long.parseLong(waitTime));
        else {
            imageSearchDialog.loadSearchPage(view, mode);
        }
    }

    /**
     * This older callback reports every load failure; it clears the grid, dismisses the progress
     * dialog, logs the error and destroys the dialog's WebView.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        imageSearchDialog.showNoImageMessage();
        imageSearchDialog.showResults(null);
        AppUtils.logError(true, new Exception("Webview error: " + errorCode + " " + description + " " + failingUrl), context);
        imageSearchDialog.webView.destroy();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed sub-resources such as images or scripts are ignored; only a failing main page
        // ends the search.
        if (!request.isForMainFrame()) return;
        imageSearchDialog.showNoImageMessage();
        imageSearchDialog.showResults(null);
        AppUtils.logError(true, new Exception("Webview error: " + error.toString()), context);
        imageSearchDialog.webView.destroy();
    }
}
