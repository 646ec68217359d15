/*
 * Shows a dialog where the user searches the web for an image, sees up to eight thumbnails and
 * picks one; a local copy of the chosen image goes to the caller's DownloadCallback as a file
 * path. The search runs as soon as the dialog is shown, using a query built from the album fields.
 * The remote selector string decides how results are fetched: either a background AsyncTask
 * downloads the page and parses it with Jsoup, or a hidden WebView renders it and sends its HTML
 * back through a JavaScript bridge. Both paths end in showResults, which resets the grid and calls
 * loadNextImage. Thumbnails then load one at a time, and each imageCallback.onDone starts the
 * next.
 */
package app.imagesearch;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.billing.RemoteConfig;
import app.dialogs.ImageLoader;
import app.helpers.AppUtils;
import app.helpers.StringUtils;

import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.components.CarvalhoCardView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wang.avi.AVLoadingIndicatorView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.jsoup.Jsoup;

import toast.Toaster;

import org.jsoup.HttpStatusException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class ImageSearchDialog {
    /**
     * Caps the URLs kept by parseImageUrls, the slots cleared by clearImageViews and the indices
     * loaded by loadNextImage, so only the first eight of the layout's ten slots are ever filled.
     */
    private static int maxImages = 8;
    /**
     * Index into imageUrls of the URL being loaded; -1 means nothing has started for the current
     * result set, and loadNextImage pre-increments it before use.
     */
    private int currentIndex = -1;
    /**
     * Number of thumbnails loaded successfully so far. It is also the slot the next success goes
     * into, so successes fill slots 1, 2, 3 and on without gaps.
     */
    private int loadedCount = 0;
    private Activity activity = null;
    /**
     * Result URLs as strings. Entries that fail to load are removed, so slot k shows
     * imageUrls.get(k), which selectImage relies on.
     */
    private ArrayList imageUrls = null;
    /**
     * Created by startSearch for each search and dismissed in showResults.
     */
    private ProgressDialog progressDialog = null;

    private View dialogView = null;
    /**
     * Background search of the current request; it is cancelled when a new search starts or when
     * the dialog is cancelled.
     */
    private AsyncTask searchTask = null;
    /**
     * Holds the task on the thread running doInBackground so that loadImageUrls and parseImageUrls
     * can check for cancellation there. It is read only when isBackground is true, because other
     * threads have no value set.
     */
    private final ThreadLocal<AsyncTask> runningTask = new ThreadLocal<AsyncTask>();
    private AVLoadingIndicatorView loadingIndicator = null;
    private ImageLoader imageLoader = null;
    /**
     * Side length in pixels of the last thumbnail sized in loadNextImage.
     */
    private int imageSize = 0;

    private AlertDialog dialog = null;
    private SimpleDraweeView imageView1 = null;
    private SimpleDraweeView imageView2 = null;
    private SimpleDraweeView imageView3 = null;
    private SimpleDraweeView imageView4 = null;
    private SimpleDraweeView imageView5 = null;
    private SimpleDraweeView imageView6 = null;
    private SimpleDraweeView imageView7 = null;
    private SimpleDraweeView imageView8 = null;
    private SimpleDraweeView imageView9 = null;
    private SimpleDraweeView imageView10 = null;

    private CarvalhoCardView cardView1 = null;
    private CarvalhoCardView cardView2 = null;
    private CarvalhoCardView cardView3 = null;
    private CarvalhoCardView cardView4 = null;
    private CarvalhoCardView cardView5 = null;
    private CarvalhoCardView cardView6 = null;
    private CarvalhoCardView cardView7 = null;
    private CarvalhoCardView cardView8 = null;
    private CarvalhoCardView cardView9 = null;
    private CarvalhoCardView cardView10 = null;

    /**
     * Receives the outcome of each thumbnail load started by loadNextImage. Only onDone acts, and
     * unless no slot is left it calls loadNextImage again, which chains the loads one after
     * another.
     */
    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccessWithPath(Bitmap image, String cachePath) {
        }

        @Override
        public void onSuccess(Bitmap image) {
        }

        @Override
        public void onDone(Boolean success) {
            // On success the container for loadedCount is revealed and the counter advances; with
            // loadedCount 3, the fourth container becomes visible and the count becomes 4.
            if (success) {
                RelativeLayout relativeLayout = null;
                // A count of ten or more has no container, so the callback returns without loading
                // any further images.
                if (loadedCount == 0)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img1);
                else if (loadedCount == 1)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img2);
                else if (loadedCount == 2)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img3);
                else if (loadedCount == 3)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img4);
                else if (loadedCount == 4)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img5);
                else if (loadedCount == 5)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img6);
                else if (loadedCount == 6)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img7);
                else if (loadedCount == 7)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img8);
                else if (loadedCount == 8)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img9);
                else if (loadedCount == 9)
                    relativeLayout = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img10);
                else
                    return;

                relativeLayout.setVisibility(View.VISIBLE);
                loadedCount++;
            } else {
                // A failed URL is dropped and the index stepped back, so the next pre-increment
                // lands on the entry that moved into its place. With [a, b, c] and b failing at
                // index 1, the list becomes [a, c] and the index 0; loadNextImage then loads c at
                // index 1 into the second slot.
                imageUrls.remove(currentIndex);
                currentIndex--;
            }

            loadNextImage();
        }
    };

    /**
     * WebView used by the non-background search path. It is replaced on each such search and
     * destroyed on cancel, on selection and on page errors.
     */
    WebView webView;
    /**
     * Builds the dialog and shows it at once. Null album fields become empty strings before the
     * query text is formatted from them. Any exception or OutOfMemoryError during setup is logged
     * instead of thrown.
     */
    public ImageSearchDialog(Activity activity, String sAlbumSubtitle, String sAlbumAuthors, String sAlbumName, final DownloadCallback callbackEvent) {
        app.dialogs.AppUtils.setScreenName("GI Work");
        this.activity = activity;

        sAlbumSubtitle = sAlbumSubtitle == null ? "" : sAlbumSubtitle;
        sAlbumAuthors = sAlbumAuthors == null ? "" : sAlbumAuthors;
        sAlbumName = sAlbumName == null ? "" : sAlbumName;

        // The formatted title is the initial text of the search box and, through onShow, the first
        // query searched.
        String query = app.dialogs.AppUtils.formatTitleWithArtist(activity, sAlbumSubtitle, sAlbumAuthors, sAlbumName);
        try {
            imageLoader = ImageLoader.getInstance(activity.getApplicationContext());
            dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_gi_work, null);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            // The spinner stays hidden until loadNextImage starts the first thumbnail.
            loadingIndicator = (AVLoadingIndicatorView) dialogView.findViewById(R.id.dialog_gi_work_loading);
            loadingIndicator.hide();

            final ImageButton searchButton = (ImageButton) dialogView.findViewById(R.id.dialog_gi_work_btn_search);
            final TextView searchText = (TextView) dialogView.findViewById(R.id.dialog_gi_work_search_text);
            if (query != null)
                searchText.setText(query);

            // Enter or D-pad center on key-down runs the same search as the button and is
            // consumed; all other keys and all key-up events pass through.
            searchText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                searchButton.callOnClick();
                                return true;
                        }
                    }

                    return false;
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box text is read at click time, so the search uses whatever the user has
                    // typed since.
                    startSearch(String.valueOf(searchText.getText()), activity, searchButton);
                }
            });

            // Each thumbnail passes its zero-based slot position to selectImage. Slot positions
            // line up with imageUrls indices because failed URLs are removed as they fail.
            imageView1 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img1);
            imageView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(0, callbackEvent);
                }
            });

            imageView2 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img2);
            imageView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(1, callbackEvent);
                }
            });

            imageView3 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img3);
            imageView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(2, callbackEvent);
                }
            });

            imageView4 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img4);
            imageView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(3, callbackEvent);
                }
            });

            imageView5 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img5);
            imageView5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(4, callbackEvent);
                }
            });

            imageView6 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img6);
            imageView6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(5, callbackEvent);
                }
            });

            imageView7 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img7);
            imageView7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(6, callbackEvent);
                }
            });

            imageView8 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img8);
            imageView8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(7, callbackEvent);
                }
            });

            imageView9 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img9);
            imageView9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(8, callbackEvent);
                }
            });

            imageView10 = (SimpleDraweeView) dialogView.findViewById(R.id.dialog_gi_work_img10);
            imageView10.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(9, callbackEvent);
                }
            });

            // Card views wrap the thumbnails and get the same square size as their image in
            // loadNextImage.
            cardView1 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img1);
            cardView2 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img2);
            cardView3 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img3);
            cardView4 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img4);
            cardView5 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img5);
            cardView6 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img6);
            cardView7 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img7);
            cardView8 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img8);
            cardView9 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img9);
            cardView10 = (CarvalhoCardView) dialogView.findViewById(R.id.dialog_gi_work_card_view_img10);

            builder.setCancelable(true);
            // Cancelling stops work still in flight. The background task is interrupted so its
            // result is never delivered, and the WebView is torn down so its bridge stops posting
            // results. Loaded bitmaps are released only if at least one thumbnail succeeded.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    try {
                        //prevent background loading of images
                        if (searchTask != null)
                            searchTask.cancel(true);
                        if (webView != null) {
                            webView.destroy();
                            webView = null;
                        }
                    } catch (Exception e) {
                        AppUtils.logError(true, e, activity);
                    }


                    if (loadedCount > 0)
                        imageLoader.trimMemory(ImageLoader.ImageEvent.GiWork);
                }
            });

            dialog = builder.create();

            // Starts the first search as soon as the dialog appears, using the prefilled query.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    searchButton.callOnClick();
                }
            });

            try {
                // Skips showing the dialog when the activity is finishing, because adding a window
                // to it would fail.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                AppUtils.logError(true, e, activity);
            }
        } catch (OutOfMemoryError ex){
            AppUtils.logError(true, ex, activity);
        } catch (Exception ex) {
            AppUtils.logError(true, ex, activity);
        }
    }

    /**
     * Posts a short error toast on the UI thread, since it is called from the background search
     * thread and from WebView callbacks.
     */
    final void showNoImageMessage() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.error(activity, R.string.dialog_no_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks the text, hides the keyboard and shows a cancellable progress dialog, then picks the
     * search path. A RemoteConfig.adSelectors string beginning with "j" uses a background
     * AsyncTask; any other value loads the page in a WebView on the calling thread.
     */
    private void startSearch(String query, final Context context, View searchButton) {
        // Blank or whitespace-only text shows an error toast and starts nothing.
        query = query.trim();
        if (query == null || query.equals(""))
            Toaster.error(context, R.string.dialog_no_text_search, Toast.LENGTH_SHORT).show();
        else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
            progressDialog = ProgressDialog.show(context, context.getString(R.string.dialog_Search), context.getString(R.string.dialog_Search_Searching), true);
            progressDialog.setCancelable(true);

            if (RemoteConfig.adSelectors.startsWith("j")) {
                // Only one background search runs at a time; the older one is cancelled with
                // interruption so its result is dropped.
                if (searchTask != null)
                    searchTask.cancel(true);

                searchTask = new AsyncTask() {
                    @Override
                    protected ArrayList doInBackground(Object... params) {
                        // Registers this task for the cancellation checks made inside
                        // loadImageUrls and parseImageUrls on this thread.
                        runningTask.set(this);
                        return loadImageUrls(String.valueOf(params[0]), true, context);
                    }

                    protected void deliverResult(ArrayList result) {
                        showResults(result);
                        super.onPostExecute(result);
                    }

                    // AsyncTask calls this on the main thread only when the task was not
                    // cancelled, so results of a replaced search are never shown. A null result
                    // still reaches showResults, which dismisses the progress dialog.
                    @Override
                    protected void onPostExecute(Object result) {
                        deliverResult((ArrayList) result);
                    }
                }.executeOnExecutor(new Executor() {
                    // Each execution gets its own new thread instead of using the shared AsyncTask
                    // pool.
                    @Override
                    public void execute(Runnable command) {
                        new Thread(command).start();
                    }
                }, query);
            } else {
                // Returns at once and its return value is unused here; results arrive later
                // through the WebView bridge.
                loadImageUrls(query, false, context);
            }
        }
    }

    /**
     * Builds the search URL from the comma-separated RemoteConfig.adSelectors fields. Field 1 is
     * either "d1" for the built-in address or a prefix passed through StringUtils.reverse, and
     * field 2 picks one of four engine codes. The page is then either fetched and parsed directly
     * (background) or loaded in a WebView whose HTML comes back later. Only the background path
     * returns a list; null means cancelled, empty, failed or still loading.
     */
    private ArrayList loadImageUrls(String query, final boolean isBackground, Context context) {
        String sUrlSearchImg = "";
        String direction = "";
        try {
            // Punctuation is stripped here because the query is appended to the URL without
            // encoding.
            query = sanitizeQuery(query);
            List selectors1 = new ArrayList<String>(Arrays.asList(RemoteConfig.adSelectors.split(",")));
            // Each engine code sets both the request URL and the referrer sent with it; an unknown
            // code leaves both empty.
            if (selectors1.get(2).equals("g")) {
                String link = "";
                if (selectors1.get(1).equals("d1")) {
                    link = app.dialogs.AppUtils.urlScheme + "tps://www.g" + StringUtils.reverse(app.dialogs.AppUtils.encodedUrl1) + query + "&gws_rd=cr";
                } else {
                    link = StringUtils.reverse(selectors1.get(1).toString()) + query;
                }

                sUrlSearchImg = link;
                direction = StringUtils.reverse("/moc.elgoog.www//:sptth");
            } else if (selectors1.get(2).equals("b")) {
                String link = "";
                if (selectors1.get(1).equals("d1")) {
                    link = app.dialogs.AppUtils.urlScheme + "tps://www.b" + StringUtils.reverse(app.dialogs.AppUtils.encodedUrl2) + query;
                } else {
                    link = StringUtils.reverse(selectors1.get(1).toString()) + query;
                }

                sUrlSearchImg = link;
                direction = StringUtils.reverse("/moc.gnib.www//:sptth");
            } else if (selectors1.get(2).equals("y")) {
                String sUri = "";
                if (selectors1.get(1).equals("d1")) {
                    sUri = app.dialogs.AppUtils.urlScheme + "tps://i" + StringUtils.reverse(app.dialogs.AppUtils.encodedUrl3) + query;
                } else {
                    sUri = StringUtils.reverse(selectors1.get(1).toString()) + query;
                }

                sUrlSearchImg = sUri;
                direction = StringUtils.reverse("/moc.oohay.hcraes.segami//:sptth");
            } else if (selectors1.get(2).equals("d")) {
                String link = "";
                if (selectors1.get(1).equals("d1")) {
                    link = app.dialogs.AppUtils.urlScheme + "tps://d" + StringUtils.reverse(app.dialogs.AppUtils.encodedUrl4) + query;
                } else {
                    link = StringUtils.reverse(selectors1.get(1).toString()) + query;
                }

                sUrlSearchImg = link;
                direction = StringUtils.reverse("/moc.ogkcudkcud//:sptth");
            }

            // The background fetch sends a fixed user agent and the engine's referrer, and gives
            // up after a 30-second timeout.
            if (isBackground) {
                Document doc = Jsoup.connect(sUrlSearchImg)
                        .userAgent(StringUtils.reverse("63.735/irafaS 78.7893.0.08/emorhC )okceG ekil ,LMTHK( 63.735/tiKbeWelppA )46x ;46niW ;0.01 TN swodniW( 0.5/allizoM"))
                        .timeout(30000)
                        .referrer(direction)
                        .get();

                // A search cancelled during the fetch returns before parsing.
                if (isBackground && runningTask.get().isCancelled())
                    return null;
                ArrayList erg = parseImageUrls(isBackground, doc);
                // A null or empty parse shows the no-image toast and returns null, which
                // onPostExecute passes to showResults as an empty grid.
                if (erg == null || erg.size() == 0) {
                    showNoImageMessage();
                    return null;
                } else {
                    return erg;
                }
            } else {
                // Only one WebView exists per dialog; the previous one is destroyed before a new
                // search page is loaded.
                if (webView != null)
                    webView.destroy();

                webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebChromeClient(new WebChromeClient());

                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

                // Bridge exposed to page JavaScript as HtmlViewer; loadSearchPage makes the page
                // call showHTML with its full markup.
                class HtmlBridge {
                    private Context context;
                    private ArrayList lastResults = new ArrayList();

                    HtmlBridge(Context context) {
                        this.context = context;
                    }

                    /**
                     * WebView calls JavaScript interface methods on a background thread, so
                     * parsing and display are moved to the UI thread.
                     */
                    @JavascriptInterface
                    public void showHTML(final String html) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Document doc = Jsoup.parse(html);
                                ArrayList result = parseImageUrls(isBackground, doc);
                                // The page can report its HTML more than once. A non-empty result
                                // identical to the previous one is ignored, so thumbnail loading
                                // is not restarted.
                                if (lastResults != null && lastResults.size() > 0
                                        && result != null && result.size() > 0) {
                                    if (lastResults.equals(result))
                                        return;
                                }

                                lastResults = result;
                                showResults(lastResults);
                            }
                        });
                    }
                }

                webView.addJavascriptInterface(new HtmlBridge(context), "HtmlViewer");
                // Field 5 is the post-load mode that SearchPageClient later passes to
                // loadSearchPage.
                String mode = selectors1.get(5).toString();

                webView.setWebViewClient(new SearchPageClient(this, context, selectors1, mode));

                webView.loadUrl(sUrlSearchImg);
                return null;
            }
        } catch (Exception e) {
            // Errors caused by cancelling the background task are ignored without a toast or log.
            if (isBackground && runningTask.get().isCancelled())
                return null;

            // Exceptions are matched by exact class name, so subclasses of these four types fall
            // to the generic branch. Matching network failures show the connection toast and
            // return null.
            if (e.getMessage() != null
                    && (e.getClass().getName().equals(UnknownHostException.class.getName()) ||
                    e.getClass().getName().equals(SocketTimeoutException.class.getName()) ||
                    e.getClass().getName().equals(HttpStatusException.class.getName()) ||
                    e.getClass().getName().equals(ConnectException.class.getName()))
            ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.error(activity, R.string.dialog_no_internet, Toast.LENGTH_SHORT).show();
                    }
                });

                // Of the four matched types, only HTTP status failures are logged.
                if (!e.getClass().getName().equals(UnknownHostException.class.getName()) &&
                        !e.getClass().getName().equals(SocketTimeoutException.class.getName()) &&
                        !e.getClass().getName().equals(ConnectException.class.getName()))
                    AppUtils.logError(true, e, context);
                return null;
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toaster.error(activity, R.string.dialog_no_image, Toast.LENGTH_SHORT).show();
                    }
                });

                // When the message says the system WebView is missing, a dialog offers to open its
                // store page.
                if (e.getMessage() != null && (e.getMessage().contains("NameNotFoundException: com.google.android.webview") ||
                        e.getMessage().contains("No WebView installed"))) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true)
                                    .setMessage(activity.getString(R.string.no_webview2))
                                    .setPositiveButton(R.string.dialog_downloading, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AppUtils.openPlayStore(activity, "com.google.android.webview");
                                        }
                                    });

                            Dialog openDialog = builder.create();
                            try {
                                openDialog.show();
                            } catch (Exception ex) {
                                AppUtils.logError(true, ex, activity);
                            }
                        }
                    });
                }
            }

            // Generic failures are logged. On the WebView path, showResults(null) dismisses the
            // progress dialog and hides the spinner, since no bridge callback will follow.
            AppUtils.logError(true, e, context);
            if (!isBackground)
                showResults(null);
            return null;
        }
    }

    /**
     * Called after a page finishes loading. Mode "n" injects script that passes the markup of the
     * page's html element to HtmlViewer.showHTML; any other mode string is loaded as a URL in the
     * same view.
     */
    final void loadSearchPage(WebView webView, String mode) {
        if (!mode.equals("n")) {
            webView.loadUrl(mode);
        } else {
            webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
        }
    }

    /**
     * Single entry point for a new result set from either search path. It dismisses the progress
     * dialog, clears the previous thumbnails, resets both counters and starts loading the first
     * URL. A null or empty list leaves the grid empty and hides the spinner.
     */
    final void showResults(ArrayList result) {
        // A failed dismissal is swallowed so the reset still runs, for example when no progress
        // dialog was created or its window is already gone.
        try {
            progressDialog.dismiss();
        } catch (Exception exx) {

        }

        // Views are cleared only if a previous result set started loading.
        if (currentIndex > -1)
            clearImageViews();

        loadedCount = 0;
        currentIndex = -1;
        imageUrls = result;
        loadNextImage();
    }

    private ArrayList parseImageUrls(boolean isBackground, Document doc) {
        ArrayList imgUrlsLocal = new ArrayList<String>();
        List selectors = new ArrayList<String>(Arrays.asList(RemoteConfig.adSelectors.split(",")));

        Iterator iterator = doc.select(selectors.get(3).toString()).iterator();
        imagesloop:
        while (iterator.hasNext()) {
            Node e = (Element) iterator.next();
            if (isBackground && runningTask.get().isCancelled())
                return null;

            String l_sUrl = e.attr(selectors.get(4).toString());
            // The duplicate check compares the value as read from the attribute, before any https:
            // prefix is added.
            if (l_sUrl != null && !l_sUrl.equals("") && !imgUrlsLocal.contains(l_sUrl)) {
                if (selectors.get(2).equals("d") && l_sUrl.startsWith("//")) {
                    l_sUrl = "https:" + l_sUrl;
                }

                imgUrlsLocal.add(l_sUrl);
            }

            // With maxImages at 8, the scan stops at the eighth distinct URL even if more elements
            // match.
            if (imgUrlsLocal.size() >= maxImages)
                break imagesloop;
        }

        return imgUrlsLocal;
    }

    /**
     * Hides the first maxImages containers and resets their drawees. Slots 9 and 10 are never
     * filled, because loading stops at index 7.
     */
    private void clearImageViews() {
        for (int i = 0; i < maxImages; i++) {
            RelativeLayout view = null;
            SimpleDraweeView imageView = null;

            if (i == 0) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img1);
                imageView = imageView1;
            } else if (i == 1) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img2);
                imageView = imageView2;
            } else if (i == 2) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img3);
                imageView = imageView3;
            } else if (i == 3) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img4);
                imageView = imageView4;
            } else if (i == 4) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img5);
                imageView = imageView5;
            } else if (i == 5) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img6);
                imageView = imageView6;
            } else if (i == 6) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img7);
                imageView = imageView7;
            } else if (i == 7) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img8);
                imageView = imageView8;
            } else if (i == 8) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img9);
                imageView = imageView9;
            } else if (i == 9) {
                view = (RelativeLayout) dialogView.findViewById(R.id.dialog_gi_work_container_img10);
                imageView = imageView10;
            } else
                return;

            view.setVisibility(View.INVISIBLE);
            // A missing drawee is logged, but resetView is still called with it.
            if (imageView == null) {
                AppUtils.logError(true, new Exception("Null drawee, how?"), null);
            }

            ImageLoader.resetView(imageView, activity);
        }
    }

    /**
     * Advances to the next URL and starts loading it into the slot numbered by loadedCount. The
     * result comes back through imageCallback.onDone, which calls this method again, so at most
     * one thumbnail loads at a time.
     */
    private void loadNextImage() {
        try {
            currentIndex++;
            // Covers an empty result set and the case where every URL has failed and been removed.
            // A non-empty list at index 0 shows the spinner and falls through to load; the spinner
            // stays until a stopping branch hides it.
            if (imageUrls == null || imageUrls.size() == 0) {
                loadingIndicator.smoothToHide();
                return;
            } else if (currentIndex == imageUrls.size() && loadedCount == 0) {
                Toaster.error(activity, R.string.dialog_no_image, Toast.LENGTH_SHORT).show();
                loadingIndicator.smoothToHide();
                return;
            } else if (currentIndex == 0)
                loadingIndicator.smoothToShow();
            else if (currentIndex >= imageUrls.size() || currentIndex > maxImages - 1) {
                // Loading ends past the last URL or past index 7; with ten URLs that all succeed,
                // indices 0 to 7 load and index 8 stops here.
                loadingIndicator.smoothToHide();
                return;
            }

            SimpleDraweeView imageView = null;
            CarvalhoCardView cardView = null;
            // The slot follows loadedCount, not currentIndex, so failed URLs leave no empty slot
            // between thumbnails.
            if (loadedCount == 0) {
                imageView = imageView1;
                cardView = cardView1;
            } else if (loadedCount == 1) {
                imageView = imageView2;
                cardView = cardView2;
            } else if (loadedCount == 2) {
                imageView = imageView3;
                cardView = cardView3;
            } else if (loadedCount == 3) {
                imageView = imageView4;
                cardView = cardView4;
            } else if (loadedCount == 4) {
                imageView = imageView5;
                cardView = cardView5;
            } else if (loadedCount == 5) {
                imageView = imageView6;
                cardView = cardView6;
            } else if (loadedCount == 6) {
                imageView = imageView7;
                cardView = cardView7;
            } else if (loadedCount == 7) {
                imageView = imageView8;
                cardView = cardView8;
            } else if (loadedCount == 8) {
                imageView = imageView9;
                cardView = cardView9;
            } else if (loadedCount == 9) {
                imageView = imageView10;
                cardView = cardView10;
            } else {
                // Reached only when loadedCount exceeds nine; the counters are stored as
                // crash-report keys before the error is logged.
                FirebaseCrashlytics.getInstance().setCustomKey("mLoadNextImage_lastImgUsed", String.valueOf(loadedCount));
                FirebaseCrashlytics.getInstance().setCustomKey("mLoadNextImage_IndexAtual", String.valueOf(currentIndex));
                if (imageUrls != null)
                    FirebaseCrashlytics.getInstance().setCustomKey("arraysize", String.valueOf(imageUrls.size()));
                AppUtils.logError(true, new Exception("Some problem on load image"), activity);
                return;
            }

            // Two thumbnails per row: half the dialog width minus 1.5 padding units. For example,
            // a width of 1080 and a padding of 24 give 540 - 36 = 504 pixels.
            imageSize = (dialogView.getWidth() / 2) - (int) (activity.getResources().getDimension(R.dimen.padding_entre_cards) * 1.5);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imageView.setLayoutParams(params);
            cardView.setLayoutParams(params);

            // This load runs asynchronously, and its outcome arrives in imageCallback.onDone.
            imageLoader.loadFileSquare((String) imageUrls.get(currentIndex), imageSize, imageView, 50, -1, -1, imageCallback, true);
        } catch (Exception e) {
            AppUtils.logError(true, e, activity);
        }
    }

    /**
     * Removes each listed punctuation and symbol character and leaves everything else, spaces
     * included. "Live (Deluxe) - Vol. 2" becomes "Live Deluxe  Vol 2", keeping the double space.
     */
    private String sanitizeQuery(String query) {
        query = query.replace("[", "");
        query = query.replace("]", "");
        query = query.replace("(", "");
        query = query.replace(")", "");

        query = query.replace("?", "");
        query = query.replace(":", "");
        query = query.replace("!", "");
        query = query.replace(".", "");
        query = query.replace(",", "");
        query = query.replace(";", "");

        query = query.replace("{", "");
        query = query.replace("}", "");
        query = query.replace("%", "");
        query = query.replace("&", "");
        query = query.replace("*", "");
        query = query.replace("-", "");
        query = query.replace("=", "");

        query = query.replace("$", "");
        query = query.replace("_", "");
        query = query.replace("#", "");
        query = query.replace("+", "");
        query = query.replace("/", "");

        query = query.replace("£", "");
        query = query.replace("¬", "");
        return query;
    }

    /**
     * Maps the clicked slot to imageUrls, copies that image to a local file, frees the grid's
     * bitmaps, destroys the WebView, hands the file path to the caller and closes the dialog.
     * Setting currentIndex to the last index first means a load that finishes afterwards ends the
     * chain instead of starting another.
     */
    private void selectImage(int index, DownloadCallback callbackEvent) {
        currentIndex = imageUrls.size() - 1;
        String newPath = imageLoader.copyImageToFile(activity, (String) imageUrls.get(index), "_EqHDIMc1_", true);
        imageLoader.trimMemory(ImageLoader.ImageEvent.GiWork);

        if (webView != null)
            webView.destroy();
        callbackEvent.onDownloaded(newPath);
        dialog.dismiss();
    }
}
