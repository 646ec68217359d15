/*
 * Drives a home-screen player widget through broadcasts exchanged with the player. onUpdate pushes
 * the layout with its click intents and asks the player for the current item. The player's reply
 * reaches onReceive, which fills a fresh RemoteViews with title, artist, play state, shuffle and
 * favorite icons, then starts an artwork load. The artwork callback resizes the cover through
 * ImageLoader, and the image callback sets the bitmap or a placeholder before updateAllWidgets
 * pushes the shared views to every placed instance. Button taps come back here as internal actions
 * and are forwarded to the player as broadcasts limited to this package.
 */
package com.lorverix.musicplayer.widget;

import app.billing.AppPreferences;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.helpers.CrashReporter;

import app.dialogs.AppUtils;
import app.dialogs.ArtworkLoader;
import app.dialogs.ImageLoader;

import com.lorverix.global.database.MusicDatabase;
import com.lorverix.musicplayer.R;
import com.lorverix.musicplayer.player.FullScreenPlayerActivity;
import com.lorverix.musicplayer.service.BroadcastRegistry;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetFree extends AppWidgetProvider {
    /**
     * Holds the views being built for the current item; onReceive, both callbacks and
     * updateAllWidgets share it, and each data broadcast replaces it.
     */
    RemoteViews views;

    // Copy of the views taken before the cover bitmap is added, used when the bitmap update fails
    private RemoteViews viewsWithoutCover;
    /**
     * Media URL of the item received last; results whose key differs are treated as stale.
     */
    private String currentMediaUrl;
    /**
     * Loader for a single artwork request; it is shut down and cleared after its callback or after
     * a creation failure.
     */
    private ArtworkLoader musicLoader;
    /**
     * Set to false just before a loader is created, and reported to crash logs when the artwork
     * callback fails.
     */
    private boolean isInitiating = true;
    /**
     * Context of the latest onReceive call, used later by the asynchronous callbacks.
     */
    private Context context;
    private ImageLoader imageLoader;

    ArtworkLoader.ArtworkListener loadCallback = new ArtworkLoader.ArtworkListener() {
        @Override
        public void onArtworkReady(String filePath, String itemKey, SimpleDraweeView draweeView, int requestId) {
            try {
                if (filePath != null) {
                    // A slower result for an earlier item is dropped without touching the views.
                    if (currentMediaUrl == null || !currentMediaUrl.equals(itemKey)) //Verify if is the current MediaItem
                        return;

                    int height = (int) context.getResources().getDimension(R.dimen.widget_free_dimen_altura);
                    // The target size is 70% of the widget height dimension, so 100 px gives 70.
                    // itemKey is passed through so that onSuccessWithPath can check it.
                    imageLoader.fetchImage(filePath, (int) (height * 0.70), imageCallback, itemKey);
                } else {
                    // With no artwork file, the placeholder is shown and the widgets are pushed at
                    // once.
                    views.setImageViewResource(R.id.widget_layout_free_img_musica, R.drawable.music96dp);
                    updateAllWidgets(context);
                }
            } catch (Exception e) {
                updateAllWidgets(context);
                FirebaseCrashlytics.getInstance().setCustomKey("isInitiadNow", isInitiating);
                FirebaseCrashlytics.getInstance().setCustomKey("mContext_Null", context == null);
                app.helpers.AppUtils.logError(true, e, context);
            } finally {
                // Runs on every outcome, so each loader serves exactly one request.
                if (musicLoader != null) {
                    musicLoader.shutdown();
                    musicLoader = null;
                }
            }
        }
    };

    ImageLoader.ImageCallback imageCallback = new ImageLoader.ImageCallback() {
        @Override
        public void onSuccess(Bitmap bitmap) {
        }

        @Override
        public void onSuccessWithPath(Bitmap bitmap, String path) {
            // A current item without a bitmap and a stale result both get the placeholder; only a
            // current item with a bitmap gets the cover.
            if (currentMediaUrl.equals(path) && bitmap == null) {
                views.setImageViewResource(R.id.widget_layout_free_img_musica, R.drawable.music96dp);
                updateAllWidgets(context);
            } else if (currentMediaUrl.equals(path) && bitmap != null) {
                // The clone without the cover lets updateAllWidgets fall back if pushing the
                // bitmap fails. It is cleared once that synchronous push returns.
                viewsWithoutCover = views.clone();
                views.setImageViewBitmap(R.id.widget_layout_free_img_musica, bitmap);
                updateAllWidgets(context);
                viewsWithoutCover = null;
            } else {
                views.setImageViewResource(R.id.widget_layout_free_img_musica, R.drawable.music96dp);
                updateAllWidgets(context);
            }
        }

        @Override
        public void onDone(Boolean success) {
        }
    };


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        try {
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception ignored) {
        }

        // Pushes the layout with its click intents right away, before any item data is known.
        updateAllWidgets(context);

        // Without storage permission the widget keeps the bare layout and no item is requested.
        if (!AppUtils.checkStoragePermission(context, false)) return;

        final Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
        i.setPackage(context.getPackageName());
        // The player's reply arrives back in onReceive as one of the data actions.
        context.sendBroadcast(i);

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            CrashReporter.init(context.getApplicationContext(), false);
            FirebaseCrashlytics.getInstance().setCustomKey("WidgetNameForCrash", getClass().getName());
        } catch (Exception ignored) {

        }

        // Stored before any branch runs so that the callbacks and updateAllWidgets have them,
        // including the onUpdate reached through super.onReceive.
        imageLoader = ImageLoader.getInstance(context.getApplicationContext());
        this.context = context;
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context.getPackageName(), WidgetFree.class.getName());
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        // With no placed widget, every action is ignored, including the system broadcasts that
        // would otherwise go to the superclass.
        if (appWidgetIds.length == 0) {
            return;
        }

        final String action = intent.getAction();

        // Each of the four reply actions rebuilds the whole widget from the extras.
        if (action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastCurrentItemData.toString()) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastShuffleChange.toString()) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastMetadataUpdate.toString()) ||
                action.equals(BroadcastRegistry.IntentAction.Resposta_BroadCastErrorMessage.toString())
        ) {

            if (intent.getExtras() == null) {
                return;
            }

            //Data came
            Bundle CachedIntent = (Bundle) intent.getExtras().clone();
            String currentMediaURL = CachedIntent.getString(BroadcastRegistry.ExtraKey.MediaURL.name());

            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_free);
            currentMediaUrl = currentMediaURL;  //Save for verify on Loader callback


            //Metadata
            views.setTextViewText(R.id.widget_layout_free_titulo_musica, CachedIntent.getString(BroadcastRegistry.ExtraKey.Title.name()));
            views.setTextViewText(R.id.widget_layout_free_artista_musica, CachedIntent.getString(BroadcastRegistry.ExtraKey.ArtistName.name()));


            //Play Pause
            int stateCompatInt = intent.getExtras().getInt(BroadcastRegistry.ExtraKey.PlaybackObj_StateCompatInt.toString());
            if (stateCompatInt == PlaybackState.STATE_PLAYING) {
                //Playing - show pause
                views.setImageViewResource(R.id.widget_layout_free_btn_play_pause, R.drawable.pause30dp_notification);
            } else {
                //Not playing - plays
                views.setImageViewResource(R.id.widget_layout_free_btn_play_pause, R.drawable.play30dp_notification);
            }

            //Shuffle
            String shuffle = intent.getExtras().getString(BroadcastRegistry.ExtraKey.ShuffleState.toString(), "");
            // An empty or unrecognised shuffle value leaves the layout's own shuffle icon in
            // place.
            if (!shuffle.equals("")) {
                if (shuffle.equals("Enabled")) {
                    views.setImageViewResource(R.id.widget_layout_free_btn_shuffle, R.drawable.shunfle30dp_enabled);
                } else if (shuffle.equals("Disabled")) {
                    views.setImageViewResource(R.id.widget_layout_free_btn_shuffle, R.drawable.shunfle30dp_disabled);
                }
            }

            //Favorite
            String musicID = CachedIntent.getString(BroadcastRegistry.ExtraKey.IDMusic.name());
            if (MusicDatabase.getInstance(context).isFavorite(musicID, false)) {
                views.setImageViewResource(R.id.widget_layout_free_btn_favorites, R.drawable.coracao_cheio30dp);
            } else {
                views.setImageViewResource(R.id.widget_layout_free_btn_favorites, R.drawable.coracao_vazio30dp);
            }

            //Save Current Item on Settings
            AppPreferences.getInstance(context).setItemIdWidget(musicID, context);

            //Album Cover
            try {
                isInitiating = false;
                musicLoader = new ArtworkLoader(context, "WidgF", loadCallback);
            } catch (Exception | OutOfMemoryError e) {
                views.setImageViewResource(R.id.widget_layout_free_img_musica, R.drawable.music96dp);
                updateAllWidgets(context);

                if (musicLoader != null) {
                    musicLoader.shutdown();
                    musicLoader = null;
                }
                return;
            }
            // The media URL is the key that comes back as itemKey in loadCallback, where it is
            // compared with currentMediaUrl.
            musicLoader.requestImage(currentMediaURL,
                    false,
                    CachedIntent.getString(BroadcastRegistry.ExtraKey.AlbumID.name()),
                    CachedIntent.getString(BroadcastRegistry.ExtraKey.IDMusic.name()),
                    null, -1);

        } else if (action.equals(BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString())) {
            // Internal actions come from the widget's own click intents and are relayed to the
            // player within this package.
            Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToPrevious.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (action.equals(BroadcastRegistry.IntentAction.Widget_Internal_Next.toString())) {
            Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandSkipToNext.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (action.equals(BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString())) {
            Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComandPlayPause.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (action.equals(BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString())) {
            Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_UpdateShuffle.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (action.equals(BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString())) {

            //Get ItemID
            String itemID = AppPreferences.getInstance(context).getItemIdWidget();
            //Check exists ItemID
            if (itemID == null || itemID.equals("")) {
                return;
            }
            // After the toggle, the current item is requested again so that the reply redraws the
            // favorite icon.
            AppUtils.toggleFavorite(itemID, MusicDatabase.getInstance(context), context);
            Intent i = new Intent(BroadcastRegistry.IntentAction.Entrada_BroadComand_Get_CurrentItem.toString());
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);

        } else {
            // Other actions, such as the widget framework's update broadcast, go to
            // AppWidgetProvider, which dispatches them to onUpdate.
            super.onReceive(context, intent);
        }
    }

    private void updateAllWidgets(Context context) {
        // Re-attaches the click intents to the shared views (built here when there are none yet)
        // before they are pushed.
        views = buildRemoteViews(context);
        int[] allWidgetIds;
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        ComponentName thisWidget = new ComponentName(context.getPackageName(), WidgetFree.class.getName());
        allWidgetIds = widgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            try {
                widgetManager.updateAppWidget(widgetId, views);
            } catch (IllegalArgumentException e) {
                // updateAppWidget throws IllegalArgumentException in cases such as views whose
                // bitmaps exceed the host's memory limit; this retry drops the cover and shows the
                // placeholder for that widget.
                try {
                    if (viewsWithoutCover != null) {
                        // When a clone without the cover exists, it replaces the views and gets
                        // its click intents re-attached. It is then cleared, so only the first
                        // failure swaps it in, and later widgets in the loop use the swapped
                        // views.
                        views = viewsWithoutCover;
                        viewsWithoutCover = null;
                        views = buildRemoteViews(context);
                    }
                    views.setImageViewBitmap(R.id.widget_layout_free_img_musica, null);
                    views.setImageViewResource(R.id.widget_layout_free_img_musica, R.drawable.music96dp);
                    widgetManager.updateAppWidget(widgetId, views);
                } catch (Exception ex) {
                    app.helpers.AppUtils.logError(true, ex, context);
                }
            }
        }
    }


    /**
     * Attaches the same click intents in both branches: to the existing views when there are some,
     * returning that same object, or otherwise to a new layout.
     */
    private RemoteViews buildRemoteViews(Context context) {
        String widgetPackageName = context.getPackageName();
        Intent mainActivity = new Intent(context, FullScreenPlayerActivity.class);
        Bundle nBundle = new Bundle();
        nBundle.putBoolean("iscallfromNotification", true);
        mainActivity.putExtras(nBundle);
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the title, artist or cover opens the full-screen player, reusing it if it is
        // already on top, with the notification extra set.
        PendingIntent pIntent1 = PendingIntent.getActivity(context, 0, mainActivity, PendingIntent.FLAG_MUTABLE);

        if (views != null) {
            views.setOnClickPendingIntent(R.id.widget_layout_free_titulo_musica, pIntent1);
            views.setOnClickPendingIntent(R.id.widget_layout_free_artista_musica, pIntent1);
            views.setOnClickPendingIntent(R.id.widget_layout_free_img_musica, pIntent1);

            //Play pause
            views.setOnClickPendingIntent(R.id.widget_layout_free_btn_play_pause,
                    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));

            //Previus Button
            views.setOnClickPendingIntent(R.id.widget_layout_free_btn_anterior,
                    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));

            //Next Button
            views.setOnClickPendingIntent(R.id.widget_layout_free_btn_proximo,
                    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));

            //Shuffle
            views.setOnClickPendingIntent(R.id.widget_layout_free_btn_shuffle,
                    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));

            //Favorites
            views.setOnClickPendingIntent(R.id.widget_layout_free_btn_favorites,
                    createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));

            return views;
        }

        RemoteViews newView = new RemoteViews(widgetPackageName, R.layout.widget_layout_free);
        newView.setOnClickPendingIntent(R.id.widget_layout_free_titulo_musica, pIntent1);
        newView.setOnClickPendingIntent(R.id.widget_layout_free_artista_musica, pIntent1);
        newView.setOnClickPendingIntent(R.id.widget_layout_free_img_musica, pIntent1);

        //Play pause
        newView.setOnClickPendingIntent(R.id.widget_layout_free_btn_play_pause,
                createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_PlayPause.toString()));

        //Previus Button
        newView.setOnClickPendingIntent(R.id.widget_layout_free_btn_anterior,
                createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Previus.toString()));

        //Next Button
        newView.setOnClickPendingIntent(R.id.widget_layout_free_btn_proximo,
                createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Next.toString()));

        //Shuffle
        newView.setOnClickPendingIntent(R.id.widget_layout_free_btn_shuffle,
                createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Shuffle.toString()));

        //Favorites
        newView.setOnClickPendingIntent(R.id.widget_layout_free_btn_favorites,
                createActionIntent(context, BroadcastRegistry.IntentAction.Widget_Internal_Favorite.toString()));

        return newView;
    }


    /**
     * All action intents share request code 0 but differ by action, so each button gets its own
     * PendingIntent. They are explicit intents back to this class and are handled in onReceive.
     */
    protected PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
    }
}
