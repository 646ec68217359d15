/*
 * Drives a large home-screen music widget from the player's broadcasts. onReceive turns track,
 * play-state, shuffle and metadata replies into a fresh RemoteViews, sets the favorite heart from
 * the database, saves the track id in preferences and starts an ArtworkLoader. That loader's
 * listener passes the artwork tag to the ImageLoader, whose callback sets the cover and pushes the
 * views out through refreshWidget. Button taps come back to onReceive as internal actions and are
 * forwarded to the player as broadcasts limited to this package. The views, the current media URL
 * and the active loader are fields shared by onReceive and these callbacks, so a callback draws a
 * cover only while its id or path still matches currentMediaUrl.
 */
package com.lorverix.musicplayer.widget;

import app.billing.AppPreferences;
import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;
import app.helpers.CrashReporter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.lorverix.musicplayer.service.BroadcastRegistry.ExtraKey;
import com.lorverix.musicplayer.service.BroadcastRegistry.IntentAction;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WidgetPremiumLarge extends AppWidgetProvider {
    /**
     * Views shared by onReceive, the callbacks and buildViews. onReceive replaces them on each
     * track update, and buildViews creates them from the layout only when they are still null.
     */
    RemoteViews views;
    /**
     * Context from the latest onReceive, used by the callbacks to resolve resources and refresh
     * the widget.
     */
    private Context context;

    private ImageLoader imageLoader;
    /**
     * Set to false when a loader is created and only read as a crash-report key.
     */
    private boolean isInitialLoad = true;
    /**
     * Media URL of the track last drawn by onReceive. Both callbacks compare against it, so
     * artwork for a track that is no longer current is dropped.
     */
    private String currentMediaUrl;

    /**
     * Loader for the current request. It is shut down and cleared after its first artwork
     * callback, or when creating it fails.
     */
    private ArtworkLoader artworkLoader;

    // Copy of the views taken before the cover bitmap is added, used when the bitmap update fails
    private RemoteViews viewsWithoutCover;

    // Receives the artwork path of a track and loads the cover image if it still belongs to the current track
    ArtworkLoader.ArtworkListener artworkListener = new ArtworkLoader.ArtworkListener() {
        @Override
        public void onArtworkReady(String MediaTag, String trackId, final SimpleDraweeView imgView, int requestCode) {
            try {
                // A null tag means no artwork was found, so the placeholder is drawn at once.
                if (MediaTag == null) {
                    views.setImageViewResource(R.id.widget_layout_large_img_musica, R.drawable.music225dp);
                    refreshWidget(context);
                } else {
                    // A trackId that no longer matches currentMediaUrl is stale, so nothing is
                    // fetched and the views keep their current cover.
                    if (currentMediaUrl != null && currentMediaUrl.equals(trackId)) {
                        int width = (int) context.getResources().getDimension(R.dimen.widget_premium_large_dimen_largura);
                        // The cover is requested at 70% of the width dimension, truncated to int.
                        // For example, 300 px gives a 210 px bitmap.
                        int thumbSize = (int) (width * 0.7);
                        imageLoader.fetchImage(MediaTag, thumbSize, imageListener, trackId);
                    }
                }
            } catch (Exception ex) {
                // Still pushes the views built so far, so the title and buttons appear without a
                // cover.
                refreshWidget(context);
                FirebaseCrashlytics.getInstance().setCustomKey("isInitiadNow", isInitialLoad);
                FirebaseCrashlytics.getInstance().setCustomKey("mContext_Null", context == null);
                app.helpers.AppUtils.logError(true, ex, context);

            } finally {
                // Runs on every outcome, so each loader serves a single artwork callback and the
                // next track update creates a new one.
                if (artworkLoader != null) {
                    artworkLoader.shutdown();
                    artworkLoader = null;
                }
            }
        }
    };

    ImageLoader.ImageCallback imageListener = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap image) {
        }

        @Override
        public void onSuccessWithPath(Bitmap image, String path) {

            // A matching path with no bitmap puts the placeholder in place of the cover.
            if (currentMediaUrl.equals(path) && image == null) {
                views.setImageViewResource(R.id.widget_layout_large_img_musica, R.drawable.music225dp);
                refreshWidget(context);

            } else if (currentMediaUrl.equals(path) && image != null) {
                // The clone keeps the views from before the cover so refreshWidget can fall back
                // to them if the update with the bitmap is rejected. It is cleared right after the
                // refresh, so the fallback exists only for this one call.
                viewsWithoutCover = views.clone();
                views.setImageViewBitmap(R.id.widget_layout_large_img_musica, image);
                refreshWidget(context);
                viewsWithoutCover = null;

            } else {
                // When the path differs from currentMediaUrl, the placeholder is drawn and the
                // late bitmap is not used.
                views.setImageViewResource(R.id.widget_layout_large_img_musica, R.drawable.music225dp);
                refreshWidget(context);
            }
        }

        @Override
        public void onDone(Boolean done) {
        }
    };

    /**
     * Attaches the click handlers to the shared views and returns them, creating them from the
     * layout only when none exist yet. Both branches set the same handlers, so handlers are
     * attached again on every refresh, including to views that onReceive has just replaced.
     */
    private RemoteViews buildViews(Context context) {

        Intent intent = new Intent(context, FullScreenPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("iscallfromNotification", true);
        intent.putExtras(bundle);

        // SINGLE_TOP reuses the player activity when it is already on top of its task instead of
        // stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Title, artist and cover share this one PendingIntent, and all of them open the player
        // activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (views == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);

            views.setOnClickPendingIntent( R.id.widget_layout_large_titulo_musica,     pendingIntent);
            views.setOnClickPendingIntent( R.id.widget_layout_large_artista_musica,    pendingIntent);
            views.setOnClickPendingIntent( R.id.widget_layout_large_img_musica,        pendingIntent);
            // Each button gets a broadcast to this provider with its own action. The differing
            // actions keep these PendingIntents distinct even though they all use request code 0.
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_play_pause,    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_anterior,      createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_proximo,       createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_shuffle,       createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_favorites,     createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));

        } else {
            views.setOnClickPendingIntent( R.id.widget_layout_large_titulo_musica,     pendingIntent );
            views.setOnClickPendingIntent( R.id.widget_layout_large_artista_musica,    pendingIntent );
            views.setOnClickPendingIntent( R.id.widget_layout_large_img_musica,        pendingIntent );
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_play_pause,    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_anterior,      createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_proximo,       createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_shuffle,       createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));
            views.setOnClickPendingIntent( R.id.widget_layout_large_btn_favorites,     createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));
        }

        return views;
    }

    /**
     * Sends the views from buildViews to every placed instance of this widget. An instance whose
     * update throws IllegalArgumentException is retried once with the placeholder cover.
     */
    private void refreshWidget(Context context) {

        // This local shadows the field, and the retry path below may replace both.
        RemoteViews views = buildViews(context);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),  WidgetPremiumLarge.class.getName()))) {
            try {
                appWidgetManager.updateAppWidget(id, views);
            } catch (IllegalArgumentException ex) {
                // Retry without the cover bitmap, e.g. when the bitmap is too large for the widget
                try {
                    if (viewsWithoutCover != null) {
                        // Restores the field to the copy from before the cover, then rebuilds so
                        // the click handlers are attached to it.
                        this.views = viewsWithoutCover;
                        viewsWithoutCover = null;
                        views = buildViews(context);
                    }
                    // Clearing the bitmap before setting the resource drops any cover still in the
                    // views when no copy was available.
                    views.setImageViewBitmap(R.id.widget_layout_large_img_musica, null);
                    views.setImageViewResource(R.id.widget_layout_large_img_musica, R.drawable.music225dp);
                    appWidgetManager.updateAppWidget(id, views);
                } catch (Exception retryEx) {
                    app.helpers.AppUtils.logError(true, retryEx, context);
                }
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Builds an explicit broadcast back to this class, carrying the given action. getClass means a
     * subclass targets itself, and FLAG_IMMUTABLE keeps the Intent from being filled in by whoever
     * fires it.
     */
    protected PendingIntent createActionIntent(Context context, String action) {

        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Failures in crash-report setup are ignored so they never block the widget.
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception ignore) {}

        this.imageLoader = ImageLoader.getInstance(context.getApplicationContext());

        // Kept for the asynchronous callbacks, which have no context of their own.
        this.context = context;

        ComponentName provider = new ComponentName(context.getPackageName(), WidgetPremiumLarge.class.getName());
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int [] widgetIds = widgetManager.getAppWidgetIds(provider);
        // With no placed widgets, every action is ignored, button taps included.
        if (widgetIds.length == 0) return;

        String actionStr = intent.getAction();

        // These four player replies all carry track data, and each one rebuilds the whole widget.
        if (actionStr.equals(IntentAction.Resposta_BroadCastCurrentItemData.toString())
                || actionStr.equals(IntentAction.Resposta_BroadCastShuffleChange.toString())
                || actionStr.equals(IntentAction.Resposta_BroadCastMetadataUpdate.toString())
                || actionStr.equals(IntentAction.Resposta_BroadCastErrorMessage.toString())) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            // Reads go through a copy of the extras, but the play state and shuffle state below
            // are still read from the intent itself.
            Bundle cloned = (Bundle)extras.clone();

            String currentMediaUrl = cloned.getString(BroadcastRegistry.ExtraKey.MediaURL.name());
            // New views are built for each update, so nothing from the previous track carries
            // over, cover included.
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_large);
            this.currentMediaUrl = currentMediaUrl;

            views.setTextViewText(R.id.widget_layout_large_titulo_musica,    cloned.getString(BroadcastRegistry.ExtraKey.Title.name()));
            views.setTextViewText(R.id.widget_layout_large_artista_musica,   cloned.getString(BroadcastRegistry.ExtraKey.ArtistName.name()));

            // A state value of 3 shows the pause icon. Any other value, including a missing key
            // read as 0, shows play.
            if (intent.getExtras().getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.toString()) == 3)
                views.setImageViewResource(R.id.widget_layout_large_btn_play_pause, R.drawable.pause75dpborda);
            else
                views.setImageViewResource(R.id.widget_layout_large_btn_play_pause, R.drawable.play75dpborda);

            String currentWidgetShuffleState = intent.getExtras().getString(BroadcastRegistry.ExtraKey.ShuffleState.toString(), "");
            // An empty or missing shuffle state, or any value other than Enabled or Disabled,
            // leaves the layout's default shuffle icon.
            if (!currentWidgetShuffleState.equals("")) {
                if (currentWidgetShuffleState.equals("Enabled")) {
                    views.setImageViewResource(R.id.widget_layout_large_btn_shuffle, R.drawable.shunfle30dp_enabled);
                } else if (currentWidgetShuffleState.equals("Disabled")) {
                    views.setImageViewResource(R.id.widget_layout_large_btn_shuffle, R.drawable.shunfle30dp_disabled);
                }
            }

            final String id = cloned.getString(BroadcastRegistry.ExtraKey.IDMusic.name());

            if (MusicDatabase.getInstance(context).isFavorite(id, false))
                views.setImageViewResource(R.id.widget_layout_large_btn_favorites, R.drawable.coracao_cheio30dp);
            else
                views.setImageViewResource(R.id.widget_layout_large_btn_favorites, R.drawable.coracao_vazio30dp);

            // Saved so that a later Favorite tap, which arrives as a separate broadcast without
            // track extras, knows which track to toggle.
            AppPreferences.getInstance(context).setItemIdWidget(id, context);

            ArtworkLoader loader;
            try {
                this.isInitialLoad = false;
                // The field and the local are assigned in one expression. If the constructor
                // fails, the previous loader stays in the field and the catch below shuts it down.
                loader = this.artworkLoader = new ArtworkLoader(context, "WidgL", this.artworkListener);
            } catch (Exception | OutOfMemoryError ex) {
                // OutOfMemoryError is caught as well, so the widget still shows its text with the
                // placeholder cover.
                views.setImageViewResource(R.id.widget_layout_large_img_musica, R.drawable.music225dp);
                refreshWidget(context);
                if (this.artworkLoader != null) {
                    this.artworkLoader.shutdown();
                    this.artworkLoader = null;
                }
                return;
            }
            // The widget is refreshed by the artwork and image callbacks
            loader.requestImage(currentMediaUrl, false, cloned.getString(ExtraKey.AlbumID.name()), cloned.getString(ExtraKey.IDMusic.name()), null, -1);

        } else if (actionStr.equals(IntentAction.Widget_Internal_Next.toString())) {

            Intent i = new Intent(IntentAction.Entrada_BroadComandSkipToNext.toString());
            // setPackage limits delivery of the command to receivers inside this app.
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else if (actionStr.equals(IntentAction.Widget_Internal_Previus.toString())) {

            Intent i = new Intent(IntentAction.Entrada_BroadComandSkipToPrevious.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else if (actionStr.equals(IntentAction.Widget_Internal_PlayPause.toString())) {

            Intent i = new Intent(IntentAction.Entrada_BroadComandPlayPause.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else if (actionStr.equals(IntentAction.Widget_Internal_Shuffle.toString())) {

            Intent i = new Intent(IntentAction.Entrada_BroadComand_UpdateShuffle.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else if (actionStr.equals(IntentAction.Widget_Internal_Favorite.toString())) {

            // Uses the id saved by the last track update. Without one there is nothing to toggle.
            String id = AppPreferences.getInstance(context).getItemIdWidget();
            if (id == null || id.equals(""))
                return;

            MusicDatabase db = MusicDatabase.getInstance(context);
            AppUtils.toggleFavorite(id, db, context);

            // Asks the player for the current item again after the toggle, the same request
            // onUpdate sends.
            Intent i = new Intent(IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else {

            // Other broadcasts, such as the system's widget updates and deletions, go to
            // AppWidgetProvider, which dispatches them to onUpdate and the other callbacks.
            super.onReceive(context, intent);

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager arg1, int[] arg2) {

        try {
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception ignore) {}

        // Draws the existing views before asking for data. When no views exist yet, this is a bare
        // layout with click handlers.
        refreshWidget(context);

        // Without storage permission, the widget stays as drawn and no current item is requested.
        if (!AppUtils.checkStoragePermission(context, false)) return;

        Intent i = new Intent(IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }
}
